/*
 * Stand-in for Gson's TypeAdapter under its shrunk name "t"; it is a com.google.gson.TypeAdapter
 * (gson 2.8.0): a(JsonWriter, T) = write, b(JsonReader) = read, a() = nullSafe.
 */
package com.google.gson;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class t<T> extends TypeAdapter<T> {

    public abstract void a(JsonWriter out, T value) throws IOException;

    public abstract T b(JsonReader in) throws IOException;

    public final t<T> a() {
        return of(nullSafe());
    }

    @Override
    public final void write(JsonWriter out, T value) throws IOException {
        a(out, value);
    }

    @Override
    public final T read(JsonReader in) throws IOException {
        return b(in);
    }

    /** A served adapter seen as a t (one already a t is returned as it is). */
    public static <T> t<T> of(TypeAdapter<T> adapter) {
        return adapter instanceof t ? (t<T>) adapter : new s<>(adapter);
    }

    public static class s<T> extends t<T> {
        public final TypeAdapter<T> adapter;

        protected s(TypeAdapter<T> adapter) {
            this.adapter = adapter;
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
}
