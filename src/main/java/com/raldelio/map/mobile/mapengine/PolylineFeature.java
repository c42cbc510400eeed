/*
 * Draws a line or polygon feature stored as map-unit points split into rings, then places its name
 * along the line or inside the polygon in a later label pass. draw culls the feature against the
 * screen using bounds and stores the result in inView. It then builds one screen-space path and
 * strokes it once per style of the rule that matches the current scale. drawAfter reads inView, so
 * draw must run first in the same frame, and it picks the line or polygon label by the layer's
 * name. Both passes share the view's single Paint, so each one resets or restores what it changes.
 */
package com.raldelio.map.mobile.mapengine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.FillType;
import android.graphics.PointF;

import com.raldelio.map.mobile.mapengine.projection.CharUtil;
import com.raldelio.map.mobile.mapengine.style.LineStyle;
import com.raldelio.map.mobile.mapengine.style.MapLayer;
import com.raldelio.map.mobile.mapengine.style.StyleRule;
import com.raldelio.map.mobile.mapengine.style.TextStyle;
import com.raldelio.map.mobile.mapengine.widget.MapView;

import java.util.ArrayList;
import java.util.List;

public class PolylineFeature extends MapElement
{
	/**
	 * Extent in map units. When it is null the feature is never culled; computeBounds can fill it
	 * from the points.
	 */
	public Bounds bounds=null;
	/**
	 * Result of the latest culling test, which drawAfter reads.
	 */
	private boolean inView=true;
	public List<PointF> points=new ArrayList<PointF>();
	/**
	 * Index into points where each ring begins. A ring runs to the next start, and the last ring
	 * runs to the end of points. The list must hold at least one entry whenever points is not
	 * empty.
	 */
	public List<Integer> ringStarts=new ArrayList<Integer>();
	public float lineRatio=0.5f;
	public int offset=0;
	public float segmentLengths[]=null;
	public Bounds getBounds()
	{
		return bounds;
	}
	public void addPoint(float x,float y)
	{
		this.points.add(new PointF(x,y));
	}
	public void setBounds(Bounds bounds)
	{
		this.bounds=bounds;
	}
	private void drawStyle(MapView mapView,Path path,StyleRule rule,LineStyle lineStyle,MapLayer layer)
	{
		float sc=mapView.getMapScale();
		Paint paint=mapView.getPaint();
		Canvas canvas=mapView.getCanvas();
		// A polygon gets an optional fill first: the value from getAlpha is used as the fill
		// color, and -1 means no fill.
		if(layer.getName().equals("polygon"))
		{
			int alpha=lineStyle.getAlpha();
			if(alpha!=-1)
			{
				paint.setColor(alpha);
				paint.setStyle(Style.FILL);
				canvas.drawPath(path, paint);	
			}
		}
		paint.setStyle(Style.STROKE);
		paint.setStrokeCap(lineStyle.getCap());
		paint.setStrokeJoin(lineStyle.getJoin());
		// A nonzero feature color overrides the style color; when both are zero nothing is
		// stroked.
		int color=lineStyle.getColor();
		if(this.color!=0)
		{
			color=this.color;
		}
		if(color!=0)
		{
			if(rule.isEnabled())
			{
				// interpolate the stroke width between the rule's scale limits
				float gradient=(lineStyle.getDashScale()-lineStyle.getWidth())*((sc-rule.getMinScale())/(rule.getMaxScale()-rule.getMinScale()));
				// Example: width 2, dash scale 6, scale limits 1 and 3 and a current scale of 2
				// give a gradient of 4*0.5=2, so the stroke width is 4.
				paint.setStrokeWidth(lineStyle.getWidth()+gradient);
			}
			else
			{
				paint.setStrokeWidth(lineStyle.getWidth());
			}
			if(lineStyle.isAntiAlias())
			{
				// dash intervals are given as a ';'-separated list
				String label=lineStyle.getLabel();
				String[] arr=label.split(";");
				float[] intervals=new float[arr.length];
				for(int i=0;i<arr.length;i++)
				{
					intervals[i]=Float.parseFloat(arr[i]);
				}
				DashPathEffect dashPathEffect=new DashPathEffect(intervals,0);
				paint.setPathEffect(dashPathEffect);
			}
			paint.setColor(color);
			canvas.drawPath(path, paint);
			// Clearing the dash keeps later drawing with the shared paint solid.
			paint.setPathEffect(null);
		}
	}
	private boolean isInView(MapView mapView)
	{
		// Which bound maps to the upper screen edge depends on yInverted, so t and b are swapped
		// when the y axis is inverted.
		if(bounds!=null)
		{
			float l=mapView.toScreenX(bounds.left);
			float t=mapView.toScreenY(bounds.bottom);
			if(mapView.yInverted)
			{
				t=mapView.toScreenY(bounds.top);
			}
			float r=mapView.toScreenX(bounds.right);
			float b=mapView.toScreenY(bounds.top);
			if(mapView.yInverted)
			{
				b=mapView.toScreenY(bounds.bottom);
			}
			// The feature is culled only when its whole box lies beyond one screen edge; partial
			// overlap counts as visible.
			if(r<0||t<0||l>mapView.getWidth()||b>mapView.getHeight())
			{
				inView=false;
				return false;
			}
		}
		inView=true;
		return true;
	}
	private Path buildPath(MapView mapView,MapLayer layer)
	{
		// Returns null for an empty feature, which draw then skips.
		if(points.size()==0)
		{
			return null;
		}
		int size=ringStarts.size();
		Path path=new Path();
		// The last ring, from the final start to the end of points, opens the path, and the
		// earlier rings are appended after it. With an empty ringStarts this call throws.
		int pointStart=ringStarts.get(size-1);
		int pointEnd=points.size();
		path.moveTo(mapView.toScreenX(points.get(pointStart).x), mapView.toScreenY(points.get(pointStart).y));
		for(int j=pointStart;j<pointEnd;j++)
		{
			path.lineTo(mapView.toScreenX(points.get(j).x), mapView.toScreenY(points.get(j).y));
		}
		for(int i=0;i<size-1;i++)
		{
			Path ringPath=new Path();
			pointStart=ringStarts.get(i);
			pointEnd=ringStarts.get(i+1);
			ringPath.moveTo(mapView.toScreenX(points.get(pointStart).x), mapView.toScreenY(points.get(pointStart).y));
			for(int j=pointStart;j<pointEnd;j++)
			{
				ringPath.lineTo(mapView.toScreenX(points.get(j).x), mapView.toScreenY(points.get(j).y));
			}
			path.addPath(ringPath);
		}
		// Even-odd filling leaves areas covered by two rings unfilled, so inner rings become
		// holes.
		if(layer.getName().equals("polygon"))
		{
			path.close();
			path.setFillType(FillType.EVEN_ODD);
		}
		return path;
	}
	@Override
	public void draw(MapView mapView,MapLayer layer)
	{
		if(isInView(mapView))
		{
			float sc=mapView.getMapScale();
			Paint paint=mapView.getPaint();
			paint.setAntiAlias(true);
			
			Path path=buildPath(mapView, layer);
			// When no rule matches the current scale, or the feature has no points, nothing is
			// drawn for this element.
			StyleRule rule=layer.findRule(sc);
			if(rule!=null&&path!=null)
			{
				int styleCount=rule.getStyleCount();
				for(int k=0;k<styleCount;k++)
				{
					drawStyle(mapView,path,rule,rule.getStyle(k),layer);
				}
			}
		}
	}
	public Bounds computeBounds()
	{
		// Needs at least one point. top takes the smallest y and bottom the largest.
		float l=points.get(0).x;
		float t=points.get(0).y;
		float r=points.get(0).x;
		float b=points.get(0).y;
		for(int i=1;i<points.size();i++)
		{
			float x=points.get(i).x;
			float y=points.get(i).y;
			if(x<l)l=x;
			if(x>r)r=x;
			if(y<t)t=y;
			if(y>b)b=y;
		}
		return new Bounds(l,t,r,b);
	}

