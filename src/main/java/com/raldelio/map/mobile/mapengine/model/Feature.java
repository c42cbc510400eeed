/*
 * One feature slot of a grid; loadGrid fills its name, type and .gis slice, and loadLayer decodes
 * that slice into points, with type defaulting to 2 (polylines).
 */
package com.raldelio.map.mobile.mapengine.model;

import com.raldelio.map.mobile.mapengine.MapElement;

import java.util.ArrayList;
import java.util.List;

public class Feature {
	public byte type = 2;
	public String name;
	public int dataOffset;
	public int dataLength;

	public List<Object> values = new ArrayList<Object>();
	public List<MapElement> points = new ArrayList<MapElement>();
	public boolean loaded = false;
}
