/*
 * One map cell with index, bounds and feature slots; findFeature searches linearly by name,
 * returning the first match or null.
 */
package com.raldelio.map.mobile.mapengine.model;

import com.raldelio.map.mobile.mapengine.Bounds;

import java.util.ArrayList;
import java.util.List;

public class Grid {
	public int index;
	public Bounds bounds;

	public List<Feature> features = new ArrayList<Feature>();

	public Feature findFeature(String name) {
		for (Feature f : features) {
			if (f.name.equals(name))
				return f;
		}
		return null;
	}
}
