/*
 * Checks a server for a newer app build. It shows a spinner, fetches JSON on a background thread,
 * and compares the server's version_code with the installed versionCode. It then opens an update
 * dialog or shows a toast. UI work from the worker thread is posted back with runOnUiThread.
 */
package com.raldelio.yiguanmap.util;

import android.app.Activity;
import com.raldelio.yiguanmap.download.Logger;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import org.json.JSONObject;

import com.raldelio.yiguanmap.config.ServerUrls;

public class UpdateChecker {

    /**
     * The url must return JSON with version_name, a numeric version_code string, and a
     * download_url that is appended to ServerUrls.baseUrl. With installed code 5, a server value
     * of "6" opens the dialog, while "5" shows the up-to-date toast. Missing keys or a non-numeric
     * code lead to the error toast.
     */
    public static void checkUpdate(final Activity activity, final String url) {

        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在获取，请稍候…");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();

        // This check runs after the spinner is shown, so the spinner is dismissed before the
        // toast.
        if (!NetUtils.isNetworkAvailable(activity)) {
            progressDialog.dismiss();
            showToast(activity, "请检查网络是否连接");
            return;
        }

        new Thread() {
            @Override
            public void run() {
                // A null response is treated as a network error rather than a parse error.
                String result = NetUtils.get(url);
                if (result != null) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        final String versionName = obj.getString("version_name");
                        String versionCode = obj.getString("version_code");
                        final String downloadUrl = ServerUrls.baseUrl + obj.getString("download_url");

                        PackageManager manager = activity.getPackageManager();
                        PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
                        if (info.versionCode < Integer.parseInt(versionCode)) {
                            progressDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    AppUtils.showUpdateDialog(activity, downloadUrl, versionName);
                                }
                            });
                        } else {
                            progressDialog.dismiss();
                            showToast(activity, "已是最新版本");
                        }
                    } catch (Exception e) {
                        progressDialog.dismiss();
                        Logger.verbose(e.toString());
                        showToast(activity, "出现错误");
                    }
                } else {
                    progressDialog.dismiss();
                    showToast(activity, "网络错误，请稍后再试!");
                }
            }
        }.start();
    }

    /**
     * Callers run on the worker thread, so the toast is posted to the UI thread.
     */
    private static void showToast(final Activity ctx, final String msg) {
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
