/*
 * Holds an axis-aligned rectangle in map units, used for feature extents and screen culling. Width
 * and height are plain differences, so they turn negative when left exceeds right or top exceeds
 * bottom.
 */
package com.raldelio.map.mobile.mapengine;

import android.graphics.PointF;

public class Bounds {
	public float left=0;
	public float top=0;
	public float right=0;
	public float bottom=0;
	public Bounds()
	{
		
	}
	public Bounds(float left,float top,float right,float bottom)
	{
		this.left=left;
		this.top=top;
		this.right=right;
		this.bottom=bottom;
	}
	public float getWidth()
	{
		return this.right-this.left;
	}
	public float getHeight()
	{
		return this.bottom-this.top;
	}
	public PointF getCenter()
	{
		// Midpoint on both axes: left 0 and right 10 give an x of 5.
		return new PointF((this.left+this.right)/2.0f,(this.top+this.bottom)/2.0f);
	}
	@Override
	public String toString()
	{
		String str="";
		str+="left:"+this.left+",top:"+this.top+",right:"+this.right+",bottom:"+this.bottom;
		return str;
	}
}
