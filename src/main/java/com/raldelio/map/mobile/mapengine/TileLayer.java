/*
 * Draws raster tiles fetched over HTTP, one request per visible tile, with an optional bitmap
 * cache. Render chooses a zoom level from the view scale and screen density and derives the
 * clamped range of visible columns and rows. It then downloads each tile synchronously and draws
 * it at its grid position relative to the view origin. scales and suffix are public and must be
 * set before render. The chosen level is stored in zoomLevel, which downloadTile reads to build
 * the URL.
 */
package com.raldelio.map.mobile.mapengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.raldelio.map.mobile.mapengine.cache.BitmapCache;
import com.raldelio.map.mobile.mapengine.projection.DisplayUtil;
import com.raldelio.map.mobile.mapengine.widget.MapView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TileLayer extends MapFeature {
	private BitmapCache cache=null;
	private Context context;
	private Bounds bounds;
	private int zoomLevel;
	private boolean useCache;
	private String baseUrl;
	private String cacheKey;
	public double[] scales;
	public String suffix;
	public TileLayer(Context context,Bounds bounds,String baseUrl,boolean useCache,BitmapCache cache,String cacheKey)
	{
		this.context=context;
		this.bounds=bounds;
		this.baseUrl=baseUrl;
		this.useCache=useCache;
		this.cache=cache;
		this.cacheKey=cacheKey;
	}
	private Bitmap downloadTile(int col,int row)
	{
		Bitmap bitmap=null;
		// tiles are grouped in sub-directories of 32x32
		String subDirStr=String.valueOf(row/32)+"_"+String.valueOf(col/32);
		String urlStr=baseUrl+String.valueOf(zoomLevel)+"/"+subDirStr+"/"+String.valueOf(row)+"_"+String.valueOf(col)+suffix;
		try {
			URL url=new URL(urlStr);
			HttpURLConnection urlConnection=(HttpURLConnection)url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000);
			urlConnection.connect();
			try(InputStream inputStream=urlConnection.getInputStream())
			{
				bitmap=BitmapFactory.decodeStream(inputStream);
			}
			finally
			{
				urlConnection.disconnect();
			}
		} catch (Exception e) {
			Log.v("tileengine",urlStr);
			e.printStackTrace();
		}
		return bitmap;
	}
	private void setZoomLevel(int zoomLevelP)
	{
		zoomLevel=zoomLevelP;
	}
	// first level whose resolution is at most 1/scale, else the last level
	private int findScaleIndex(float scale)
	{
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
		// Grid extent at this level, used to clamp the last visible column and row.
		int columnCount=(int)Math.ceil(bounds.getWidth()/(scales[zoomLevel]*256.0));
		int rowCount=(int)Math.ceil(bounds.getHeight()/(scales[zoomLevel]*256.0));
		double scale=scales[zoomLevel]*sc;
		int column1=(int)Math.floor((0-po.x)/(256.0*scale));
		column1=column1<0?0:column1;
		// The visible range starts at the tile holding the screen's top-left corner, clamped at
		// zero.
		int row1=(int)Math.floor((0-po.y)/(256.0*scale));
		row1=row1<0?0:row1;
		int column2=(int)Math.ceil((mapView.getWidth()-po.x)/(256.0*scale));
		column2=column2>columnCount-1?columnCount-1:column2;
		int row2=(int)Math.ceil((mapView.getHeight()-po.y)/(256.0*scale));
		row2=row2>rowCount-1?rowCount-1:row2;
		for(int col=column1;col<=column2;col++)
		{
			for(int row=row1;row<=row2;row++)
			{
				Bitmap bitmap=null;
				boolean hasCache=false;
				if(useCache)
				{
					// The key joins cacheKey, zoom level, column and row with underscores, so the
					// same tile at another level gets a distinct key.
					String key=cacheKey+"_"+zoomLevel+"_"+col+"_"+row;
					if(cache.contains(key))
					{
						hasCache=true;
					}
				}
				if(bitmap==null)
				{
					bitmap=downloadTile(col,row);
				}
				if(bitmap!=null)
				{
					double l=po.x+col*256*scale;
					double t=po.y+row*256*scale;
					Rect source=new Rect(0,0,256,256);
					// Unlike the SQLite layer, the destination here keeps fractional edges.
					RectF dest=new RectF((float)l,(float)t,(float)(l+256.0*scale),(float)(t+256.0*scale));
					canvas.drawBitmap(bitmap, source, dest, paint);
					if(useCache)
					{
						String key=cacheKey+"_"+zoomLevel+"_"+col+"_"+row;
						// Only keys that were absent from the cache before this tile was drawn are
						// stored.
						if(hasCache==false)
						{
							cache.put(key, bitmap);
						}
					}
				}
			}
		}
	}
}
