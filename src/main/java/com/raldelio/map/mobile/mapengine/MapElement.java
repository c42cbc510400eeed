/*
 * Base for drawable map elements: draw is the required main pass and drawAfter is a second pass
 * that does nothing unless a subclass overrides it.
 */
package com.raldelio.map.mobile.mapengine;

import com.raldelio.map.mobile.mapengine.style.MapLayer;
import com.raldelio.map.mobile.mapengine.widget.MapView;

public abstract class MapElement {

	public int priority=0;
	public String layerCode=null;
	public String name=null;
	public boolean visible=true;
	public boolean editable=true;
	/**
	 * PolylineFeature reads zero as no override and then uses the style's color.
	 */
	public int color=0;
	public int strokeWidth=0;
	public abstract void draw(MapView mapView,MapLayer style);
	public void drawAfter(MapView mapView,MapLayer style){};
}
