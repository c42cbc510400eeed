/*
 * Draws a raster map from pre-cut 256-pixel tiles arranged in resolution levels. Each render picks
 * a level from the view scale divided by baseScale and works out which tile columns and rows
 * overlap the view. It then loads each of those tiles from assets or the file system, decrypting
 * ".dat" tiles with DES first, and draws it scaled into its screen rectangle. The public extension
 * and resolutions fields must be set before the first render, and the cache is keyed by layer
 * name, level, column and row.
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

import com.raldelio.map.mobile.mapengine.cache.BitmapCache;
import com.raldelio.map.mobile.mapengine.widget.MapView;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BitmapTileLayer extends MapFeature {
	
	/**
	 * File suffix including its dot, such as ".png"; the value ".dat" switches loadTile to the
	 * decrypting path.
	 */
	public String extension;
	/**
	 * Map units per tile pixel for each level, expected coarsest first, because levelForScale
	 * takes the first entry at or below the wanted resolution.
	 */
	public double resolutions[];
	private Bounds extent;
	
	private Context context; // android context
	private BitmapCache cache; // Bitmap瓦片本地高速缓存
	
	private String basePath;
	private boolean fromAssets; // 是否从assets读取瓦片
	private int level; // 当前层级
	private float baseScale;

	private String layerName; // 地图名称
	private boolean cacheEnabled; // 是否使用本地缓存
	
	public BitmapTileLayer(Context context, Bounds extent, String basePath, boolean fromAssets, float baseScale, String layerName, boolean cacheEnabled, BitmapCache cache) {
		this.context = context;
		this.extent = extent;
		this.basePath = basePath;
		this.fromAssets = fromAssets;
		this.baseScale = baseScale;
		this.layerName = layerName;
		this.cacheEnabled = cacheEnabled;
		this.cache = cache;
	}
	
	/**
	 * 从以下目录读取Bitmap瓦片图像
	 * <level>/<rowHigh>_<colHigh>/<row>_<col>[fromAssets=false]
	 * /assets/<level>/<rowHigh>_<colHigh>/<row>_<col>[fromAssets=true]
	 * 
	 * @param r at row
	 * @param c at column
	 * @return 瓦片位图图像对象
	 */
	private Bitmap loadTile(int c, int r) {
		Bitmap bitmap = null;
		// Tiles sit in folders of 32 by 32, so row 70, column 5 gives the folder "2_0".
		String rc = String.valueOf(r / 32) + "_" + String.valueOf(c / 32);
		// With basePath "tiles/", level 3 and extension ".png" this yields "tiles/3/2_0/70_5.png",
		// so basePath needs its trailing separator.
		String path = basePath + String.valueOf(level) + "/" + rc + "/" + String.valueOf(r) + "_" + String.valueOf(c) + extension;
		
		try {
			// 加载非DAT文件
			
			if (!extension.equals(".dat")) {
				if (fromAssets) {
					try (InputStream in = context.getAssets().open(path)) {
						bitmap = BitmapFactory.decodeStream(in);
					}
				} else {
					bitmap = BitmapFactory.decodeFile(path);
				}
				
				return bitmap;
			}
			
			// 加载DAT文件
			
			InputStream is = null;
			
			if (fromAssets) {
				is = context.getAssets().open(path);
			} else { // from file system
				is = new FileInputStream(path);
			}
			
			byte[] data = new byte[is.available()];
			is.read(data);
			is.close();
			
			// Bytes are decrypted with DES in CBC mode with PKCS5 padding. The key and the IV are
			// both built from the bytes of the same ASCII string, and DES needs eight bytes for
			// each.
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            DESKeySpec keySpec = new DESKeySpec("KEY_HERE".getBytes("ASCII"));
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey perfectKey = secretKeyFactory.generateSecret(keySpec);
			cipher.init(Cipher.DECRYPT_MODE, perfectKey, new IvParameterSpec("KEY_HERE".getBytes("ASCII")));
			byte[] decrypted = cipher.doFinal(data);
			
			bitmap = BitmapFactory.decodeByteArray(decrypted, 0, decrypted.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}
	
	/**
	 * 设置当前显示层级
	 * 
	 * @param level 显示层级
	 */
	private void setLevel(int level) {
		this.level = level;
	}
	
	/**
	 * 按比例计算当前分辨率等级
	 * 
	 * @param esriScale 屏幕当前比例尺
	 * @return 分辨率等级
	 */
	private int levelForScale(float esriScale) {
        // If no entry is at or below the wanted resolution, the last level is used. Example: with
        // resolutions {4, 2, 1, 0.5}, esriScale 0.4 gives scale 2.5 and level 1, while esriScale 4
        // gives 0.25 and level 3.
        int len = resolutions.length;
        int level = len - 1;
        float scale = 1f / esriScale;

        for (int i = 0; i < resolutions.length; i++) {
            if (resolutions[i] <= scale) {
                level = i;
                break;
            }
        }

        return level;
    }
	
	@Override
	public Bounds getBounds() {
		return extent;
	}

	@Override
	public void render(MapView mapView) {
		float mapScale = mapView.getMapScale();
		Paint paint = mapView.getPaint();
		Canvas canvas = mapView.getCanvas();
		
		PointF p = mapView.origin;
		setLevel(levelForScale(mapScale / baseScale));
		
		int TILESIZE = 256; // 像素
		// Partial tiles are rounded up: a width of 10000 at resolution 10 gives 2560 units per
		// tile and ceil(3.9) = 4 columns.
		int columnCount = (int) Math.ceil(this.extent.getWidth() / (this.resolutions[this.level] * TILESIZE)); // 列数
		int rowCount = (int) Math.ceil(this.extent.getHeight() / (this.resolutions[this.level] * TILESIZE)); // 行数
		
		double dMapScale = mapScale * this.resolutions[this.level];
		// p is the screen position of the grid's first tile corner. With p.x = -600 and dMapScale
		// 1, the first visible column is floor(600 / 256) = 2; clamping keeps the index inside the
		// grid.
		int c1 = (int) Math.floor((0 - p.x) / (TILESIZE * dMapScale));
		if (c1 < 0) {
			c1 = 0;
		}
		
    	// This is the last column reaching the right screen edge, rounded up and clamped to
    	// columnCount - 1; the loops below treat c2 and r2 as inclusive.
    	int c2 = (int) Math.ceil((mapView.getWidth() - p.x) / (TILESIZE * dMapScale));
		if (c2 > columnCount - 1) {
			c2 = columnCount - 1;
		}
		
		int r1 = (int) Math.floor((0 - p.y) / (TILESIZE * dMapScale));
		if (r1 < 0) {
			r1 = 0;
		}
		
		int r2 = (int) Math.ceil((mapView.getHeight() - p.y) / (TILESIZE * dMapScale));
		if (r2 > rowCount - 1) {
			r2 = rowCount - 1;
		}
			
    	for (int c = c1; c <= c2; c++) {
    		for (int r = r1; r <= r2; r++){
    			Bitmap bitmap = null;
    			boolean fromLocal = false;
    			
				if (cacheEnabled) {
					String key = layerName + "_" + level + "_" + c + "_" + r;
					if (cache.contains(key)) {
						fromLocal = true;
					}
				}
				
				// 瓦片总是重新加载
				bitmap = loadTile(c, r);
					
				if (bitmap != null) {
					double x = p.x + c * TILESIZE * dMapScale;
					double y = p.y + r * TILESIZE * dMapScale;
					double w = TILESIZE * dMapScale;
					double h = TILESIZE * dMapScale;
					Rect source = new Rect(0, 0, TILESIZE, TILESIZE);
					RectF dest = new RectF((float)x, (float)y, (float)(x + w), (float)(y + h));
					canvas.drawBitmap(bitmap, source, dest, paint);
						
					if (cacheEnabled) {
						String key = layerName + "_" + level + "_" + c + "_" + r;
							
						// Only tiles whose key was absent before loading are added to the cache.
						if (!fromLocal) {
			        		this.cache.put(key, bitmap);
					    }
					}
				}
    		}
    	}
	}
}