	private void drawPolygonLabel(MapView mapView, MapLayer layer)
	{
		if(name==null||name.trim().equals(""))return;
		Paint paint=mapView.getPaint();
		Canvas canvas=mapView.getCanvas();
		// The text is centred on the middle of bounds, so bounds must be set.
		PointF p=this.getBounds().getCenter();
		float l=mapView.toScreenX(p.x);
		float t=mapView.toScreenY(p.y);
		paint.setStyle(Style.FILL);
		// The size is fixed at 18. The layer's text style supplies only skew and color, and the
		// text is black when no style is present.
		paint.setTextSize(18);
		paint.setTextAlign(Paint.Align.CENTER);
		TextStyle textStyle=layer.getScaleLimit();
		if(textStyle!=null)
		{
			paint.setTextSkewX(textStyle.getTextSkew());
		}
		int textColor=textStyle!=null?textStyle.getTextColor():Color.BLACK;
		TextRenderer.drawText(name, canvas, paint, l, t, textColor, Color.WHITE);
	}
	private void drawLineLabel(MapView mapView, MapLayer layer)
	{
		if(name==null||name.trim().equals(""))return;
		float sc=mapView.getMapScale();
		Paint paint=mapView.getPaint();
		Canvas canvas=mapView.getCanvas();
		// The style is saved here and restored at the end because the paint is shared.
		Style oldStyle=paint.getStyle();
		paint.setStyle(Style.FILL);
		paint.setTextSize(18);
		paint.setTextAlign(Paint.Align.CENTER);
		TextStyle textStyle=layer.getScaleLimit();
		if(textStyle!=null)
		{
			paint.setTextSkewX(textStyle.getTextSkew());
		}
		int textColor=textStyle!=null?textStyle.getTextColor():Color.BLACK;
		int len=name.length();
		
		// consecutive word characters form one unit, every other character is its own unit
		List<String> list=new ArrayList<String>();
		String word="";
		for(int i=0;i<len;i++)
		{
			char c=name.charAt(i);
			if(CharUtil.isWordChar(c))
			{
				word+=String.valueOf(c);
				if(i==len-1)
				{
					list.add(word);
				}
			}
			else
			{
				if(i>0&&CharUtil.isWordChar(name.charAt(i-1)))
				{
					list.add(word);
				}
				list.add(String.valueOf(c));
				word="";
			}
		}
		int n=list.size();
		
		
		// Total length of the polyline in map units.
		double length=0;
		for(int i=1;i<points.size();i++)
		{
			length+=Math.sqrt((points.get(i).x-points.get(i-1).x)*(points.get(i).x-points.get(i-1).x)+(points.get(i).y-points.get(i-1).y)*(points.get(i).y-points.get(i-1).y));
		}
		Paint.FontMetrics metrics=paint.getFontMetrics();
		float h=metrics.bottom-metrics.top;
		h=h*1.2f;
		// The label is skipped when the name's characters, each given 1.2 times the font height,
		// do not fit the line's screen length. For example, 10 characters at an h of 24 need 240
		// pixels.
		if(len*h>length*sc)
		{
			return;
		}
		
		
		// Slope of the bounds' diagonal in degrees. Boxes no taller than they are wide (up to 45
		// degrees) take the horizontal test below.
		double angle=Math.atan((bounds.bottom-bounds.top)/(bounds.right-bounds.left))*180.0/Math.PI;
		
		
		// keep the text reading direction regardless of the point order
		boolean reverse=false;
		// A horizontal line is reversed when it runs right to left; any other line is reversed
		// when its first point has a smaller y than its last.
		if((angle>=0&&angle<=45)||(angle>135&&angle<=180))
		{
			if(points.get(0).x>points.get(points.size()-1).x)
			{
				reverse=true;
			}
		}
		else
		{
			if(points.get(0).y<points.get(points.size()-1).y)
			{
				reverse=true;
			}
		}
		// units are spread evenly along the line
		double step=length/(n+1);
		// Example: a length of 100 with 4 units gives a step of 20, so the units sit at 20, 40, 60
		// and 80 from the start. d0 carries the distance walked since the last placed unit into
		// the next segment.
		double d0=0;
		int count=0;
		for(int i=0;i<points.size()-1&&count<n;i++)
		{
			double a=Math.sqrt((points.get(i+1).x-points.get(i).x)*(points.get(i+1).x-points.get(i).x)+(points.get(i+1).y-points.get(i).y)*(points.get(i+1).y-points.get(i).y));
			if(d0+a<step)
			{
				d0+=a;
			}
			else if(d0+a>=step)
			{
				double d=step-d0;
				// A long segment can take several units, with d advancing by step along it.
				while(d<=a)
				{
					double ratio=d/a;
					float x=(float)(points.get(i).x+(points.get(i+1).x-points.get(i).x)*ratio);
					float y=(float)(points.get(i).y+(points.get(i+1).y-points.get(i).y)*ratio);
					String text=list.get(count);
					if(reverse)
					{
						// A reversed line takes units from the end of the list so the text still
						// reads in order.
						text=list.get(n-count-1);
					}
					float l=mapView.toScreenX(x);
					// A quarter of the line height moves the baseline down so the text sits
					// roughly centred on the line.
					float t=mapView.toScreenY(y)+h/4;
					float rotation=0;
					// Only multi-character units are turned to the segment's slope; single
					// characters stay upright. The canvas is rotated back afterwards so later
					// drawing is unaffected.
					if(text.length()>1)
					{
						rotation=-(float)(Math.atan((points.get(i+1).y-points.get(i).y)/(points.get(i+1).x-points.get(i).x))*180/Math.PI);
						canvas.rotate(rotation, l, t);
					}
					TextRenderer.drawText(String.valueOf(text), canvas, paint, l, t, textColor, Color.WHITE);
					if(text.length()>1)
					{
						canvas.rotate(-rotation, l, t);
					}
					// Leftover distance from this unit to the segment's end, which the next
					// segment continues from.
					d0=a-d;
					d+=step;
					count++;
					if(count>=n)break;
				}
			}
		}
		paint.setStyle(oldStyle);
	}
	@Override
	public void drawAfter(MapView mapView,MapLayer layer)
	{
		// The label pass runs only if the last culling test in draw passed.
		if(inView)
		{
			if(layer.getName().equals("line"))
			{
				drawLineLabel(mapView, layer);
			}
			else if(layer.getName().equals("polygon"))
			{
				drawPolygonLabel(mapView, layer);
			}
			super.drawAfter(mapView,layer);
		}
	}
	@Override
	public String toString()
	{
		// Lists the name, then each point as "x y", separated by commas.
		StringBuilder builder=new StringBuilder();
		builder.append("name:"+this.name);
		builder.append(" points:");
		final int count=this.points.size();
		for(int i=0;i<count;i++)
		{
			builder.append(this.points.get(i).x+" "+this.points.get(i).y);
			if(i!=count-1)
			{
				builder.append(",");
			}
		}
		return builder.toString();
	}
}
