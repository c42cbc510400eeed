/*
 * Decodes an image stream once, in the constructor, and draws it as a layer whose extent is the
 * image's pixel size placed at map coordinates (0,0). Rendering maps the two corners of that
 * extent to the screen, so the whole bitmap is stretched over the resulting rectangle.
 */
package com.raldelio.map.mobile.mapengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.raldelio.map.mobile.mapengine.widget.MapView;

import java.io.IOException;
import java.io.InputStream;

public class ImageLayer extends MapFeature {
	private Bitmap bitmap=null;
	private float width=0;
	private float height=0;
	public ImageLayer(InputStream inputStream)
	{
		// The stream is closed here whether or not decoding succeeds.
		try (inputStream) {
			// decodeStream returns null for undecodable data, which leaves an empty layer.
			bitmap=BitmapFactory.decodeStream(inputStream);
			if(bitmap!=null)
			{
				width=bitmap.getWidth();
				height=bitmap.getHeight();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	public Bounds getBounds() {
		return new Bounds(0,0,width,height);
	}
	@Override
	public void render(MapView mapView)
	{
		if(bitmap==null) return;
		Paint paint=mapView.getPaint();
		Canvas canvas=mapView.getCanvas();
		Rect source=new Rect(0,0,(int)width,(int)height);
		float left=mapView.toScreenX(0);
		float right=mapView.toScreenX(width);
		float top=mapView.toScreenY(0);
		float bottom=mapView.toScreenY(height);
		// The screen corners are truncated to whole pixels for the destination rectangle.
		Rect dest=new Rect((int)left,(int)top,(int)right,(int)bottom);
		canvas.drawBitmap(bitmap, source, dest, paint);
	}
}
