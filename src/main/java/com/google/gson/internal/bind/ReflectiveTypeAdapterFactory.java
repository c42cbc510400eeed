/*
 * Serializes and deserializes ordinary objects field by field through reflection. create collects
 * a map from JSON name to BoundField by walking the class and each of its superclasses. It then
 * pairs that map with an ObjectConstructor in Adapter. Adapter writes the fields in map order;
 * when reading, it creates the instance first and sends each JSON name to its field. The Excluder
 * decides which fields take part in each direction, names come from @SerializedName or the naming
 * strategy, and a field's @JsonAdapter replaces the adapter Gson would pick for its type.
 */
package com.google.gson.internal.bind;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.Primitives;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReflectiveTypeAdapterFactory implements TypeAdapterFactory {
    private final ConstructorConstructor constructorConstructor;
    private final FieldNamingStrategy fieldNamingPolicy;
    private final Excluder excluder;
    private final JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory;

    public ReflectiveTypeAdapterFactory(ConstructorConstructor constructorConstructor, FieldNamingStrategy fieldNamingPolicy, Excluder excluder, JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory) {
        this.constructorConstructor = constructorConstructor;
        this.fieldNamingPolicy = fieldNamingPolicy;
        this.excluder = excluder;
        this.jsonAdapterFactory = jsonAdapterFactory;
    }

    /**
     * Builds the bound field. An annotation adapter writes values directly; otherwise writes go
     * through a TypeAdapterRuntimeTypeWrapper built from the field's declared type.
     */
    private BoundField createBoundField(final Gson gson, final Field field, String name, final TypeToken<?> fieldType, boolean serialize, boolean deserialize) {
        final boolean isPrimitive = Primitives.isPrimitive(fieldType.getRawType());
        JsonAdapter annotation = field.getAnnotation(JsonAdapter.class);
        TypeAdapter annotatedAdapter = null;
        if (annotation != null) {
            // If the annotated factory returns null for this field type, annotatedAdapter stays
            // null and the field falls back to gson.getAdapter.
            annotatedAdapter = this.jsonAdapterFactory.getTypeAdapter(constructorConstructor, gson, fieldType, annotation);
        }
        final boolean jsonAdapterPresent = annotatedAdapter != null;
        final TypeAdapter typeAdapter = annotatedAdapter == null ? gson.getAdapter(fieldType) : annotatedAdapter;
        return new BoundField(name, serialize, deserialize) {
            @Override
            void write(JsonWriter jsonWriter, Object obj) throws IOException, IllegalAccessException {
                // The field was made accessible in getBoundFields; an IllegalAccessException here
                // reaches Adapter, which turns it into an AssertionError.
                Object fieldValue = field.get(obj);
                (jsonAdapterPresent ? typeAdapter : new TypeAdapterRuntimeTypeWrapper<>(gson, typeAdapter, fieldType.getType())).write(jsonWriter, fieldValue);
            }

            @Override
            void read(JsonReader jsonReader, Object obj) throws IOException, IllegalAccessException {
                Object fieldValue = typeAdapter.read(jsonReader);
                // a null read never overwrites a primitive field
                if (fieldValue != null || !isPrimitive) {
                    field.set(obj, fieldValue);
                }
            }

            @Override
            public boolean writeField(Object obj) throws IllegalAccessException {
                // Also returns false when the field holds the object itself, so writing does not
                // re-enter the same object through that field.
                return serialized && field.get(obj) != obj;
            }
        };
    }

    private List<String> getFieldNames(Field field) {
        SerializedName annotation = field.getAnnotation(SerializedName.class);
        if (annotation == null) {
            // Without @SerializedName the field has a single name, the one the naming strategy
            // derives from it.
            return Collections.singletonList(this.fieldNamingPolicy.translateName(field));
        }
        String serializedName = annotation.value();
        String[] alternates = annotation.alternate();
        if (alternates.length == 0) {
            return Collections.singletonList(serializedName);
        }
        // The primary name goes first because only the first name in the list is written. For
        // example, value "id" with alternates {"uid", "ID"} gives [id, uid, ID].
        List<String> names = new ArrayList<>(alternates.length + 1);
        names.add(serializedName);
        for (String alternate : alternates) {
            names.add(alternate);
        }
        return names;
    }

    private Map<String, BoundField> getBoundFields(Gson gson, TypeToken<?> type, Class<?> raw) {
        Map<String, BoundField> result = new LinkedHashMap<>();
        // Interfaces declare no instance fields, so the map is empty and such a value is written
        // as {}.
        if (raw.isInterface()) {
            return result;
        }
        Type declaredType = type.getType();
        // Fields are gathered from the requested class up through its superclasses, stopping
        // before Object. Subclass fields are inserted first in the LinkedHashMap, so they are also
        // written first.
        while (raw != Object.class) {
            for (Field field : raw.getDeclaredFields()) {
                boolean serialize = excludeField(field, true);
                boolean deserialize = excludeField(field, false);
                // A field excluded in both directions is not bound at all. A field kept in only
                // one direction is bound with the other flag false.
                if (serialize || deserialize) {
                    field.setAccessible(true);
                    // The generic type is resolved against the type being walked. For example, a
                    // field declared as T in class A<T> binds as String when A is reached from a
                    // subclass that extends A<String>.
                    Type fieldType = $Gson$Types.resolve(type.getType(), raw, field.getGenericType());
                    List<String> fieldNames = getFieldNames(field);
                    BoundField previous = null;
                    int index = 0;
                    while (index < fieldNames.size()) {
                        String name = fieldNames.get(index);
                        // alternate names are only used when reading
                        if (index != 0) {
                            serialize = false;
                        }
                        // Each name of the field gets its own BoundField. put returns any binding
                        // already under that name, whether it came from this class or from a
                        // subclass.
                        BoundField replaced = result.put(name, createBoundField(gson, field, name, TypeToken.get(fieldType), serialize, deserialize));
                        // previous keeps the first displaced binding; once it is set, later puts
                        // do not replace it.
                        if (previous != null) {
                            replaced = previous;
                        }
                        index++;
                        previous = replaced;
                    }
                    if (previous != null) {
                        // A name clash, such as a subclass field and a superclass field both named
                        // "id", stops binding with this error rather than dropping one of the
                        // fields.
                        throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + previous.name);
                    }
                }
            }
            // Moves to the superclass, resolved through the current type so the superclass's type
            // variables map to concrete types in later resolves.
            type = TypeToken.get($Gson$Types.resolve(type.getType(), raw, raw.getGenericSuperclass()));
            raw = type.getRawType();
        }
        return result;
    }

    /**
     * True when the field is bound: a field is left out when the excluder rejects either its type
     * or the field itself for this direction.
     */
    static boolean excludeField(Field field, boolean serialize, Excluder excluder) {
        return !(excluder.excludeClass(field.getType(), serialize) || excluder.excludeField(field, serialize));
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();
        // Only primitive classes fail this test, so they are left to other factories.
        if (!Object.class.isAssignableFrom(raw)) {
            return null;
        }
        // The bound fields are computed once here and shared by every read and write through the
        // returned adapter.
        return new Adapter<>(this.constructorConstructor.get(type), getBoundFields(gson, type, raw));
    }

    public boolean excludeField(Field field, boolean serialize) {
        return excludeField(field, serialize, this.excluder);
    }

    public static final class Adapter<T> extends TypeAdapter<T> {
        private final ObjectConstructor<T> constructor;
        private final Map<String, BoundField> boundFields;

        Adapter(ObjectConstructor<T> objectConstructor, Map<String, BoundField> boundFields) {
            constructor = objectConstructor;
            this.boundFields = boundFields;
        }

        @Override
        public void write(JsonWriter writer, T value) throws IOException {
            if (value == null) {
                writer.nullValue();
            } else {
                writer.beginObject();
                try {
                    for (BoundField boundField : boundFields.values()) {
                        // Fields are written in map order and under their primary name only,
                        // because bindings for alternate names have serialized false.
                        if (boundField.writeField(value)) {
                            writer.name(boundField.name);
                            boundField.write(writer, value);
                        }
                    }
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
                writer.endObject();
            }
        }

        @Override
        public T read(JsonReader reader) throws IOException {
            Object instance;
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                instance = null;
            } else {
                // The instance is created before the object is opened, so a token that is not an
                // object, such as an array, fails in beginObject below.
                instance = constructor.construct();
                try {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        // Names with no binding, or bound for writing only, have their values
                        // skipped. A field named twice in the input, directly or through an
                        // alternate, keeps the last value read.
                        BoundField boundField = boundFields.get(name);
                        if (boundField != null && boundField.deserialized) {
                            boundField.read(reader, instance);
                            continue;
                        }
                        reader.skipValue();
                    }
                } catch (IllegalStateException e) {
                    // Malformed structure is rethrown as JsonSyntaxException.
                    throw new JsonSyntaxException(e);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
                reader.endObject();
            }
            return (T) instance;
        }
    }

    /**
     * A field bound under one JSON name, with its write flag (serialized) and read flag (deserialized).
     */
    abstract static class BoundField {
        final String name;
        final boolean serialized;
        final boolean deserialized;

        protected BoundField(String name, boolean serialized, boolean deserialized) {
            this.name = name;
            this.serialized = serialized;
            this.deserialized = deserialized;
        }

        abstract void read(JsonReader reader, Object value) throws IOException, IllegalAccessException;

        abstract void write(JsonWriter writer, Object value) throws IOException, IllegalAccessException;

        /**
         * Adapter calls writeField first and writes the name and value only when it returns true.
         */
        abstract boolean writeField(Object value) throws IllegalAccessException;
    }
}
