/*
 * Holds the one Application instance, runs start-up setup and keeps a list of open screens so the
 * app can close them all together. On creation it stores the instance, sets up the server
 * addresses, the download database and the SMS SDK, then copies the bundled "basic" assets into
 * the data root. Screens add themselves to the list when created and remove themselves when
 * destroyed.
 */
package com.raldelio.yiguanmap;

import android.app.Activity;
import android.app.Application;
import android.content.res.AssetManager;

import cn.smssdk.SMSSDK;

import com.raldelio.yiguanmap.config.ServerUrls;
import com.raldelio.yiguanmap.download.DbHelper;
import com.raldelio.yiguanmap.download.Logger;
import com.raldelio.yiguanmap.util.GeneralUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
    // 短信验证服务的应用key（占位）
    private static final String SMS_APP_KEY = "KEY_HERE";
    private static final String SMS_APP_SECRET = "SECRET_HERE";

    /**
     * Set in onCreate before anything else there, so code running during or after start-up can
     * reach the application through getInstance.
     */
    private static MyApplication instance;
    private final List<Activity> activities = new ArrayList<Activity>();

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ServerUrls.init(getString(R.string.server_base_url));
        DbHelper.init(this);
        SMSSDK.initSDK(this, SMS_APP_KEY, SMS_APP_SECRET);
        copyAssets("basic", GeneralUtils.getDataRootPath(this) + "basic");
    }

    public void addActivity(Activity activity) {
        // An activity is listed once, even if it is added again.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** 退出应用：结束所有打开的界面 */
    public void exitApp() {
        // The loop runs over a copy, so removeActivity calls made while screens finish cannot
        // change the list being walked.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
        activities.clear();
    }

    // 首次运行时把内置的基础数据复制到数据目录（已存在的文件不覆盖）
    private void copyAssets(String assetPath, String destPath) {
        AssetManager assets = getAssets();
        try {
            // An asset folder lists its entries and a file lists none, so a non-empty listing
            // means a folder and the method recurses into each entry with the same relative name
            // under destPath.
            String[] names = assets.list(assetPath);
            if (names != null && names.length > 0) {
                for (String name : names) {
                    copyAssets(assetPath + "/" + name, destPath + "/" + name);
                }
                return;
            }
            File dest = new File(destPath);
            // Files that already exist are kept as they are, so user data is not overwritten on
            // later starts.
            if (dest.exists()) {
                return;
            }
            // Creates the missing parent folders, because FileOutputStream cannot create them.
            dest.getParentFile().mkdirs();
            InputStream in = assets.open(assetPath);
            OutputStream out = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            // Each file's failure is caught in its own recursive call, so the other files in a
            // folder are still copied.
            Logger.verbose(e.toString());
        }
    }
}
