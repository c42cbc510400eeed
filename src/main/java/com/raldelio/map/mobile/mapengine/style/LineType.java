/*
 * The line pattern kinds a LineStyle can hold: solid, dashed or dotted.
 */
package com.raldelio.map.mobile.mapengine.style;

public enum LineType {
    SOLID,
    DASH,
    DOT;
}
