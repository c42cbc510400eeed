/*
 * Plain holder for a label's kind, style, text and tag.
 */
package com.raldelio.map.mobile.mapengine;

import com.raldelio.map.mobile.mapengine.style.MapLayer;

public class LabelInfo {
	public byte kind;
	public MapLayer style;
	public String text;
	public String tag;
}
