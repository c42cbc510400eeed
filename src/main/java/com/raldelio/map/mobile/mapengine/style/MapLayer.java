/*
 * Holds a layer's name, optional icon and ordered style rules, and answers two scale questions.
 * The first is whether the layer shows at all, decided by the scaleLimit object's enabled flag and
 * its min/max bounds. The second is which rule applies, which is the first rule in list order
 * whose range contains the scale.
 */
package com.raldelio.map.mobile.mapengine.style;

import android.graphics.Bitmap;

import java.util.List;

public class MapLayer {

    private TextStyle scaleLimit;

    private List<StyleRule> rules;

    private String name;

    private Bitmap icon;

    public MapLayer() {
    }

    // Returns the first rule whose optional min/max scale range contains the given scale
    public StyleRule findRule(float scale) {
        // rules must be non-null; an empty list returns null.
        int count = this.rules.size();

        for(int i = 0; i < count; ++i) {
            StyleRule rule = this.rules.get(i);
            // A bound counts only when its flag is set, and both bounds are inclusive. With rules
            // [min 2] then [no bounds], scale 1 skips the first rule and returns the second, while
            // scale 3 returns the first.
            if (!rule.isMinSet() && !rule.isMaxSet()
                    || rule.isMinSet() && !rule.isMaxSet() && scale >= rule.getMinScale()
                    || !rule.isMinSet() && rule.isMaxSet() && scale <= rule.getMaxScale()
                    || rule.isMinSet() && rule.isMaxSet() && scale >= rule.getMinScale() && scale <= rule.getMaxScale()) {
                return rule;
            }
        }

        return null;
    }

    public String getName() {
        return this.name;
    }

    public Bitmap getIcon() {
        return this.icon;
    }

    public boolean isVisibleAt(float scale) {
        // A missing or disabled scaleLimit hides the layer at every scale. Otherwise the bounds
        // are inclusive: with min 0.5 and max 4, scale 0.4 gives false and scale 4 gives true.
        if (this.scaleLimit != null && this.scaleLimit.isEnabled()) {
            if (this.scaleLimit.isMinSet() && scale < this.scaleLimit.getMinScale()) {
                return false;
            } else {
                return !this.scaleLimit.isMaxSet() || !(scale > this.scaleLimit.getMaxScale());
            }
        } else {
            return false;
        }
    }

    public TextStyle getScaleLimit() {
        return this.scaleLimit;
    }
}
