/*
 * A scale range paired with an ordered list of LineStyles, read by index. minScale and maxScale
 * only count when the matching minSet or maxSet flag is true, and MapLayer.findRule checks those
 * flags before comparing. A new rule is disabled and has an empty style list.
 */
package com.raldelio.map.mobile.mapengine.style;

import java.util.ArrayList;
import java.util.List;

public class StyleRule {

    private boolean minSet = false;
    private boolean maxSet = false;
    private float minScale;
    private float maxScale;
    private List<LineStyle> styles;
    private boolean enabled;

    public int getStyleCount() {
        return this.styles.size();
    }

    public LineStyle getStyle(int pos) {
        return styles.get(pos);
    }

    public boolean isMinSet() {
        return minSet;
    }

    public boolean isMaxSet() {
        return maxSet;
    }

    public float getMinScale() {
        return minScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public StyleRule() {
        this.enabled = false;
        this.styles = new ArrayList<>();
    }
}
