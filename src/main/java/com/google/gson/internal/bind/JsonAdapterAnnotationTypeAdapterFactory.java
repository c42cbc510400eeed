/*
 * Turns a @JsonAdapter annotation into a TypeAdapter. create looks for the annotation on the
 * requested class and returns null when it is absent, so Gson tries other factories.
 * getTypeAdapter is also called for annotated fields. It builds an instance of the annotation's
 * class through the ConstructorConstructor and adapts that instance according to its kind.
 */
package com.google.gson.internal.bind;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.reflect.TypeToken;

public final class JsonAdapterAnnotationTypeAdapterFactory implements TypeAdapterFactory {
    private final ConstructorConstructor constructorConstructor;

    public JsonAdapterAnnotationTypeAdapterFactory(ConstructorConstructor constructorConstructor) {
        this.constructorConstructor = constructorConstructor;
    }

    TypeAdapter<?> getTypeAdapter(ConstructorConstructor constructorConstructor, Gson gson, TypeToken<?> type, JsonAdapter jsonAdapter) {
        TypeAdapter<?> typeAdapter;
        Object instance = constructorConstructor.get(TypeToken.get(jsonAdapter.value())).construct();
        // The kinds are checked in this order, so an instance that is a TypeAdapter is used as one
        // even if it also implements another of the interfaces.
        if (instance instanceof TypeAdapter) {
            typeAdapter = (TypeAdapter) instance;
        } else if (instance instanceof TypeAdapterFactory) {
            // A factory may return null for this type, and that null is passed back unwrapped.
            typeAdapter = ((TypeAdapterFactory) instance).create(gson, type);
        } else {
            boolean isTreeAdapter = (instance instanceof JsonSerializer) || (instance instanceof JsonDeserializer);
            if (isTreeAdapter) {
                // Passes whichever of JsonSerializer and JsonDeserializer the instance implements
                // and null for the other, so one object may provide both.
                typeAdapter = new TreeTypeAdapter<>(instance instanceof JsonSerializer ? (JsonSerializer) instance : null, instance instanceof JsonDeserializer ? (JsonDeserializer) instance : null, gson, type, null);
            } else {
                throw new IllegalArgumentException("@JsonAdapter value must be TypeAdapter, TypeAdapterFactory, JsonSerializer or JsonDeserializer reference.");
            }
        }
        // nullSafe lets JSON null and Java null pass through without calling the wrapped adapter.
        return typeAdapter != null ? typeAdapter.nullSafe() : typeAdapter;
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        JsonAdapter annotation = type.getRawType().getAnnotation(JsonAdapter.class);
        if (annotation == null) {
            return null;
        }
        return (TypeAdapter<T>) getTypeAdapter(this.constructorConstructor, gson, type, annotation);
    }
}
