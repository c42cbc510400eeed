/*
 * Holds a layer's features and scale-dependent levels and draws them on a MapView in two modes.
 * With paused and ready both set, draw picks the level whose priority range holds the scale and
 * rebuilds the feature list for it. It then renders all geometry, then all labels, then the bounds
 * outline. Otherwise it keeps the current list, loads each visible feature's data on first
 * display, renders it and leaves labels to drawFeatures. Loaded flags on features and tile entries
 * let later draws skip a repeat read.
 */
package com.raldelio.map.mobile.mapengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.raldelio.map.mobile.mapengine.io.GisReader;
import com.raldelio.map.mobile.mapengine.model.Attribute;
import com.raldelio.map.mobile.mapengine.model.Element;
import com.raldelio.map.mobile.mapengine.model.Feature;
import com.raldelio.map.mobile.mapengine.model.Grid;
import com.raldelio.map.mobile.mapengine.model.Group;
import com.raldelio.map.mobile.mapengine.model.Section;
import com.raldelio.map.mobile.mapengine.widget.MapView;

import java.util.ArrayList;
import java.util.List;

public class MapLayer {
    private String name = null;
    public String title = null;
    /**
     * drawLevel reads each priority as a scale threshold: a level covers scales from its priority
     * up to the next level's, so the search needs ascending priority order.
     */
    public List<Element> levels = new ArrayList<Element>();
    public boolean paused = false;
    public boolean ready = false;
    public List<LabelInfo> rules = new ArrayList<LabelInfo>();
    /**
     * Layer extent in map coordinates. queryTiles splits it into the section grid and drawBounds
     * outlines it, so it must be set before the level path runs.
     */
    public Bounds bounds = null;
    private boolean boundsVisible = false;
    private Element currentLevel;

    /**
     * Features in draw order; the level path rebuilds this list on each draw, and later entries
     * are painted over earlier ones.
     */
    public List<MapFeature> features = new ArrayList<MapFeature>();
    private List<Grid> lastTiles;

    public void addFeature(MapFeature feature) {
        this.features.add(feature);
    }

