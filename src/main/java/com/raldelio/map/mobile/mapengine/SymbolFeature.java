/*
 * A map feature holding PolygonItem labels added through addChild. On every render it draws each
 * label, in the order added, with this feature's style.
 */
package com.raldelio.map.mobile.mapengine;

import com.raldelio.map.mobile.mapengine.widget.MapView;

import java.util.ArrayList;
import java.util.List;

public class SymbolFeature extends MapFeature {
    /**
     * Starts empty, so render draws nothing until addChild is called.
     */
    private List<PolygonItem> children = new ArrayList<>();
    public boolean loaded = false;
    public String filePrefix = null;
    public int dataOffset;
    public int dataLength;

    public void addChild(PolygonItem polygonItem) {
        this.children.add(polygonItem);
    }

    @Override
    public void render(MapView mapView) {
        for (PolygonItem polygonItem : this.children) {
            polygonItem.draw(mapView, this.style);
        }
    }

    @Override
    public Bounds getBounds() {
        return null;
    }
}
