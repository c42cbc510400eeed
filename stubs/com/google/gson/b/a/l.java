/*
 * Stand-in for Gson's TreeTypeAdapter under its shrunk name "b.a.l"; it hands on to
 * com.google.gson.internal.bind.TreeTypeAdapter (gson 2.8.0). Without a serializer (or
 * deserializer) it falls back to the served Gson's own adapter for the type; skipPast, a shrunk
 * factory, is never among the served Gson's factories, so that fallback skips none of them.
 */
package com.google.gson.b.a;

import com.google.gson.c.a;
import com.google.gson.e;
import com.google.gson.internal.bind.TreeTypeAdapter;
import com.google.gson.q;
import com.google.gson.t;
import com.google.gson.u;

public final class l<T> extends t.s<T> {

    public l(q<T> serializer, com.google.gson.i<T> deserializer, e gson, a<T> type, u skipPast) {
        super(new TreeTypeAdapter<>(serializer, deserializer, gson.gson, type.token, null));
    }
}
