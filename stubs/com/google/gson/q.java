/*
 * Stand-in for Gson's JsonSerializer under its shrunk name "q"; it is a
 * com.google.gson.JsonSerializer (gson 2.8.0), which b.a.l hands on to TreeTypeAdapter.
 */
package com.google.gson;

public interface q<T> extends JsonSerializer<T> {
}
