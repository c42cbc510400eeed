/*
 * Stand-in for JazzyViewPager (com.jfeinstein.jazzyviewpager), a ViewPager with page transition
 * effects. This one keeps only what the app calls: the layout constructor and
 * setObjectForPosition, which records each page object by position (the key its effects use).
 * No transition effect is drawn; paging is the support library's own ViewPager.
 */
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

public class JazzyViewPager extends ViewPager {
    private final Map<Integer, Object> objects = new HashMap<>();

    public JazzyViewPager(Context context, AttributeSet attrs) {
        // The Jazzy attributes in attrs are not read here, unlike in the library.
        super(context, attrs);
    }

    public void setObjectForPosition(Object obj, int position) {
        objects.put(position, obj);
    }
}
