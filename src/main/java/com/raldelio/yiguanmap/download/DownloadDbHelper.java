package com.raldelio.yiguanmap.download;

import net.sqlcipher.database.SQLiteDatabase;

public class DownloadDbHelper extends DbHelper {

	private static DownloadDbHelper instance;

	/** The one key every opener of downlod.db passes; a placeholder, the real key is not in the tree. */
	public static final String DB_PASSWORD = "DB_PASSWORD_PLACEHOLDER";

	private DownloadDbHelper(String name, int version) {
		super(name, version);
	}
	
	/**
	 * Double-checked lazy singleton; instance is not volatile, so safe publication across threads
	 * rests on the synchronized block alone.
	 */
	public static DownloadDbHelper getInstance(){
		
		if(instance == null){
			synchronized (DownloadDbHelper.class) {
				if (instance == null) {
					// The file name "downlod.db" must stay as written, or existing installs open a
					// new, empty database.
					instance = new DownloadDbHelper("downlod.db", 1);
				}
			}
			
		}
		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables are created with "if not exists", so running onCreate again on an existing
		// database leaves it intact.
		super.onCreate(db);

		// one row per downloaded file
		db.execSQL("create table if not exists t_file(" +
					"_id integer primary key autoincrement," +
					" id text not null," +
					" url text not null," +
					" version text not null," +
					" progress text not null," +
					" length text not null," +
					" _extra1 text default('')," +
					" _extra2 text default(''))");

		// one row per download thread of a file
		db.execSQL("create table if not exists t_thread(" +
				"_id integer primary key autoincrement, " +
				"id integer not null," +
				" fileId text not null," +
				" position text not null," +
				" end text not null)");
	}
	
}
