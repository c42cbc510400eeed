/*
 * Stand-in for Gson's JsonDeserializer under its shrunk name "i"; it is a
 * com.google.gson.JsonDeserializer (gson 2.8.0), which b.a.l hands on to TreeTypeAdapter.
 */
package com.google.gson;

public interface i<T> extends JsonDeserializer<T> {
}
