/*
 * Static helpers for screens: a short toast, and a device id that falls back from the IMEI to
 * ANDROID_ID. Also an HTML fragment shown in a WebView inside a styled page, and a two-button
 * update dialog whose positive button opens the download address.
 */
package com.raldelio.yiguanmap.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.Toast;

public class AppUtils {

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The phone's IMEI; where it can't be read (API 29+, no permission) the device's ANDROID_ID;
     * "" when neither is known.
     */
    public static String getDeviceId(Activity activity) {
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            id = tm.getDeviceId();
        } catch (Exception e) {
            // no permission or no longer allowed
        }
        // An empty IMEI is treated the same as a missing one.
        if (id == null || id.equals("")) {
            id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Returns a non-null string even when both sources fail.
        return id == null ? "" : id;
    }

    public static void loadHtml(WebView webView, String html, int fontSize, String textColor, String bgColor) {
        // Font size goes in as pixels and the colours as CSS text. bgColor must also be a form
        // Color.parseColor accepts, such as "#FFFFFF", or the next line throws
        // IllegalArgumentException.
        String page = "<html><head><meta charset=\"utf-8\"/></head><body style=\"font-size:" + fontSize
                + "px;color:" + textColor + ";background-color:" + bgColor + "\">" + html + "</body></html>";
        webView.setBackgroundColor(android.graphics.Color.parseColor(bgColor));
        webView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
    }

    /** Offers the new version; "下载" opens its address. */
    public static void showUpdateDialog(final Activity activity, final String downloadUrl, String versionName) {
        new AlertDialog.Builder(activity).setTitle("发现新版本")
                .setMessage("最新版本：" + versionName + "，是否下载更新？")
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hands the address to whichever app handles ACTION_VIEW for it.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }
}
