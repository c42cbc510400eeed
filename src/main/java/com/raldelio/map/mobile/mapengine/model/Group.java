/*
 * Element whose features list starts null until it is assigned.
 */
package com.raldelio.map.mobile.mapengine.model;

import java.util.List;

public class Group extends Element {
	public List<Feature> features = null;
}
