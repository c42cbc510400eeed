/*
 * Draws a string with an optional outline in one call. It leaves the paint in fill style with the
 * text color set.
 */
package com.raldelio.map.mobile.mapengine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;

public class TextRenderer {

	public TextRenderer() {
		
	}
	public static void drawText(String text,Canvas canvas,Paint paint,float l,float t,int textColor,int outLineColor)
	{
		paint.setStyle(Style.FILL);
		// the outline is drawn by offsetting the text 2px in four directions
		if(outLineColor!=0){
		paint.setColor(outLineColor);
		canvas.drawText(text, l+2, t, paint);
		canvas.drawText(text, l, t-2, paint);
		canvas.drawText(text, l, t+2, paint);
		canvas.drawText(text, l-2, t, paint);}
		paint.setColor(textColor);
		canvas.drawText(text, l, t, paint);
	}

}
