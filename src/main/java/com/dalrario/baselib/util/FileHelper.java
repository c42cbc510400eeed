package com.dalrario.baselib.util;

import java.io.File;

public class FileHelper {

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean deleteFile(File file) {
        // listFiles returns null for a plain file or an unreadable folder, so the loop only runs
        // for readable directories.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }
}
