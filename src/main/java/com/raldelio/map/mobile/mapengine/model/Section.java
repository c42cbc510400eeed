/*
 * Element holding column and row counts and a grid list that starts null.
 */
package com.raldelio.map.mobile.mapengine.model;

import java.util.List;

public class Section extends Element {
	public int columns;
	public int rows;

	public List<Grid> grids = null;
}
