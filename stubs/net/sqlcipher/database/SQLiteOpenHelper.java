/*
 * Stand-in for SQLCipher for Android 3.x (net.sqlcipher.database.SQLiteOpenHelper) over
 * android.database.sqlite, with only the members the app calls. As in SQLCipher, a database opens
 * only with the key it was created with: the key's SHA-256 is kept in a side table on creation and
 * any other key is refused with SQLCipher's "file is not a database" error.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.security.MessageDigest;

public abstract class SQLiteOpenHelper {

    private final Context context;
    private final String name;
    private final int version;
    private android.database.sqlite.SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        this.name = name;
        this.version = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * SQLCipher returns its one cached database while open; here each call gives a new handle with
     * its own reference, each needing close.
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database == null || !database.isOpen()) {
            android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                    context.getDatabasePath(name).getPath(), null);
            try {
                checkKey(db, password);
                int oldVersion = db.getVersion();
                if (oldVersion != version) {
                    SQLiteDatabase handle = new SQLiteDatabase(db);
                    db.beginTransaction();
                    try {
                        if (oldVersion == 0) {
                            onCreate(handle);
                        } else {
                            onUpgrade(handle, oldVersion, version);
                        }
                        db.setVersion(version);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            } catch (RuntimeException e) {
                db.close();
                throw e;
            }
            database = db;
        } else {
            checkKey(database, password);
            database.acquireReference();
        }
        return new SQLiteDatabase(database);
    }

    private static void checkKey(android.database.sqlite.SQLiteDatabase db, String password) {
        String hash = sha256(password);
        // SQLCipher adds no such table; here it sits in the app's own database.
        db.execSQL("create table if not exists sqlcipher_key(hash text not null)");
        Cursor cursor = db.rawQuery("select hash from sqlcipher_key", null);
        try {
            if (!cursor.moveToFirst()) {
                db.execSQL("insert into sqlcipher_key(hash) values(?)", new Object[]{hash});
            } else if (!cursor.getString(0).equals(hash)) {
                // This is Android's SQLiteException, where SQLCipher throws its own
                // net.sqlcipher.database.SQLiteException.
                throw new SQLiteException("file is not a database");
            }
        } finally {
            cursor.close();
        }
    }

    private static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
