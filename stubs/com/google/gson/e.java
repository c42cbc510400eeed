/*
 * Stand-in for Gson's Gson class under its shrunk name "e"; it hands on to a
 * com.google.gson.Gson (gson 2.8.0). a(TypeToken) = getAdapter.
 */
package com.google.gson;

public final class e {
    public final Gson gson;

    public e() {
        gson = new Gson();
    }

    public <T> t<T> a(com.google.gson.c.a<T> type) {
        return t.of(gson.getAdapter(type.token));
    }
}
