/*
 * Abstract base holding a kind code, name, float priority and LabelInfo items, extended by Group
 * and Section.
 */
package com.raldelio.map.mobile.mapengine.model;

import com.raldelio.map.mobile.mapengine.LabelInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class Element {
	public byte kind;
	public String name;
	public float priority;
	public List<LabelInfo> items = new ArrayList<LabelInfo>();
}
