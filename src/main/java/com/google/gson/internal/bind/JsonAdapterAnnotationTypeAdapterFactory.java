package com.google.gson.b.a;

import com.google.gson.c.a;
import com.google.gson.q;
import com.google.gson.t;
import com.google.gson.u;

public final class d implements u {
    private final com.google.gson.b.c a_3;

    public d(com.google.gson.b.c constructorConstructor) {
        this.a_3 = constructorConstructor;
    }

    /**
     * Instantiates the class named by the annotation and accepts only four kinds; any other class
     * throws IllegalArgumentException.
     */
    t<?> a(com.google.gson.b.c constructorConstructor, com.google.gson.e gson, a<?> type, com.google.gson.a.b jsonAdapter) {
        t<?> typeAdapter;
        Object instance = constructorConstructor.a(a.b(jsonAdapter.a())).a();
        if (instance instanceof t) {
            typeAdapter = (t) instance;
        } else if (instance instanceof u) {
            typeAdapter = ((u) instance).a(gson, type);
        } else {
            boolean isTreeAdapter = (instance instanceof q) || (instance instanceof com.google.gson.i);
            if (isTreeAdapter) {
                // Passes whichever of q and i the instance implements and null for the other, so
                // one object may provide both.
                typeAdapter = new l<>(instance instanceof q ? (q) instance : null, instance instanceof com.google.gson.i ? (com.google.gson.i) instance : null, gson, type, null);
            } else {
                throw new IllegalArgumentException("@JsonAdapter value must be TypeAdapter, TypeAdapterFactory, JsonSerializer or JsonDeserializer reference.");
            }
        }
        return typeAdapter != null ? typeAdapter.a() : typeAdapter;
    }

    @Override
    public <T> t<T> a(com.google.gson.e gson, a<T> type) {
        // Types without the annotation return null, leaving them to other factories.
        com.google.gson.a.b annotation = type.a().getAnnotation(com.google.gson.a.b.class);
        if (annotation == null) {
            return null;
        }
        return (t<T>) a(this.a_3, gson, type, annotation);
    }
}
