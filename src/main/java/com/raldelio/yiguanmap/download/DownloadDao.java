/*
 * A stateless singleton that wraps the basic SQLite calls. Each method works on the database the
 * caller passes in and returns that database's result unchanged.
 */
package com.raldelio.yiguanmap.download;

import android.content.ContentValues;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Reads and writes the t_file / t_thread rows of downlod.db; the caller opens and closes the db.
 */
public class DownloadDao {

	private static final DownloadDao instance = new DownloadDao();

	public static DownloadDao getInstance() {
		return instance;
	}

	public Cursor query(SQLiteDatabase db, String sql, String[] args) {
		return db.rawQuery(sql, args);
	}

	public long insert(SQLiteDatabase db, String table, ContentValues values) {
		// This returns the new row id, or -1 if the insert fails, as SQLiteDatabase.insert does.
		return db.insert(table, null, values);
	}

	public int update(SQLiteDatabase db, String table, ContentValues values, String where, String[] args) {
		// update and delete return the number of rows changed, which can be 0 if nothing matches.
		return db.update(table, values, where, args);
	}

	public int delete(SQLiteDatabase db, String table, String where, String[] args) {
		return db.delete(table, where, args);
	}
}
