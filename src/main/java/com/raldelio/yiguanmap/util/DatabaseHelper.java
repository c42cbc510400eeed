/*
 * Opens a bundled read-only database. open copies the asset into the files directory once, and
 * every later call opens that copy; query needs a successful open first.
 */
package com.raldelio.yiguanmap.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打开随应用发布的数据库(assets 中的 relPath)：第一次使用时复制到应用私有目录。
 */
public class DatabaseHelper {
	private final Context context;
	private final String relPath;
	private SQLiteDatabase db;

	public DatabaseHelper(Context context, String relPath) {
		this.context = context;
		this.relPath = relPath;
	}

	/**
	 * 打开数据库，失败返回 null.
	 */
	public SQLiteDatabase open() {
		File file = new File(context.getFilesDir(), relPath);
		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				// Copying to .tmp and then renaming means a copy cut short leaves no file at
				// relPath, so the next open copies again.
				File tmp = new File(file.getPath() + ".tmp");
				InputStream in = context.getAssets().open(relPath);
				OutputStream out = new FileOutputStream(tmp);
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				out.close();
				in.close();
				tmp.renameTo(file);
			}
			db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure db is null, so query must only be called after open returned non-null.
			db = null;
		}
		return db;
	}

	public Cursor query(String table, String columnsCsv, String selection, String[] args) {
		// columnsCsv "id,name" becomes {"id", "name"}; spaces around the commas stay in the names.
		return db.query(table, columnsCsv.split(","), selection, args, null, null, null);
	}

	public void close() {
		if (db != null)
			db.close();
	}
}
