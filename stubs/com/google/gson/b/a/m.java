/*
 * Stand-in for Gson's TypeAdapterRuntimeTypeWrapper under its shrunk name "b.a.m" (package-private
 * in gson 2.8.0, so its rule is written out here): a value whose runtime class is more specific
 * than the declared type is written with the runtime type's adapter, unless that one is the
 * reflective adapter and the declared adapter is not.
 */
package com.google.gson.b.a;

import com.google.gson.e;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.t;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public final class m<T> extends t<T> {
    private final e gson;
    private final t<T> adapter;
    private final Type type;

    public m(e gson, t<T> adapter, Type type) {
        this.gson = gson;
        this.adapter = adapter;
        this.type = type;
    }

    @Override
    public T b(JsonReader in) throws IOException {
        return adapter.b(in);
    }

    @Override
    public void a(JsonWriter out, T value) throws IOException {
        t chosen = adapter;
        if (value != null && (type == Object.class || type instanceof TypeVariable || type instanceof Class)
                && value.getClass() != type) {
            t runtimeAdapter = gson.a(com.google.gson.c.a.a(value.getClass()));
            chosen = reflective(runtimeAdapter) && !reflective(adapter) ? adapter : runtimeAdapter;
        }
        chosen.a(out, value);
    }

    private static boolean reflective(t<?> adapter) {
        return adapter instanceof i.a
                || adapter instanceof s && ((s<?>) adapter).adapter instanceof ReflectiveTypeAdapterFactory.Adapter;
    }
}