    /**
     * Returns the first entry with an equal name, or null. equals is called on each entry's name,
     * so none may be null.
     */
    private Feature findEntryByName(List<Feature> entries, String name) {
        for (Feature entry : entries) {
            if (entry.name.equals(name)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Converts the screen corners (0, 0) and (width, height) to map coordinates through the map's
     * own transform; offset and scale are not read.
     */
    private Bounds createBounds(MapView map, PointF offset, float scale, int width, int height) {
        Bounds result = new Bounds();
        result.left = map.toMapX(0.0F);
        result.top = map.toMapY(0.0F);
        result.right = map.toMapX((float) width);
        result.bottom = map.toMapY((float) height);
        return result;
    }

    public void setBounds(Bounds bounds) {
        this.bounds = bounds;
    }

    /**
     * Loads the grid cells that the source area overlaps. The layer bounds are cut into columns by
     * rows equal cells, and floor of the start with ceil of the end gives a half-open range.
     * Example: left 0, width 100 and 10 columns give cells 10 wide, so a source from 25 to 47
     * gives columns 2, 3 and 4. Null cells are left out.
     */
    private List<Grid> queryTiles(Element item, Bounds source) {
        List<Attribute> attrs = GisReader.loadIndex(item.name);
        Section section = (Section) item;
        int rows = section.rows;
        int columns = section.columns;
        float xs = this.bounds.getWidth() / (float) columns;
        float ys = this.bounds.getHeight() / (float) rows;
        int startX = (int) Math.floor((double) ((source.left - this.bounds.left) / xs));
        int endX = (int) Math.ceil((double) ((source.right - this.bounds.left) / xs));
        int startY = (int) Math.floor((double) ((source.top - this.bounds.top) / ys));
        int endY = (int) Math.ceil((double) ((source.bottom - this.bounds.top) / ys));
        List<Grid> result = new ArrayList<Grid>();

        for (int row = startY; row < endY; ++row) {
            for (int col = startX; col < endX; ++col) {
                // tile numbers are 1-based, row by row
                int index = row * columns + col + 1;
                // Example: row 1, column 2 in a 10-column grid gives index 1 * 10 + 2 + 1 = 13.
                Grid cell = GisReader.loadGrid(index, item.name, attrs);
                if (cell != null) {
                    result.add(cell);
                }
            }
        }

        return result;
    }

    /**
     * Rebuilds the list for a kind-0 level. Each label whose style has a rule for the scale
     * becomes a CompositeLayer read from the level file at its Group entry's offset and length;
     * kind 4 instead wraps a feature built earlier. No loaded flag is kept, so data is read on
     * every call.
     */
    private void loadFeatures(Element item, Canvas canvas, Paint paint, PointF offset, float scale, int width, int height) {
        long start = System.currentTimeMillis();
        this.features.clear();

        for (LabelInfo label : item.items) {
            if (label.style.findRule(scale) != null) {
                MapFeature layer = null;
                if (label.kind != 4) {
                    layer = new CompositeLayer();
                    layer.name = label.text;
                    layer.style = label.style;
                    // The level must be a Group holding an entry named by this label's text;
                    // otherwise the next line dereferences a null entry.
                    Feature feature = this.findEntryByName(((Group) item).features, label.text);
                    GisReader.loadPolygons(item.name, feature.dataOffset, feature.dataLength, layer);
                } else {
                    // The list was just cleared, so only features added earlier in this pass can
                    // be found. A kind-4 label must therefore follow the label it names, and that
                    // target must be a CompositeLayer.
                    MapFeature target = this.findFeatureByName(this.features, label.tag);
                    if (target != null) {
                        layer = new AliasFeature((CompositeLayer) target);
                        layer.name = label.text;
                        layer.style = label.style;
                    }
                }

                if (layer != null) {
                    this.addFeature(layer);
                }
            }
        }

        long end = System.currentTimeMillis();
        Log.v("MapEngine", "加载时间：" + (end - start));
    }

    public boolean isBoundsVisible() {
        return this.boundsVisible;
    }

    /**
     * A fresh Paint is built for the outline, so the caller's paint keeps its settings; nothing is
     * drawn while bounds is null.
     */
    private void drawBounds(MapView map, Canvas canvas, PointF offset, float scale) {
        if (this.bounds != null) {
            float left = map.toScreenX(this.bounds.left);
            float top = map.toScreenY(this.bounds.top);
            float right = map.toScreenX(this.bounds.right);
            float bottom = map.toScreenY(this.bounds.bottom);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0F);
            paint.setColor(Color.GRAY);
            canvas.drawRect(new RectF(left, bottom, right, top), paint);
        }

    }

    public Bounds getBounds() {
        return this.bounds;
    }

    /**
     * Rebuilds the list for a tiled level. It fetches the tiles under the mirrored view and builds
     * one feature per label whose style has a rule for the scale, gathering that label's elements
     * from every tile.
     */
    private void buildLevel(MapView map, Element level, Canvas canvas, Paint paint, PointF offset, float scale, int width, int height, Context context) {
        int count = 0;

        // drop every feature except those of type 9, which stay at the end of the list
        int i;
        MapFeature feature;
        // Walks backward so a removal does not shift items still to be visited.
        for (i = this.features.size() - 1; i >= 0; --i) {
            feature = this.features.get(i);
            if (feature.type != 9) {
                this.features.remove(feature);
            } else {
                ++count;
            }
        }

        // mirror the visible area vertically inside the layer bounds
        Bounds source = this.createBounds(map, offset, scale, width, height);
        float h = source.getHeight();
        // Uses the height read before bottom changes. Example: bounds top 0 and bottom 100, with a
        // view top of 20 and height 30, give bottom 100 - 20 = 80 and top 80 - 30 = 50.
        source.bottom = this.bounds.bottom - (source.top - this.bounds.top);
        source.top = source.bottom - h;
        List<Grid> tiles = this.queryTiles(level, source);

        for (LabelInfo label : level.items) {
            if (label.style.findRule(scale) == null) {
                continue;
            }

            feature = null;
            // Label kind picks the feature: 1 gives a LayerGroup of PointLabel children, 2 and 3 a
            // CompositeLayer, 4 an alias of an existing feature, and 5 a SymbolFeature of
            // PolygonItem children. Any other kind adds nothing.
            if (label.kind == 1) {
                feature = new LayerGroup();

                for (Grid tile : tiles) {
                    Feature item = tile.findFeature(label.text);
                    // A tile's data is loaded once per Feature entry, and the loaded flag marks
                    // it loaded across redraws. findFeature must not return null for any label
                    // text.
                    if (!item.loaded) {
                        GisReader.loadLayer(level.name, item, feature, context);
                        item.loaded = true;
                    }

                    // Every element of a kind-1 entry must be a PointLabel for this cast. On later
                    // draws only the cached points are copied into the new group.
                    for (MapElement child : item.points) {
                        ((LayerGroup) feature).addChild((PointLabel) child);
                    }
                }
            } else if (label.kind != 2 && label.kind != 3) {
                if (label.kind == 4) {
                    MapFeature target = this.findFeatureByName(this.features, label.tag);
                    if (target != null) {
                        feature = new AliasFeature((CompositeLayer) target);
                    }
                } else if (label.kind == 5) {
                    feature = new SymbolFeature();

                    for (Grid tile : tiles) {
                        Feature item = tile.findFeature(label.text);
                        if (!item.loaded) {
                            GisReader.loadLayer(level.name, item, feature, context);
                            item.loaded = true;
                        }

                        // Every element of a kind-5 entry must be a PolygonItem.
                        for (MapElement child : item.points) {
                            ((SymbolFeature) feature).addChild((PolygonItem) child);
                        }
                    }
                }
            } else {
                feature = new CompositeLayer();

                for (Grid tile : tiles) {
                    Feature item = tile.findFeature(label.text);
                    if (!item.loaded) {
                        GisReader.loadLayer(level.name, item, feature, context);
                        item.loaded = true;
                    }

                    for (MapElement child : item.points) {
                        ((CompositeLayer) feature).addElement(child);
                    }
                }
            }

            if (feature != null) {
                feature.name = label.text;
                feature.style = label.style;
                // Inserts ahead of the kept type-9 features. Example: kept [A, C] give count 2, so
                // X goes to index 0, giving [X, A, C], and the next feature Y goes to index 1,
                // giving [X, Y, A, C].
                this.features.add(this.features.size() - count, feature);
            }
        }

        this.lastTiles = tiles;
    }

    /**
     * Returns the first feature with an equal name, or null; each feature in the list needs a
     * non-null name.
     */
    private MapFeature findFeatureByName(List<MapFeature> features, String name) {
        for (MapFeature feature : features) {
            if (feature.name.equals(name)) {
                return feature;
            }
        }

        return null;
    }

    /**
     * Picks the level, rebuilds the features and draws them. Example: priorities 0, 5000 and 20000
     * with scale 7000 select the second level. A scale of 30000, or one below the first priority,
     * matches no range and falls back to the last level.
     */
    private void drawLevel(MapView map, Canvas canvas, Paint paint, PointF offset, float scale, int width, int height, Context context) {
        Element level = null;
        int size = this.levels.size();

        int time;
        if (size == 1) {
            level = this.levels.get(0);
        } else {
            for (time = 1; time < size; ++time) {
                if (scale >= this.levels.get(time - 1).priority && scale < this.levels.get(time).priority) {
                    level = this.levels.get(time - 1);
                    break;
                }

                level = null;
            }

            if (level == null) {
                level = this.levels.get(size - 1);
            }
        }

        long start = System.currentTimeMillis();
        // For any other level kind the list stays as the previous draw left it.
        if (level.kind == 0) {
            this.loadFeatures(level, canvas, paint, offset, scale, width, height);
        } else if (level.kind == 1) {
            this.buildLevel(map, level, canvas, paint, offset, scale, width, height, context);
        }

        long end = System.currentTimeMillis();
        Log.v("MapEngine", "加载时间：" + (end - start));
        this.currentLevel = level;
        start = System.currentTimeMillis();
        time = this.features.size();

        MapFeature feature;
        int i;
        // All geometry is drawn before any label, so labels sit above every shape.
        for (i = 0; i < time; ++i) {
            feature = this.features.get(i);
            if (feature.isVisibleAt(scale)) {
                feature.render(map);
            }
        }

        end = System.currentTimeMillis();
        Log.v("MapEngine", "显示图形时间：" + (end - start));
        start = System.currentTimeMillis();

        for (i = 0; i < time; ++i) {
            feature = this.features.get(i);
            // The style is dereferenced here, so every feature reaching this pass needs one.
            if (feature.isVisibleAt(scale) && feature.getStyle().isVisibleAt(scale)) {
                feature.renderLabel(map);
            }
        }

        end = System.currentTimeMillis();
        Log.v("MapEngine", "显示注记时间：" + (end - start));
        // The outline is drawn on every level draw, whatever isBoundsVisible returns.
        this.drawBounds(map, canvas, offset, scale);
    }

    /**
     * Label pass only: draws labels of features whose style shows at the scale, and always for
     * GisTileLayer features. Only map and scale are read.
     */
    public void drawFeatures(MapView map, Canvas canvas, Paint paint, PointF offset, float scale, int width, int height, Bounds source, List<MapFeature> features) {
        for (int i = 0; i < features.size(); ++i) {
            MapFeature feature = features.get(i);
            if (feature.getStyle() != null && feature.isVisibleAt(scale) && feature.getStyle().isVisibleAt(scale)) {
                feature.renderLabel(map);
            } else if (feature instanceof GisTileLayer) {
                feature.renderLabel(map);
            }
        }

    }

    /**
     * Takes the level path only when both paused and ready are set; with paused set and ready
     * clear, nothing is drawn.
     */
    public void draw(MapView map, Canvas canvas, Paint paint, PointF offset, float scale, int width, int height, Context context) {
        Log.v("MapEngine", "当前比例尺：" + scale);
        if (this.paused) {
            if (this.ready) {
                this.drawLevel(map, canvas, paint, offset, scale, width, height, context);
            }
        } else {
            Bounds source = this.getBounds();

            int size = this.features.size();
            for (int i = 0; i < size; ++i) {
                MapFeature target = this.features.get(i);
                if (target.isVisibleAt(scale)) {
                    // load the feature data lazily on first display
                    if (target instanceof CompositeLayer) {
                        CompositeLayer item = (CompositeLayer) target;
                        if (!item.loaded) {
                            // A failed load is printed and leaves loaded false, so the next draw
                            // tries again; the feature is still rendered below.
                            try {
                                GisReader.loadPolygons(item.filePrefix, item.dataOffset, item.dataLength, item);
                                item.loaded = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (target instanceof LayerGroup) {
                        LayerGroup item = (LayerGroup) target;
                        if (!item.loaded) {
                            try {
                                GisReader.loadPoints(item);
                                item.loaded = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (target instanceof SymbolFeature) {
                        SymbolFeature item = (SymbolFeature) target;
                        if (!item.loaded) {
                            try {
                                GisReader.loadLabels(item);
                                item.loaded = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    target.render(map);
                }
            }

            this.drawFeatures(map, canvas, paint, offset, scale, width, height, source, this.features);
            if (this.isBoundsVisible()) {
                this.drawBounds(map, canvas, offset, scale);
            }
        }

    }
}
