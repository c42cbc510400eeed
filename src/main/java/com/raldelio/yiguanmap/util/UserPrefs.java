/*
 * Keeps the signed-in user's id, name and login state in the default SharedPreferences. The avatar
 * is stored as thumbnail/profile.png in internal storage, and reading it falls back to a bundled
 * asset image when that file is absent.
 */
package com.raldelio.yiguanmap.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;

public class UserPrefs {
    public static int getUserId(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // -1 means no user id has been stored.
        return prefs.getInt("user_id", -1);
    }

    public static void setUserId(Context ctx, int id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("user_id", id);
        editor.apply();
    }

    public static void saveAvatar(Context context, Bitmap profile) {
        // Writes to the same path that getAvatar reads, so a saved avatar replaces the default on
        // the next read.
        BitmapUtils.saveToFile(profile, context.getFilesDir() + "/thumbnail/profile.png");
    }

    public static void setUserName(Context ctx, String username) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_name", username);
        editor.apply();
    }

    public static String getUserName(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // An empty string means no name has been stored.
        return prefs.getString("user_name", "");
    }

    public static Bitmap loadDefaultAvatar(Context context) {
        Bitmap bitmap = null;
        // Try-with-resources closes the asset stream; the result is null if decoding or opening
        // fails.
        try (InputStream in = context.getAssets().open("img_user.png")) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap getAvatar(Context context) {
        String filename = context.getFilesDir() + "/thumbnail/profile.png";
        File file = new File(filename);
        if (file.exists()) {
            return BitmapFactory.decodeFile(filename);
        } else {
            return UserPrefs.loadDefaultAvatar(context);
        }
    }

    public static boolean isLoggedIn(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean logged = prefs.getBoolean("IsLogin", false);
        if (logged) {
            // A missing timestamp defaults to 0, so a true IsLogin with no stamp counts as
            // expired. The 1000L keeps the product a long: 31,536,000,000 ms would overflow an
            // int.
            long ts = prefs.getLong("LoginTimeStamp", 0);
            long now = System.currentTimeMillis();
            //登录状态有效期一年
            if (now - ts > 1000L * 60 * 60 * 24 * 365) {
                logged = false;
            }
        }
        return logged;
    }
}
