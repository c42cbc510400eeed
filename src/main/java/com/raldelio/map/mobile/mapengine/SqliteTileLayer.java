/*
 * Draws raster tiles read from an SQLite table named tiles. On each render it picks a zoom level
 * from the view scale and screen density. It turns the visible screen area into a clamped range of
 * tile rows and columns, queries only that range, and places each decoded tile relative to the
 * view origin. The public scales array must be filled before render, and its index is also the
 * zoom_level value matched in the table.
 */
package com.raldelio.map.mobile.mapengine;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.raldelio.map.mobile.mapengine.projection.DisplayUtil;
import com.raldelio.map.mobile.mapengine.widget.MapView;

import java.util.ArrayList;
import java.util.Iterator;

public class SqliteTileLayer extends MapFeature {
	private class Tile
	{
		public Bitmap bitmap;
		public int column;
		public int row;
	}
	
	private SQLiteDatabase db=null;
	private Context context;
	private Bounds bounds;
	private int zoomLevel;
	/**
	 * Map units per tile pixel for each zoom level, tried in array order by findScaleIndex.
	 */
	public double[] scales;
	public SqliteTileLayer(Context context,SQLiteDatabase db,Bounds bounds)
	{
		this.context=context;
		this.db=db;
		this.bounds=bounds;
	}
	private ArrayList<Tile> queryTiles(int startRow,int endRow,int startColumn,int endColumn)
	{
		ArrayList<Tile> result=new ArrayList<Tile>();
		String sql="zoom_level="+this.zoomLevel+" and tile_column>="+startColumn+" and tile_column<="+endColumn+" and tile_row>="+startRow+" and tile_row<="+endRow;
		// The three column names are passed as one string, so the blob, row and column come back
		// at indexes 0, 1 and 2.
		Cursor cursor=db.query("tiles", new String[]{"tile_data,tile_row,tile_column"}, sql, null, null, null, null);
		while(cursor!=null&&cursor.moveToNext())
		{
			Tile tile=new Tile();
			byte[] bytes=cursor.getBlob(0);
			// A blob that does not decode leaves a null bitmap, which render skips.
			tile.bitmap=BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			tile.row=cursor.getInt(1);
			tile.column=cursor.getInt(2);
			result.add(tile);
		}
		cursor.close();
		return result;
	}
	private void setZoomLevel(int zoomLevelP)
	{
		this.zoomLevel=zoomLevelP;
	}
	// first level whose resolution is at most 1/scale, else the last level
	private int findScaleIndex(float scale)
	{
		// Example: scales {4,2,1,0.5} and a scale of 0.6 give a 1/scale of about 1.67, so index 2
		// is chosen.
		int index=scales.length-1;
		for(int i=0;i<scales.length;i++)
		{
			if(scales[i]<=1/scale)
			{
				index=i;
				break;
			}
		}
		return index;
	}
	@Override
	public Bounds getBounds() {
		return bounds;
	}
	@Override
	public void render(MapView mapView)
	{
		float sc=mapView.getMapScale();
		Paint paint=mapView.getPaint();
		Canvas canvas=mapView.getCanvas();
		PointF po=mapView.origin;
		setZoomLevel(findScaleIndex(sc/DisplayUtil.getDensity(context)));
		// Grid size of the whole layer at this level. For example, a width of 1000 at 1 unit per
		// pixel gives ceil(1000/256)=4 columns.
		int columnCount=(int)Math.ceil(bounds.getWidth()/(scales[zoomLevel]*256.0));
		int rowCount=(int)Math.ceil(bounds.getHeight()/(scales[zoomLevel]*256.0));
		Log.v("tileengine","行列数："+columnCount+","+rowCount+",scale:"+sc);
		// Screen pixels per tile pixel, so a tile spans 256*scale screen pixels.
		double scale=scales[zoomLevel]*sc;
		// Columns that lie wholly left of the screen are skipped: an origin x of -300 at scale 1
		// gives floor(300/256)=1.
		int column1=(int)Math.floor((0-po.x)/(256.0*scale));
		column1=column1<0?0:column1;
		int row1=(int)Math.floor((0-po.y)/(256.0*scale));
		row1=row1<0?0:row1;
		int column2=(int)Math.ceil((mapView.getWidth()-po.x)/(256.0*scale));
		// Upper ends are clamped to the last column and row of the grid.
		column2=column2>columnCount-1?columnCount-1:column2;
		int row2=(int)Math.ceil((mapView.getHeight()-po.y)/(256.0*scale));
		row2=row2>rowCount-1?rowCount-1:row2;
		
		ArrayList<Tile> tiles=queryTiles(row1,row2,column1,column2);
		Iterator<Tile> iterator=tiles.iterator();
		while(iterator.hasNext())
		{
			Tile tile=iterator.next();
			if(tile.bitmap!=null)
			{
				double l=po.x+tile.column*256*scale;
				double t=po.y+tile.row*256*scale;
				Rect source=new Rect(0,0,256,256);
				// Flooring the start and ceiling the end widen each tile to whole pixels, so
				// neighbouring tiles overlap instead of leaving gaps.
				RectF dest=new RectF((float)Math.floor(l),(float)Math.floor(t),(float)Math.ceil(l+256.0*scale),(float)Math.ceil(t+256.0*scale));
				canvas.drawBitmap(tile.bitmap, source, dest, paint);
			}
		}
	}
}
