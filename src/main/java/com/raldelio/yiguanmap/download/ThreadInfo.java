/*
 * One download thread's byte range for a file, mirrored to a t_thread row. threadId maps to the id
 * column, and fileId links to the file's id. position and end are stored as text and read back
 * with getLong.
 */
package com.raldelio.yiguanmap.download;

import android.content.ContentValues;
import android.database.Cursor;

public class ThreadInfo {

	public int threadId;
	
	public String fileId;
	
	public long position, end;
		
	public ThreadInfo(int threadId, String fileId, long position, long end){
		this.threadId = threadId;
		this.fileId = fileId;
		this.position = position;
		this.end = end;
	}


	public ThreadInfo(Cursor cursor) {
		super();
		this.threadId = cursor.getInt(cursor.getColumnIndex("id"));
		this.fileId = cursor.getString(cursor.getColumnIndex("fileId"));
		this.position = cursor.getLong(cursor.getColumnIndex("position"));
		this.end = cursor.getLong(cursor.getColumnIndex("end"));
	}
	
    
    public ContentValues toContentValues(){
    	ContentValues values = new ContentValues();
    	values.put("id", threadId);
    	values.put("fileId", fileId);
    	values.put("position", "" + position);
    	values.put("end", "" + end);
    	return values;
    }
	
}
