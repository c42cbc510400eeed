/*
 * Base SQLCipher open helper shared by the download databases. init must run before any subclass
 * is constructed, because the constructor hands the static appContext to the superclass and init
 * also loads the SQLCipher native libraries. Create and upgrade only log here.
 */
package com.raldelio.yiguanmap.download;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

	protected static Context appContext;

	protected DbHelper(String name, int version) {
		super(appContext, name, null, version);
	}

	public static void init(Context context) {
		appContext = context;
		SQLiteDatabase.loadLibs(appContext);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.print(this, " ================== onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.print(this, " ================== onUpgrade");
	}
	
}
