/*
 * Extracts every entry of a zip archive below a directory, creating folders as needed. It reports
 * success as a boolean rather than throwing.
 */
package com.raldelio.yiguanmap.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

    /**
     * 解压 zip 到 destDir（以分隔符结尾的目录），返回是否成功
     */
    public static boolean unzip(File zip, String destDir) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zip);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            byte[] buffer = new byte[8192];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names that contain subfolders resolve below destDir.
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parents are created here too, since an archive need not list directory entries
                // before their files.
                target.getParentFile().mkdirs();
                InputStream in = zipFile.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);
                // Each entry's streams are closed even when copying fails.
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
            // True only after all entries are written; a failure part way leaves the files already
            // extracted in place.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (zipFile != null) {
                try {
                    // The archive is closed on every path, on success or failure.
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
