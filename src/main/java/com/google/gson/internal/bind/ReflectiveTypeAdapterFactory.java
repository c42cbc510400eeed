package com.google.gson.b.a;

import com.google.gson.r;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.t;
import com.google.gson.u;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class i implements u {
    private final com.google.gson.b.c a_3;
    private final com.google.gson.d b_3;
    private final com.google.gson.b.d c;
    private final d d;

    public i(com.google.gson.b.c constructorConstructor, com.google.gson.d fieldNamingPolicy, com.google.gson.b.d excluder, d jsonAdapterFactory) {
        this.a_3 = constructorConstructor;
        this.b_3 = fieldNamingPolicy;
        this.c = excluder;
        this.d = jsonAdapterFactory;
    }

    /**
     * Builds the bound field. An annotation adapter writes values directly; otherwise writes go
     * through an m built from the field's declared type.
     */
    private b a(final com.google.gson.e gson, final Field field, String name, final com.google.gson.c.a<?> fieldType, boolean serialize, boolean deserialize) {
        final boolean isPrimitive = com.google.gson.b.i.a(fieldType.a());
        com.google.gson.a.b annotation = field.getAnnotation(com.google.gson.a.b.class);
        t annotatedAdapter = null;
        if (annotation != null) {
            annotatedAdapter = this.d.a(a_3, gson, fieldType, annotation);
        }
        final boolean jsonAdapterPresent = annotatedAdapter != null;
        final t typeAdapter = annotatedAdapter == null ? gson.a(fieldType) : annotatedAdapter;
        return new b(name, serialize, deserialize) {
            @Override
            void a(JsonWriter jsonWriter, Object obj) throws IOException, IllegalAccessException {
                Object fieldValue = field.get(obj);
                (jsonAdapterPresent ? typeAdapter : new m<>(gson, typeAdapter, fieldType.b())).a(jsonWriter, fieldValue);
            }

            @Override
            void a(JsonReader jsonReader, Object obj) throws IOException, IllegalAccessException {
                Object fieldValue = typeAdapter.b(jsonReader);
                // a null read never overwrites a primitive field
                if (fieldValue != null || !isPrimitive) {
                    field.set(obj, fieldValue);
                }
            }

            @Override
            public boolean a(Object obj) throws IllegalAccessException {
                // Only fields whose bound entry returns true here are written.
                return i && field.get(obj) != obj;
            }
        };
    }

    /**
     * The first name is used for writing, and alternates are accepted only when reading. Without
     * the annotation, the name comes from the naming policy.
     */
    private List<String> a(Field field) {
        com.google.gson.a.c annotation = field.getAnnotation(com.google.gson.a.c.class);
        if (annotation == null) {
            return Collections.singletonList(this.b_3.a(field));
        }
        String serializedName = annotation.a();
        String[] alternates = annotation.b();
        if (alternates.length == 0) {
            return Collections.singletonList(serializedName);
        }
        List<String> names = new ArrayList<>(alternates.length + 1);
        names.add(serializedName);
        for (String alternate : alternates) {
            names.add(alternate);
        }
        return names;
    }

    /**
     * Walks from raw up the superclass chain, stopping before Object, so Object's fields are never
     * bound. Subclass fields are added first, and the LinkedHashMap keeps that order for writing.
     * Interfaces get an empty map.
     */
    private Map<String, b> a(com.google.gson.e gson, com.google.gson.c.a<?> type, Class<?> raw) {
        Map<String, b> result = new LinkedHashMap<>();
        if (raw.isInterface()) {
            return result;
        }
        Type declaredType = type.b();
        while (raw != Object.class) {
            for (Field field : raw.getDeclaredFields()) {
                boolean serialize = a(field, true);
                boolean deserialize = a(field, false);
                if (serialize || deserialize) {
                    // Makes the get and set calls on this field succeed later, which is why
                    // IllegalAccessException is treated as an AssertionError below.
                    field.setAccessible(true);
                    Type fieldType = com.google.gson.b.b.a(type.b(), raw, field.getGenericType());
                    List<String> fieldNames = a(field);
                    b previous = null;
                    int index = 0;
                    while (index < fieldNames.size()) {
                        String name = fieldNames.get(index);
                        // alternate names are only used when reading
                        if (index != 0) {
                            serialize = false;
                        }
                        // Once any put replaces an entry, previous stays non-null, and a throw
                        // follows. This covers clashes with superclass fields and an alternate
                        // equal to the serialized name.
                        b replaced = result.put(name, a(gson, field, name, com.google.gson.c.a.a(fieldType), serialize, deserialize));
                        if (previous != null) {
                            replaced = previous;
                        }
                        index++;
                        previous = replaced;
                    }
                    if (previous != null) {
                        // The message carries the name of the field that was replaced.
                        throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + previous.h);
                    }
                }
            }
            type = com.google.gson.c.a.a(com.google.gson.b.b.a(type.b(), raw, raw.getGenericSuperclass()));
            raw = type.a();
        }
        return result;
    }

    /**
     * A field is left out when the excluder rejects either its type or the field itself for this
     * direction.
     */
    static boolean a(Field field, boolean serialize, com.google.gson.b.d excluder) {
        return (excluder.a(field.getType(), serialize) || excluder.a(field, serialize)) ? false : true;
    }

    @Override
    public <T> t<T> a(com.google.gson.e gson, com.google.gson.c.a<T> type) {
        Class<? super T> raw = type.a();
        // Primitive classes are not assignable to Object, so they return null and other factories
        // handle them.
        if (!Object.class.isAssignableFrom(raw)) {
            return null;
        }
        return new a<>(this.a_3.a(type), a(gson, type, raw));
    }

    public boolean a(Field field, boolean serialize) {
        return a(field, serialize, this.c);
    }

    public static final class a<T> extends t<T> {
        private final com.google.gson.b.h<T> a;
        private final Map<String, b> b;

        a(com.google.gson.b.h<T> objectConstructor, Map<String, b> boundFields) {
            a = objectConstructor;
            b = boundFields;
        }

        @Override
        public void a(JsonWriter writer, T value) throws IOException {
            // A null value is written as JSON null.
            if (value == null) {
                writer.nullValue();
            } else {
                writer.beginObject();
                try {
                    for (b boundField : b.values()) {
                        if (boundField.a(value)) {
                            writer.name(boundField.h);
                            boundField.a(writer, value);
                        }
                    }
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
                writer.endObject();
            }
        }

        @Override
        public T b(JsonReader reader) throws IOException {
            Object instance;
            // JSON null returns null without constructing an instance.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                instance = null;
            } else {
                instance = a.a();
                try {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        b boundField = b.get(name);
                        // Unknown names, and fields not bound for reading, are skipped together
                        // with their values.
                        if (boundField != null && boundField.j) {
                            boundField.a(reader, instance);
                            continue;
                        }
                        reader.skipValue();
                    }
                } catch (IllegalStateException e) {
                    // Malformed structure is rethrown as r.
                    throw new r(e);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
                reader.endObject();
            }
            return (T) instance;
        }
    }

    /**
     * A field bound under one JSON name. h is the name, i the write flag and j the read flag.
     */
    abstract static class b {
        final String h;
        final boolean i;
        final boolean j;

        protected b(String name, boolean serialized, boolean deserialized) {
            h = name;
            i = serialized;
            this.j = deserialized;
        }

        abstract void a(JsonReader reader, Object value) throws IOException, IllegalAccessException;

        abstract void a(JsonWriter writer, Object value) throws IOException, IllegalAccessException;

        abstract boolean a(Object value) throws IllegalAccessException;
    }
}
