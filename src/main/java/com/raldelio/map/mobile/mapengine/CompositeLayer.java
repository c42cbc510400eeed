/*
 * Holds a list of map elements and draws each one with the style inherited from MapFeature. The
 * whole draw pass is skipped when the view scale falls outside the optional minimum or maximum,
 * and labels are drawn in a second pass through each element's drawAfter.
 */
package com.raldelio.map.mobile.mapengine;

import com.raldelio.map.mobile.mapengine.widget.MapView;

import java.util.ArrayList;
import java.util.List;

/**
 * 组合图层
 * 目前用于GIS瓦片数据的某一个层面
 */
public class CompositeLayer extends MapFeature {
	
	public int dataOffset;
	public int dataLength;
	public float minScale;
	public float maxScale;

	public float left;
	public float top;
	public float bottom;
	public float right;

	public boolean loaded = false;
	public boolean visible3 = true;
	public String filePrefix = null;

	public boolean hasMinScale = false;
	public boolean hasMaxScale = false;
	
	public List<Object> tags = new ArrayList<Object>();
	public List<MapElement> elements = new ArrayList<MapElement>();
	
	private int cachedColumn = -1;
	private int cachedRow = -1;
	private float cachedScale = 1f;
	
	public Bounds getBounds() {
		return new Bounds(left, top, right, bottom);
	}
	
	public void addElement(MapElement element) {
		elements.add(element);
	}
	
	public void render(MapView mapView) {
		float scale = mapView.getMapScale();
		// A limit applies only when its has flag is set, and a scale exactly equal to a limit is
		// still drawn.
		if (hasMinScale && scale < minScale) {
			return;
		}
		
		if (hasMaxScale && scale > maxScale) {
			return;
		}
		
		for (MapElement element : elements) {
			element.draw(mapView, style);
		}
	}
	
	@Override
	public void renderLabel(MapView mapView) {
		// Unlike render, the label pass applies no scale limits.
		for (MapElement element : elements) {
			element.drawAfter(mapView, style);
		}
	}
}
