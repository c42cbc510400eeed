/*
 * Bitmap helpers: shrink an image to a maximum side, encode it as PNG bytes or Base64, and save it
 * as a PNG file.
 */
package com.raldelio.yiguanmap.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {

    /** Scales the bitmap down so that its longer side is at most maxSide. */
    public static Bitmap sample(Bitmap bitmap, int maxSide) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Returns the same instance, not a copy, when the bitmap is already small enough.
        if (w <= maxSide && h <= maxSide) {
            return bitmap;
        }
        // 4000x3000 with maxSide 1000 gives scale 0.25 and 1000x750. Math.max keeps a very thin
        // side at least 1 pixel.
        float scale = (float) maxSide / Math.max(w, h);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    }

    public static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static String encodeBase64(byte[] data) {
        // NO_WRAP keeps the Base64 text on one line.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String toBase64(Bitmap bitmap) {
        return encodeBase64(toByteArray(bitmap));
    }

    public static void saveToFile(Bitmap bitmap, String path) {
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
