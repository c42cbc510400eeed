/*
 * Draws vector map data stored as tiled files, with one file pair per scale level. On each render
 * it picks the level for the view scale, converts the screen corners into a map-coordinate view
 * extent and finds the grid cells that extent covers. Each cell is read through a ".index" file of
 * offsets into a memory-mapped ".gis" file and parsed into point labels, ringed elements and
 * titled items, which are then styled and drawn layer by layer in the level's configured order.
 * currentLevel and tiles are set by render and reused by renderLabel and the grid overlay, so
 * render must run first.
 */
package com.raldelio.map.mobile.mapengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.raldelio.map.mobile.mapengine.projection.DisplayUtil;
import com.raldelio.map.mobile.mapengine.style.MapLayer;
import com.raldelio.map.mobile.mapengine.widget.MapView;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class GisTileLayer extends MapFeature {
	private List<Level> levels;
	private Bounds extent;
	
	private Context context; // android context
	private List<Tile> tiles;
	private Level currentLevel; // the current map level
	public boolean showTileGrid = false; // outlines and row/column numbers of the tiles, for debugging
	
	/**
	 * Level i reads the tiles <filePrefixes[i]>.index/.gis, a grid of rowCounts[i] x columnCounts[i]
	 * over the extent, from scales[i] (ascending) up; every level draws the named tile layers with
	 * their styles, in the given order.
	 */
	public GisTileLayer(Context context, Bounds extent, String[] filePrefixes, int[] rowCounts, int[] columnCounts, float[] scales, String[] layerNames, MapLayer[] styles) {
		// The level arrays are read by the same index, so rowCounts, columnCounts and scales need
		// at least as many entries as filePrefixes, and styles as many as layerNames. Each level
		// gets its own LayerRef objects, but they share the same style objects.
		this.context = context;
		this.extent = extent;
		this.levels = new ArrayList<Level>();
		for (int i = 0; i < filePrefixes.length; ++ i) {
			Level level = new Level();
			level.filePrefix = filePrefixes[i];
			level.rowCount = rowCounts[i];
			level.columnCount = columnCounts[i];
			level.scale = scales[i];
			level.layerRefs = new ArrayList<LayerRef>();
			for (int j = 0; j < layerNames.length; ++ j) {
				LayerRef ref = new LayerRef();
				ref.name = layerNames[j];
				ref.style = styles[j];
				level.layerRefs.add(ref);
			}
			this.levels.add(level);
		}
	}
	
	/**
	 * Load a set of tiles covering a view extent.
	 * @param viewExtent the view extent
	 * @param displayedLevel a level
	 * @return a set of tiles will loaded into memory
	 */
	private List<Tile> loadTiles(Level displayedLevel, Bounds viewExtent) {
		// Cell size in map units; an extent 1000 wide with 4 columns gives dc = 250.
		float dc = this.extent.getWidth() / displayedLevel.columnCount; // the x(column) width of a grid
		float dr = this.extent.getHeight() / displayedLevel.rowCount; // the y(row) width of a grid
		
		int xMin = (int)Math.floor((viewExtent.left - this.extent.left) / dc); // around
		// Continuing that example, a view from 300 to 800 with extent left 0 gives xMin 1 and xMax
		// ceil(3.2) = 4. c2 is an exclusive bound clamped to columnCount, so columns 1 to 3 are
		// read.
		int xMax = (int)Math.ceil((viewExtent.right - this.extent.left) / dc); // around
		
		int c1 = xMin < 0 ? 0 : xMin;
		int c2 = xMax > displayedLevel.columnCount ? displayedLevel.columnCount : xMax;
		
		// Rows follow the same rule measured from extent.top, so the view's top must lie on the
		// side of the first row.
		int yMin = (int)Math.floor((viewExtent.top - this.extent.top) / dr); // around
		int yMax = (int)Math.ceil((viewExtent.bottom - this.extent.top) / dr); // around
		
		int r1 = yMin < 0 ? 0 : yMin;
		int r2 = yMax > displayedLevel.rowCount ? displayedLevel.rowCount : yMax;
		
		List<Tile> tiles = new ArrayList<Tile>();
		
		File indexFile = new File(displayedLevel.filePrefix + ".index");
		File gisFile = new File(displayedLevel.filePrefix + ".gis");
		try (RandomAccessFile indexFileWrapper = new RandomAccessFile(indexFile, "r");
				RandomAccessFile gisFileWrapper = new RandomAccessFile(gisFile, "r")) {
			
			FileChannel fc = gisFileWrapper.getChannel();
			
			for (int r = r1; r < r2; ++ r)
				for (int c = c1; c < c2; ++ c) {
					Tile tile = new Tile();
					
					tile.row = r;
					tile.column = c;
					
					// The index holds one 8-byte record per cell in row-major order, an int offset
					// and then an int size into the .gis file; row 2, column 3 with 4 columns
					// seeks to (2 * 4 + 3) * 8 = 88.
					indexFileWrapper.seek((r * displayedLevel.columnCount + c) * 8);
					int offset = indexFileWrapper.readInt();
					int size = indexFileWrapper.readInt();
					
					// The cell's bytes are mapped read-only and parsed in place; RandomAccessFile
					// and the mapped buffer both read numbers big-endian.
					MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, offset, size);
					readTile(mbb, tile);
					
					tiles.add(tile);
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return tiles;
	}
	
	private void readTile(MappedByteBuffer data, Tile tile) throws UnsupportedEncodingException {
		// The record repeats its row and column, replacing the values set in loadTiles, then gives
		// four floats in the order the Bounds constructor takes them.
		tile.row = data.getInt();
		tile.column = data.getInt();
		tile.bounds = new Bounds(data.getFloat(), data.getFloat(), data.getFloat(), data.getFloat());
		
		int layerCount = data.getInt(); // there will be several layers in a tile file
		
		for (int i = 0; i < layerCount; ++ i) {
			// Each layer starts with a short byte length and a UTF-8 name, then a one-byte type
			// that decides how the rest of the layer is read.
			int nameLengthProto = data.getShort();
			byte[] nameBytesProto = new byte[nameLengthProto];
			data.get(nameBytesProto, 0, nameLengthProto);
		    
			int layerTypeProto = data.get(); // the layer type
			
			// Each point holds an int priority, a flag byte, an optional short-length UTF-8 title,
			// float longitude and latitude, then anchor and layout bytes.
			if (layerTypeProto == 1) { // point labels
				MapFeature fe = new LayerGroup();
				fe.name = new String(nameBytesProto, "utf-8"); // the name
				
				int pointCount = data.getInt(); // how many points in the layer
				
				for (int j = 0; j < pointCount; ++ j) {
					PointLabel point = new PointLabel();
					
					point.priority = data.getInt();
					
					if (data.get() != 0) { // the point has title
						int valLength = data.getShort();
						byte[] valBytes = new byte[valLength];
						data.get(valBytes, 0, valLength);
						point.name = new String(valBytes, "utf-8");
					}
					
					point.setLongitude(data.getFloat());
					point.setLatitude(data.getFloat());
					point.setAnchor(data.get());
					point.setLayout(data.get());
					
					((LayerGroup) fe).addChild(point);
				}
				
				tile.elements.add(fe);
				
				continue;
			}
			
			if (layerTypeProto == 2 || layerTypeProto == 3) { // elements made of point rings
				int lineCount = data.getInt(); // the layer has many elements
				
				MapFeature fe = new CompositeLayer();
				fe.name = new String(nameBytesProto, "utf-8"); // the name
				
				for (int j = 0; j < lineCount; ++ j) {
					PolylineFeature p = new PolylineFeature();
					p.priority = data.getInt();
					
					if (data.get() != 0) { // the element has title
						int valLength = data.getShort();
						byte[] valBytes = new byte[valLength];
						data.get(valBytes, 0, valLength);
						p.name = new String(valBytes, "utf-8");
					}
					
					// Points of all rings go into one list, and ringStarts records where each ring
					// begins; rings of 4 and 3 points give ringStarts 0 and 4.
					int ringCount = data.getInt();
					
					int n = 0; // point count in these rings
					
					for (int k = 0; k < ringCount; ++ k) {
						int pointCount = data.getInt();
						
						p.ringStarts.add(n);
						
						for (int m = 0; m < pointCount; ++ m) {
							float x = data.getFloat();
							float y = data.getFloat();
							
							p.addPoint(x, y);
							
							++ n;
						}
					}
					
					p.setBounds(p.computeBounds());
					
					((CompositeLayer) fe).addElement(p);
				}
				
				tile.elements.add(fe);
				
				continue;
			}
			
			if (layerTypeProto == 5) { // titled items at a position
				MapFeature fe = new SymbolFeature();
				fe.name = new String(nameBytesProto, "utf-8"); // the name
				
				int polygonCount = data.getInt(); // how many items in the layer
				
				for (int j = 0; j < polygonCount; ++ j) {
					int priority = data.getInt();
					// An item without a title keeps the empty string rather than null.
					String title = "";
					
					if (data.get() != 0) { // the item has title
						int valLength = data.getShort();
						byte[] valBytes = new byte[valLength];
						data.get(valBytes, 0, valLength);
						title = new String(valBytes, "utf-8");
					}
					
					float x = data.getFloat();
					float y = data.getFloat();
					
					PolygonItem p = new PolygonItem(title, x, y);
					p.priority = priority;
					
					((SymbolFeature) fe).addChild(p);
				}
				
				tile.elements.add(fe);
				
				continue;
			}
		}
	}
	
	/**
	 * Level i covers scales from scales[i] up to scales[i + 1]. Below the first scale level 0 is
	 * used, and at or above the last scale the last level is used. With scales {0, 1000, 5000},
	 * scale 2000 picks level 1 and 9000 picks level 2; a single level serves every scale.
	 */
	private Level levelForScale(float esriScale) {
		Level level;
		int levelCount;
		
		levelCount = levels.size();
		
		if (levelCount == 1) {
			level = levels.get(0); // only one level which supports any scale
			return level;
		}
		
		level = null;
		
		for (int iLevel = 1; iLevel < levelCount; ++ iLevel) {
			if (esriScale >= levels.get(iLevel - 1).scale && esriScale < levels.get(iLevel).scale) {
				level = levels.get(iLevel - 1);
				break;
			}
		}
		
		if (level == null) {
			level = esriScale < levels.get(0).scale ? levels.get(0) : levels.get(levelCount - 1);
		}
		
		return level;
	}
	
	private class Level {
		public String filePrefix;
		public int rowCount;
		public int columnCount;
		public float scale;
		
		public List<LayerRef> layerRefs;
	}
	
	private class LayerRef {
		public String name;
		public MapLayer style;
	}
	
	/**
	 * Holds one grid cell's position, bounds and one feature per layer read from its record;
	 * features are matched to LayerRefs by name.
	 */
	private class Tile {
		public int row;
		public int column;
		public Bounds bounds;
		
		public List<MapFeature> elements = new ArrayList<MapFeature>();
	}
	
	private void drawTileGrid(MapView mapView) {
		Canvas canvas = mapView.getCanvas();
		
		for (Tile tile : tiles) {
			Bounds bounds = tile.bounds;
			
			float x1 = mapView.toScreenX(bounds.left);
			float y1 = mapView.toScreenY(bounds.top);
			float x2 = mapView.toScreenX(bounds.right);
			float y2 = mapView.toScreenY(bounds.bottom);
			
			Paint paint = new Paint();
			
			// 绘制瓦片保护框
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2f);
			paint.setColor(0xffff0000);
			paint.setTextSize(DisplayUtil.toPixels(context, 12f));
			Paint.FontMetrics fm = paint.getFontMetrics();
			float fontHeight = fm.bottom - fm.top;
			
			// The text is placed 20 pixels in from the corner at (x1, y2) and one font height plus
			// 10 pixels down.
			RectF rectF = new RectF(x1, y2, x2, y1);
			canvas.drawRect(rectF, paint);
			
			// 绘制瓦片的行列号
			paint.setStyle(Paint.Style.FILL);
			paint.setFakeBoldText(true);
			canvas.drawText("行列号： " + tile.row + ", " + tile.column, x1 + 20, y2 + 10 + fontHeight, paint);
		}
	}
	
	private Bounds computeViewBounds(MapView mapView) {
		Bounds bounds = new Bounds();
		bounds.left = mapView.toMapX(0);
		
		// With yInverted, the screen's top edge maps to bounds.bottom, so top and bottom keep the
		// order that loadTiles compares against extent.top.
		if (mapView.yInverted) {
			bounds.bottom = mapView.toMapY(0);
		} else {
			bounds.top = mapView.toMapY(0);
		}
		
		bounds.right = mapView.toMapX(mapView.getWidth());
		
		if (mapView.yInverted) {
			bounds.top = mapView.toMapY(mapView.getHeight());
		} else {
			bounds.bottom = mapView.toMapY(mapView.getHeight());
		}
		
		return bounds;
	}
	
	@Override
	public Bounds getBounds() {
		return extent;
	}

	@Override
	public void render(MapView mapView) {
		float scale = mapView.getMapScale();
		currentLevel = levelForScale(scale);
		
		Bounds viewExtent = computeViewBounds(mapView);
		// Tiles are read from disk again on every render and replace the shared list used by
		// renderLabel and drawTileGrid.
		tiles = loadTiles(currentLevel, viewExtent);

		// Layers form the outer loop, so each layer is drawn across all tiles before the next one,
		// and a layer named in no LayerRef is never drawn.
		for (LayerRef layerRef : currentLevel.layerRefs) {
			for (Tile tile : tiles) {
				for (MapFeature fe : tile.elements) {
					if (fe.name.equals(layerRef.name)) {
						// The style is copied from the LayerRef just before drawing, and
						// renderLabel relies on it having been set here.
						fe.style = layerRef.style;
						fe.render(mapView);
						break; // elements in a tile is no duplicated
					}
				}
			}
		}
		
		if (showTileGrid) {
			drawTileGrid(mapView);
		}
	}
	
	@Override
	public void renderLabel(MapView mapView) {
		super.renderLabel(mapView);
		
		float scale = mapView.getMapScale();
		
		for (LayerRef layerRef : currentLevel.layerRefs) {
			for (Tile tile : tiles) {
				for (MapFeature fe : tile.elements) {
					if (fe.name.equals(layerRef.name)) {
						// Features without a style, or hidden at this scale by their own or their
						// style's range, are skipped. Unlike render, every matching feature in a
						// tile is labelled, not only the first.
						if (fe.getStyle() == null || !fe.isVisibleAt(scale) || !fe.getStyle().isVisibleAt(scale)) {
							continue;
						}
						
						fe.renderLabel(mapView);
					}
				}
			}
		}
	}
}
