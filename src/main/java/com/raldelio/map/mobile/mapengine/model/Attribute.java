/*
 * Name and type code of one attribute, read by GisReader.loadIndex.
 */
package com.raldelio.map.mobile.mapengine.model;

public class Attribute {
	public byte type;
	public String name;
}
