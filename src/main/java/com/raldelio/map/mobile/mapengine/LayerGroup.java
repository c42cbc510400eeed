/*
 * Groups point labels that share the group's style. render draws each child and renderLabel runs
 * each child's second pass, both in insertion order. The group reports no extent, returning null
 * from getBounds.
 */
package com.raldelio.map.mobile.mapengine;

import com.raldelio.map.mobile.mapengine.widget.MapView;

import java.util.ArrayList;
import java.util.List;

public class LayerGroup extends MapFeature {
	public int dataOffset;
	public int dataLength;
	public boolean loaded=false;
	public String filePrefix=null;
	private List<PointLabel> children=new ArrayList<PointLabel>();
	@Override
	public Bounds getBounds() {
		return null;
	}
	public void addChild(PointLabel pointLabel)
	{
		this.children.add(pointLabel);
	}
	@Override
	public void render(MapView mapView)
	{
		for(PointLabel point:children)
		{
			point.draw(mapView, this.style);
		}
	}
	@Override
	public void renderLabel(MapView mapView)
	{
		for(PointLabel point:children)
		{
			point.drawAfter(mapView, this.style);
		}
	}
}
