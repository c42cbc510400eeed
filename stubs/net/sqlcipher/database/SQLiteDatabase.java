/*
 * Stand-in for SQLCipher for Android 3.x (net.sqlcipher.database.SQLiteDatabase), whose native
 * library cannot run here. It hands on to android.database.sqlite.SQLiteDatabase, without
 * encryption, and has only the members the app calls. SQLiteOpenHelper keeps SQLCipher's rule that
 * a database opens only with the key it was created with.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

    /** SQLCipher's factory type; the app always passes null. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;
    private boolean closed;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native libraries here; nothing to load over android.database.sqlite. */
    public static void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    /** Each handle from getWritableDatabase holds one reference; the file closes with the last. */
    public synchronized void close() {
        if (!closed) {
            closed = true;
            db.releaseReference();
        }
    }
}
