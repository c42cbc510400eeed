/*
 * Stand-in for Gson's TypeAdapterFactory under its shrunk name "u": a(gson, type) = create, an
 * adapter for the type or null when the factory does not handle it.
 */
package com.google.gson;

public interface u {
    <T> t<T> a(e gson, com.google.gson.c.a<T> type);
}
