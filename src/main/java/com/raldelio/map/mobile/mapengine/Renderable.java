/*
 * Empty abstract base class with no fields or methods.
 */
package com.raldelio.map.mobile.mapengine;

public abstract class Renderable {
}
