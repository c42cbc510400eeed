/*
 * Unpacks a finished download off the UI thread and reports the outcome. doInBackground passes
 * control to processFiles, which extracts the zip named by the URL's last segment into a fresh
 * "<folder>_temp" directory under the data root. It then swaps that directory in for the folder
 * named after the segment without its extension, and deletes the zip. A null result means success,
 * and any string is the message shown to the user. onPostExecute then broadcasts the outcome keyed
 * by the file id and shows a toast.
 */
package com.raldelio.yiguanmap.download;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dalrario.baselib.util.FileHelper;
import com.raldelio.yiguanmap.util.FileUtils;
import com.raldelio.yiguanmap.util.GeneralUtils;
import com.raldelio.yiguanmap.download.Logger;

import java.io.File;

public class DownloadTask extends AsyncTask {
	private Context context = null;

	private FileInfo fileInfo = null;

	public DownloadTask(Context context, FileInfo fileinfo) {
		this.context = context;
		this.fileInfo = fileinfo;
	}


	/**
	 * 解压文件
	 */
	protected String processFiles(Void... voids) {
		try {
			String zipPath = DownloadService.downloadPath + fileInfo.url.substring(fileInfo.url.lastIndexOf(File.separator) + 1);
			File fileZip = new File(zipPath);
			// A last segment with no '.' makes lastIndexOf return -1, so substring throws and the
			// catch reports the failure message.
			String folderName = fileInfo.url.substring(fileInfo.url.lastIndexOf(File.separator)+1,fileInfo.url.lastIndexOf('.'));
			String newPath = GeneralUtils.getDataRootPath(context)+folderName + File.separatorChar;
			String tempPath = GeneralUtils.getDataRootPath(context)+folderName + "_temp" + File.separatorChar;
			File tempFile = new File(tempPath);
			// Leftovers from an earlier failed unzip are cleared here, so extraction always starts
			// from an empty temp folder.
			if (tempFile.exists()) {
				FileHelper.deleteFile(tempFile);
			}
			tempFile.mkdirs();


			// unzip into the temp folder
			boolean unzipBool = FileUtils.unzip(fileZip,tempPath);
			// On this path the temp folder stays on disk until the next run clears it.
			if (!unzipBool) {
				//解压失败：原有的文件夹和压缩包保持不变
				return "解压失败";
			}

			// 如果新文件存在 删除
			File newFile = new File(newPath);
			if(newFile.exists()){
				FileHelper.deleteFile(newFile);
			}

			// 重命名新文件
			boolean renameBool = tempFile.renameTo(newFile);
			// A failed rename or delete is only logged, and the method still returns null, so
			// success is reported.
			if (!renameBool) {
				Logger.verbose("demo_user","重命名新文件夹失败");
			}

			// 删除下载的压缩包
			boolean deleteBool = fileZip.delete();
			if (!deleteBool) {
				Logger.verbose("demo_user","删除下载文件包失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "解压失败";
		}

		return null;
	}

	protected void onDownloadComplete(String status) {
		super.onPostExecute(status);
		// Receivers find the file by the "notice_file_id" extra; a status means the unzip failed.
		Intent intent = new Intent(status == null ? "action_unzip_complete" : "action_download_error");
		intent.putExtra("notice_file_id", fileInfo.id);
		context.sendBroadcast(intent);
		String bookName = GeneralUtils.getBookName(context,fileInfo.id);
		// A failure shows its status text; otherwise the book name for this id is prefixed to the
		// completion text when one is found.
		String toastText = status != null ? status : bookName != null ?
				 bookName + " 下载完成":"下载完成";
		Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();

	}

	protected void onProgress(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return processFiles((Void[])params);
	}

	@Override
	protected void onPostExecute(Object status) {
		onDownloadComplete((String)status);
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		onProgress((Integer[])values);
	}
}
