/*
 * Runs each file download on its own DownloadThread, kept in tasks by file id. onStartCommand
 * either starts a thread or sets the paused flag of the running one, and the thread checks that
 * flag between reads. A new thread for a file first joins the paused thread it replaces, so it
 * reads the last rows that thread saved. The thread rewrites the t_file and t_thread rows from the
 * server's reply and updates both at each whole-percent step. When the file is complete it deletes
 * the t_thread row.
 */
package com.raldelio.yiguanmap.download;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.raldelio.yiguanmap.util.GeneralUtils;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file (action_download_start) into downloadPath under its ".tmp" name, resuming from
 * its t_file/t_thread rows with an HTTP Range request, and broadcasts the percent. Once whole, the
 * file takes its own name and DownloadTask unzips it. action_download_stop pauses and keeps the rows.
 */
public class DownloadService extends Service {

	/** 下载目录：DbHelper.init has set appContext before anything uses this class. */
	public static String downloadPath = GeneralUtils.getDataRootPath(DbHelper.appContext) + "download" + File.separator;

	// one thread (t_thread id 0) per file being downloaded, by file id
	private final Map<String, DownloadThread> tasks = new ConcurrentHashMap<>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("file_info");
			DownloadThread running = tasks.get(fileInfo.id);
			if ("action_download_start".equals(intent.getAction())) {
				// A second start for a file whose thread is still running is ignored. A paused
				// thread, which may still be saving its rows, is handed to the new thread as
				// previous.
				if (running == null || running.paused) {
					DownloadThread thread = new DownloadThread(fileInfo, running);
					tasks.put(fileInfo.id, thread);
					thread.start();
				}
			} else if ("action_download_stop".equals(intent.getAction()) && running != null) {
				// Only sets the flag. The thread leaves its read loop after the current read
				// returns, then saves its position and keeps its rows.
				running.paused = true;
			}
		}
		return START_NOT_STICKY;
	}

	private void sendProgress(String fileId, long percent) {
		Intent intent = new Intent("action_download_update_progress");
		intent.putExtra("notice_file_id", fileId);
		intent.putExtra("notice_progress", percent);
		sendBroadcast(intent);
	}

	private class DownloadThread extends Thread {
		private final FileInfo fileInfo;
		// a paused thread of the same file, still saving its rows
		private final DownloadThread previous;
		/**
		 * Written on the main thread by onStartCommand and read on the download thread, hence
		 * volatile.
		 */
		volatile boolean paused;

		DownloadThread(FileInfo fileInfo, DownloadThread previous) {
			super("download " + fileInfo.id);
			this.fileInfo = fileInfo;
			this.previous = previous;
		}

		@Override
		public void run() {
			SQLiteDatabase db = null;
			HttpURLConnection conn = null;
			RandomAccessFile raf = null;
			try {
				if (previous != null) {
					// Waits for the paused thread to save its last position and close the database
					// before this one reads t_thread.
					previous.join();
				}
				DownloadDao dao = DownloadDao.getInstance();
				db = DownloadDbHelper.getInstance().getWritableDatabase(DownloadDbHelper.DB_PASSWORD);
				new File(downloadPath).mkdirs();
				File tmpFile = new File(downloadPath + fileInfo.getLocalFileName(true));
				String[] idArg = new String[]{fileInfo.id};
				long position = 0;
				Cursor cursor = dao.query(db, "select * from t_thread where fileId = ? and id = 0", idArg);
				// A saved position counts only while the .tmp file still exists; otherwise the
				// download starts at 0.
				if (cursor.moveToFirst() && tmpFile.exists()) {
					position = new ThreadInfo(cursor).position;
				}
				cursor.close();

				conn = (HttpURLConnection) new URL(fileInfo.url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				if (position > 0) {
					conn.setRequestProperty("Range", "bytes=" + position + "-");
				}
				int code = conn.getResponseCode();
				// A 200 reply means the server sent the whole file despite any Range header, so
				// writing restarts at 0.
				if (code == HttpURLConnection.HTTP_OK) {
					position = 0;
				} else if (code != HttpURLConnection.HTTP_PARTIAL) {
					throw new IOException("HTTP " + code);
				}
				// The body is the rest of the file: resuming at 1000 with a 4000-byte body gives
				// 5000. An unknown length (-1) or an empty body fails the check below.
				long length = position + conn.getContentLength();
				if (length <= position) {
					throw new IOException("no content length");
				}
				// 记录从这里重新写起；之后只更新，删除了的记录不会被写回
				ThreadInfo thread = new ThreadInfo(0, fileInfo.id, position, length);
				fileInfo.length = length;
				fileInfo.progress = position;
				dao.delete(db, "t_thread", "fileId = ?", idArg);
				dao.delete(db, "t_file", "id = ?", idArg);
				dao.insert(db, "t_file", fileInfo.toContentValues());
				dao.insert(db, "t_thread", thread.toContentValues());

				raf = new RandomAccessFile(tmpFile, "rw");
				// Truncating to position drops any bytes written after the last saved position;
				// with a 200 reply it empties the file.
				raf.setLength(position);
				raf.seek(position);
				InputStream in = conn.getInputStream();
				byte[] buffer = new byte[8192];
				long percent = position * 100 / length;
				int n;
				while (!paused && (n = in.read(buffer)) != -1) {
					raf.write(buffer, 0, n);
					position += n;
					// Saves and broadcasts only when the whole percent changes, e.g. 2500 of 5000
					// bytes gives 50. The rows are therefore written at most 100 times per run.
					if (position * 100 / length != percent) {
						percent = position * 100 / length;
						saveProgress(db, thread, position);
						sendProgress(fileInfo.id, percent);
					}
				}
				// Saves the bytes read since the last percent step, both after a pause and at the
				// end of the stream.
				saveProgress(db, thread, position);
				raf.close();
				raf = null;
				if (paused) {
					// A pause ends here with both rows kept for the next start; finally still
					// closes everything.
					return;
				}
				if (position != length) {
					throw new IOException("incomplete: " + position + "/" + length);
				}
				// 下载完成：线程记录不再需要，t_file 记录表示已下载
				dao.delete(db, "t_thread", "fileId = ?", idArg);
				File zipFile = new File(downloadPath + fileInfo.getLocalFileName(false));
				// Removes any earlier file of that name before the rename.
				zipFile.delete();
				if (!tmpFile.renameTo(zipFile)) {
					throw new IOException("rename failed: " + zipFile);
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						new DownloadTask(DownloadService.this, fileInfo).execute(new Void[0]);
					}
				});
			} catch (Exception e) {
				// A failure after a pause request is dropped without an error broadcast.
				if (paused) {
					return;
				}
				Logger.log(this, "download failed: " + fileInfo.url, e);
				Intent intent = new Intent("action_download_error");
				intent.putExtra("notice_file_id", fileInfo.id);
				sendBroadcast(intent);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				try {
					if (raf != null) {
						raf.close();
					}
				} catch (IOException ignored) {
				}
				if (db != null) {
					db.close();
				}
				// Removes the entry only while it still maps to this thread, so a newer thread for
				// the same file stays registered.
				tasks.remove(fileInfo.id, this);
			}
		}

		/**
		 * Writes the same position to fileInfo, the t_file row and the t_thread row, keeping all
		 * three in step.
		 */
		private void saveProgress(SQLiteDatabase db, ThreadInfo thread, long position) {
			String[] idArg = new String[]{fileInfo.id};
			thread.position = fileInfo.progress = position;
			DownloadDao.getInstance().update(db, "t_file", fileInfo.toContentValues(), "id = ?", idArg);
			DownloadDao.getInstance().update(db, "t_thread", thread.toContentValues(), "fileId = ? and id = 0", idArg);
		}
	}
}
