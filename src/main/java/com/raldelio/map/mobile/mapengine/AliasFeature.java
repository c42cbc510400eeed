/*
 * A map feature that draws every element of a CompositeLayer's list with this feature's style,
 * subject to a scale check.
 */
package com.raldelio.map.mobile.mapengine;

import com.raldelio.map.mobile.mapengine.widget.MapView;

import java.util.List;

public class AliasFeature extends MapFeature {
    private List<MapElement> items;

    public AliasFeature(CompositeLayer compositeLayer) {
        this.items = compositeLayer.elements;
    }

    @Override
    public void render(MapView mapView) {
        float mapScale = mapView.getMapScale();
        // skip drawing outside the enabled scale range
        if ((!this.selected || !(mapScale < this.offsetX)) && (!this.editable || !(mapScale > this.offsetY))) {
            for (MapElement element : this.items) {
                element.draw(mapView, this.style);
            }
        }
    }

    @Override
    public Bounds getBounds() {
        return null;
    }
}
