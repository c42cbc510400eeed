/*
 * Logging gated by a static level. print writes to standard output only while level is 0, and log
 * sends to Log.e while level is at most ERROR (5). A tag may be a String or any object, which is
 * then named by its simple class name. enabled is not read here.
 */
package com.raldelio.yiguanmap.download;

import android.util.Log;

public class Logger {

	public static boolean enabled = true;
	
	private static byte level = 0;

	/**
	 * 用于在控制台打印内容
	 */
	public static void print(Object tag, String content) {
		if (level > 0) {
			return;
		}
		String tagStr = tag == null ? "" : (tag instanceof String ? (String) tag: tag.getClass().getSimpleName());
		System.out.println(tagStr + content);
	}
	
	public static void log(Object tag, String content, Throwable throwable) {
		if (level > ERROR) {
			return;
		}
		String tagStr = tag == null ? "" : (tag instanceof String ? (String)tag : tag.getClass().getSimpleName());
		if (throwable == null) {
			Log.e(tagStr, content);
		} else {
			Log.e(tagStr, content, throwable);
		}
	}
	
	private static final byte ERROR = 5;

	public static void logError(Object tag, String content) {
		log(tag, content, null);
	}

	public static void verbose(String content) {
		print(null, content);
	}

	public static void verbose(String tag, String content) {
		print(tag, content);
	}
}
