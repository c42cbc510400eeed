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
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.t;
import com.google.gson.u;

import java.io.IOException;

public final class l<T> extends t<T> {
    private final TreeTypeAdapter<T> adapter;

    public l(q<T> serializer, com.google.gson.i<T> deserializer, e gson, a<T> type, u skipPast) {
        adapter = new TreeTypeAdapter<>(serializer, deserializer, gson.gson, type.token, null);
    }

    @Override
    public void a(JsonWriter out, T value) throws IOException {
        adapter.write(out, value);
    }

    @Override
    public T b(JsonReader in) throws IOException {
        return adapter.read(in);
    }
}
