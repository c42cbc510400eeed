/*
 * Gates and drives resource downloads for the resource list. A first download (state 0) goes ahead
 * only once the product is found activated: first from an encrypted record in the "RegCode"
 * preferences, then from a server check, and finally from a code the user types into a dialog.
 * Server calls run on plain background threads and post their results back through runOnUiThread,
 * so dialogs, toasts and preference writes happen on the UI thread. After activation,
 * startDownloadWithNetworkCheck asks for confirmation when not on Wi-Fi, and startDownload
 * reconciles the item with its t_file row before sending action_download_start to DownloadService.
 * Stop and delete send action_download_stop, reset the shared FileInfo fields and broadcast
 * refresh_ui.
 */
package com.raldelio.yiguanmap.activity.resource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.config.ServerUrls;
import com.raldelio.yiguanmap.download.DownloadDao;
import com.raldelio.yiguanmap.download.DownloadDbHelper;
import com.raldelio.yiguanmap.download.DownloadService;
import com.raldelio.yiguanmap.download.FileInfo;
import com.raldelio.yiguanmap.model.BookInfo;
import com.raldelio.yiguanmap.util.AppUtils;
import com.raldelio.yiguanmap.util.GeneralUtils;
import com.raldelio.yiguanmap.util.MaskTransformation;
import com.raldelio.yiguanmap.util.NetUtils;
import com.raldelio.yiguanmap.util.RegCodeCipher;
import com.raldelio.yiguanmap.util.UserPrefs;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public class ResourceDownloadUtil {
    /**
     * Entry point for the list's download icon. Any state other than 0 skips the activation check
     * and goes straight to the network check. A product activated locally also goes straight
     * there; otherwise the server is asked, and if it does not confirm, a code dialog is shown.
     */
    public static void checkRegistrationAndDownload(final Activity activity, final FileInfo fileInfo) {
        if (fileInfo.state != 0) {
            startDownloadWithNetworkCheck(activity, fileInfo);
            return;
        }
        String tempDeviceId = AppUtils.getDeviceId(activity);
        // An empty device id stops the flow here, because both the stored activation record and
        // the server queries are keyed on it.
        if (tempDeviceId.equals("")) {
            Toast.makeText(activity, "该设备获取不到IMEI码，请更换设备！", Toast.LENGTH_SHORT).show();
            return;
        }
        final String deviceId = tempDeviceId;
        final String productId = getProductId(activity, fileInfo.id);
        SharedPreferences prefs = activity.getSharedPreferences("RegCode", 0);
        // The stored value is the encrypted form of "deviceId_productId". For device D1 and
        // product P2 it must decrypt to exactly "D1_P2", so a record made for another device or
        // product does not count as activated.
        String regCode = prefs.getString("Map_" + productId, null);
        Boolean ifActivated = false;
        if (regCode != null) {
            try {
                RegCodeCipher rcc = new RegCodeCipher();
                String s = rcc.decrypt(regCode);
                if (s.equals(deviceId + "_" + productId)) {
                    ifActivated = true;
                }
            } catch (Exception e) {
                // A decryption failure ends the whole flow with a toast rather than falling back
                // to the server check.
                Toast.makeText(activity, "出现错误！", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (!ifActivated) {
            if (!NetUtils.isConnected(activity)) {
                Toast.makeText(activity, "网络未连接！", Toast.LENGTH_SHORT).show();
                return;
            }
            // Network I/O cannot run on the UI thread, so the query runs on a new thread and only
            // its result is posted back.
            new Thread() {
                @Override
                public void run() {
                    final String userId = UserPrefs.getUserName(activity);
                    final String ret = NetUtils.get(
                            ServerUrls.productActivatedUrl +
                                    "&ProductID=" + productId +
                                    "&UserID=" + userId +
                                    "&DeviceID=" + deviceId);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null response means the request failed. Exactly "1" means the
                            // server already has this device activated for the product. Any other
                            // reply opens the code dialog.
                            if (ret == null) {
                                Toast.makeText(activity, "网络错误！", Toast.LENGTH_SHORT).show();
                            } else if (ret.equals("1")) {
                                //已激活，保存到配置文件
                                SharedPreferences.Editor editor = activity.getSharedPreferences("RegCode", 0).edit();
                                RegCodeCipher rcc = new RegCodeCipher();
                                // Caching the encrypted pair lets later downloads of this product
                                // pass the local check without contacting the server.
                                editor.putString("Map_" + productId, rcc.encrypt(deviceId + "_" + productId));
                                editor.apply();

                                //开始下载
                                startDownloadWithNetworkCheck(activity, fileInfo);
                            } else {
                                final View dialogEnterCode = LayoutInflater.from(activity).inflate(R.layout.
                                        dialog_product_activate, null);
                                // The dialog stays open after a rejected submission, because
                                // submitActivationCode dismisses it only after a successful
                                // activation.
                                final Dialog dialog = new Dialog(activity, R.style.customDlg);
                                dialog.setContentView(dialogEnterCode);
                                dialog.show();

                                //设置点击事件
                                dialogEnterCode.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                final EditText text = (EditText) dialogEnterCode.findViewById(R.id.et_activate_code);
                                text.setTransformationMethod(new MaskTransformation());
                                dialogEnterCode.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Upper-casing makes the typed code case-insensitive
                                        // before it is validated and sent.
                                        String activationCode = text.getText().toString().toUpperCase();
                                        submitActivationCode(activity, activationCode, productId, deviceId, dialog, fileInfo);
                                    }
                                });
                            }
                        }
                    });
                }
            }.start();
        } else {
            startDownloadWithNetworkCheck(activity, fileInfo);
        }
    }

    /**
     * Scans every book returned by loadBooks and returns the product id of the first one whose id
     * equals the item id, or null when none matches.
     */
    private static String getProductId(Context ctx, String fileId) {
        for (BookInfo bookInfo : GeneralUtils.loadBooks(ctx)) {
            if (bookInfo.getId().equals(fileId)) {
                return bookInfo.getProductID();
            }
        }
        return null;
    }

    /**
     * Refuses when offline. On Wi-Fi it downloads at once; on any other connection the
     * non-cancelable dialog makes the user choose, and only the confirm button calls
     * startDownload.
     */
    private static void startDownloadWithNetworkCheck(final Context context, final FileInfo fileInfo) {
        if (!NetUtils.isConnected(context)) {
            Toast.makeText(context, "网络未连接！", Toast.LENGTH_SHORT).show();
        } else {
            if (NetUtils.isWifi(context)) {
                startDownload(context, fileInfo);
            } else {
                //提示是否继续下载
                new AlertDialog.Builder(context).
                        setTitle("提示").
                        setCancelable(false).
                        setMessage("当前不是WIFI网络，是否继续下载？").
                        setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        startDownload(context, fileInfo);
                                    }
                                }).setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }

    /**
     * Shows the item as preparing (state 1), then looks up its t_file row. When a row exists, the
     * download is described by that stored row, including its saved progress, with only the
     * version taken from the list item, so an interrupted download resumes from where it stopped.
     */
    private static void startDownload(Context context, FileInfo fileInfo) {
        Toast.makeText(context, "开始下载", Toast.LENGTH_SHORT).show();
        //更新状态
        fileInfo.state = 1;
        notifyUiRefresh(context);

        FileInfo downloadInfo = fileInfo;
        SQLiteDatabase db = DownloadDbHelper.getInstance().getWritableDatabase(DownloadDbHelper.DB_PASSWORD);
        Cursor cursor = DownloadDao.getInstance().query(db, "select * from t_file where id = ?", new String[]{fileInfo.id+""});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                downloadInfo = new FileInfo(cursor);
                downloadInfo.version = fileInfo.version;
            }
            cursor.close();
        }

        // A row whose progress has reached its nonzero length is a finished earlier download. For
        // example, progress 5000 with length 5000 resets both to 0 and deletes the row, so the
        // service starts over. Length 0 never counts as finished.
        if (downloadInfo.progress >= downloadInfo.length && downloadInfo.length != 0) {   // 已下载过
            //恢复为0
            downloadInfo.progress = 0;
            downloadInfo.length = 0;

            fileInfo.progress = 0;
            fileInfo.length = 0;
            fileInfo.percent = 0;

            DownloadDao.getInstance().delete(db, "t_file", "id = ?", new String[]{downloadInfo.id+""});
        }
        db.close();
        notifyUiRefresh(context);

        // With no stored row, downloadInfo is the same object as fileInfo, so the list item itself
        // becomes state 2.
        downloadInfo.state = 2; //下载中
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("action_download_start");
        intent.putExtra("file_info", downloadInfo);
        context.startService(intent);
    }

    /**
     * Validates the typed code before any network call. An empty code, one shorter than 8
     * characters, or no connection each only show a toast and leave the dialog open; longer codes
     * are not rejected here.
     */
    private static void submitActivationCode(final Activity activity, String activationCode, final String productId, final String deviceId, final Dialog dialog, final FileInfo fileInfo) {
        if (activationCode.equals("")) {
            Toast.makeText(activity, "激活码不能为空！", Toast.LENGTH_SHORT).show();
        } else if (activationCode.length() < 8) {
            Toast.makeText(activity, "请输入8位数的激活码！", Toast.LENGTH_SHORT).show();
        } else if (!NetUtils.isConnected(activity)) {
            Toast.makeText(activity, "网络未连接！", Toast.LENGTH_SHORT).show();
        } else {
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("正在提交，请稍候…");
            progressDialog.setIndeterminate(false);
            // The spinner can be cancelled, but the request thread keeps running and its reply is
            // still handled.
            progressDialog.setCancelable(true);
            progressDialog.show();

            final String code = activationCode;

            new Thread() {
                @Override
                public void run() {
                    final String userId = UserPrefs.getUserName(activity);
                    final String ret = NetUtils.get(
                            ServerUrls.activateProductUrl +
                                    "&ProductID=" + productId +
                                    "&Code=" + code +
                                    "&UserID=" + userId +
                                    "&DeviceID=" + deviceId);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            if (ret == null) {
                                Toast.makeText(activity, "网络错误！", Toast.LENGTH_SHORT).show();
                            } else {
                                // The reply is split at commas as "code,message". The second field
                                // is shown as a toast, and only code "1" stores the activation
                                // record, closes the code dialog and continues to the download.
                                String retCode = ret.split(",")[0];
                                AppUtils.showToast(activity, ret.split(",")[1]);
                                if (retCode.equals("1")) {
                                    //激活成功
                                    SharedPreferences.Editor editor = activity.getSharedPreferences("RegCode", 0).edit();
                                    RegCodeCipher rcc = new RegCodeCipher();
                                    editor.putString("Map_" + productId, rcc.encrypt(deviceId + "_" + productId));
                                    editor.apply();
                                    dialog.dismiss();

                                    //开始下载
                                    startDownloadWithNetworkCheck(activity, fileInfo);
                                }
                            }
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Sent after the state and progress changes in this class so that screens registered for
     * refresh_ui can redraw.
     */
    public static void notifyUiRefresh(Context context) {
        // 通知Ui刷新界面
        Intent refreshIntent = new Intent("refresh_ui");
        context.sendBroadcast(refreshIntent);
    }

    /**
     * Copies a stored t_file row into the list item: offline version, length and progress. Percent
     * is progress*100/length in long arithmetic, so large byte counts do not overflow int. For
     * example, 3000 of 12000 bytes gives 25 and state 5 (paused); 100 gives state 3 (downloaded).
     * Without a row the item is untouched, and db is not closed here.
     */
    public static void refreshDownloadState(FileInfo fileInfo, SQLiteDatabase db) {
        FileInfo fileInfoDb = null;

        // 有没有下载过这个文件
        Cursor cursor = DownloadDao.getInstance().query(db,
                "select * from t_file where id = ?", new String[]{fileInfo.id + ""});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                fileInfoDb = new FileInfo(cursor);
                fileInfo.offlineVersion = fileInfoDb.version;
                fileInfo.length = fileInfoDb.length;
                fileInfo.progress = fileInfoDb.progress;
                fileInfo.percent = (int) (fileInfoDb.progress * 100L / fileInfoDb.length);
                fileInfo.state = 5;
                if (fileInfo.percent == 100) {
                    fileInfo.state = 3;
                }
            }
            cursor.close();
        }
    }

    /**
     * Asks DownloadService to stop this file and immediately shows it as paused (state 4), without
     * waiting for the service.
     */
    public static void stopDownload(final Context context, FileInfo fileInfo) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("action_download_stop");
        intent.putExtra("file_info", fileInfo);
        context.startService(intent);
        fileInfo.state = 4;
        notifyUiRefresh(context);
    }

    /**
     * Stops the task first, then removes the t_thread rows before the t_file row, then the
     * downloaded file and its extracted directory. It finally returns the item to state 0 with no
     * offline version.
     */
    public static void deleteResource(final Context context, FileInfo fileInfo) {
        // 终止任务
        stopDownload(context, fileInfo);

        SQLiteDatabase db = DownloadDbHelper.getInstance().getWritableDatabase(DownloadDbHelper.DB_PASSWORD);
        // 先删除t_thread
        DownloadDao.getInstance().delete(db, "t_thread", "fileId = ?", new String[]{fileInfo.id + ""});
        // 再删除t_file
        DownloadDao.getInstance().delete(db, "t_file", "id = ?", new String[]{fileInfo.id + ""});
        db.close();

        // 删除原始文件如：foo.zip，或者foo.db
        File originalFile = new File(DownloadService.downloadPath + fileInfo.getLocalFileName(true));
        if (originalFile.exists()) {
            originalFile.delete();
        }

        // 根据url获取文件名，去掉扩展名得到目录名
        String fileId = fileInfo.url.substring(fileInfo.url.lastIndexOf('/') + 1);
        String directoryPath = GeneralUtils.getDataRootPath(context) + fileId.substring(0, fileId.lastIndexOf('.'));
        File directory = new File(directoryPath);
        if (directory.exists()) {
            com.dalrario.baselib.util.FileHelper.deleteFile(directory);
        }

        //恢复为0
        fileInfo.progress = 0;
        fileInfo.length = 0;
        fileInfo.percent = 0;
        fileInfo.state = 0;
        fileInfo.offlineVersion = null;
        notifyUiRefresh(context);
        Toast.makeText(context, "删除成功!", Toast.LENGTH_SHORT).show();
    }
}
