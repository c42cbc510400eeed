/*
 * Holds one downloadable file and maps it to and from a t_file row. length and progress are
 * written as strings to match the text columns and are parsed back with getLong. name,
 * offlineVersion, size, percent and state are not persisted here.
 */
package com.raldelio.yiguanmap.download;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.io.Serializable;

/**
 * A downloadable file as stored in the t_file table.
 */
public class FileInfo implements Serializable{
	
	public String id;
	public String url;
	public String name;
	public String version, offlineVersion, size;
	public long length, progress;
	public int percent;
	public int state;

	/**
	 * Leaves id, url and name null; every other field starts empty or zero.
	 */
	public FileInfo(){
		this.version="";
		this.offlineVersion="";
		this.size="";
		length = 0;
		progress = 0;
		percent = 0;
		state = 0;
	}
	
	/**
	 * The cursor must already be positioned on a t_file row; fields not read here keep the no-arg
	 * defaults.
	 */
	public FileInfo(Cursor cursor) {
		this();
		id = cursor.getString(cursor.getColumnIndex("id"));
		url = cursor.getString(cursor.getColumnIndex("url"));
		version = cursor.getString(cursor.getColumnIndex("version"));
		length = cursor.getLong(cursor.getColumnIndex("length"));
		progress = cursor.getLong(cursor.getColumnIndex("progress"));
		
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("url", url);
		values.put("version", version);
		values.put("length", "" + length);
		values.put("progress", "" + progress);
		return values;
	}

	public String getLocalFileName(boolean useTmp) {
		// last path segment of the url, with ".tmp" appended when requested
		int index = url.lastIndexOf(File.separator);
		String name = "tmp";
		if(index != -1){
			name = url.substring(index + 1);
		}
		return useTmp ? name + ".tmp" : name;
	}
	
	public String getFileName(){
		return getLocalFileName(false);
	}

	@Override
	public String toString() {
		return "FileInfo{" +
				"id=" + id +
				", name='" + name + '\'' +
				", url='" + url + '\'' +
				", version='" + version + '\'' +
				", offlineVersion='" + offlineVersion + '\'' +
				", size=" + size +
				", length=" + length +
				", progress=" + progress +
				", percent=" + percent +
				", state=" + state +
				'}';
	}
}
