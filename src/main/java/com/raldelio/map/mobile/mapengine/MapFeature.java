/*
 * Abstract base for drawable map items: subclasses supply their bounds and drawing, and visibility
 * combines the visible flag with the style having a rule for the scale.
 */
package com.raldelio.map.mobile.mapengine;

import com.raldelio.map.mobile.mapengine.style.MapLayer;
import com.raldelio.map.mobile.mapengine.widget.MapView;

public abstract class MapFeature {
    public String name;
    public byte type;
    public boolean visible = true;
    public MapLayer style;
    public float offsetX;
    public float offsetY;
    public boolean selected = false;
    public boolean editable = false;

    public abstract Bounds getBounds();

    public abstract void render(MapView map);

    /**
     * With no style the feature counts as visible at every scale.
     */
    public boolean isVisibleAt(float scale) {
        return this.visible && (this.style == null || this.style.findRule(scale) != null);
    }

    public MapLayer getStyle() {
        return this.style;
    }

    public void renderLabel(MapView map) {
    }
}
