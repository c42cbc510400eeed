/*
 * Unit tests for the reflective adapter factory, built here with Java field names as JSON names,
 * the default excluder and the @JsonAdapter factory. Item and its Base cover renaming with an
 * alternate name, a transient field, a field-level adapter, inherited fields and default values.
 * Tagged covers a class-level serializer. Clash, Wrong and a JSON array cover the errors the
 * factory raises.
 */
package com.google.gson.internal.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collections;

import org.junit.Test;

public class ReflectiveFactoryTest {
    static class Base {
        String id;
    }

    static class Item extends Base {
        /**
         * Written as "title"; read from either "title" or "name".
         */
        @SerializedName(value = "title", alternate = {"name"})
        String label;
        /**
         * The initializer's 5 survives a JSON null because null is not set into a primitive field.
         */
        int count = 5;
        /**
         * The default excluder skips this transient field in both directions.
         */
        transient String cache;
        @JsonAdapter(Upper.class)
        String code;
    }

    /**
     * Upper-cases on write and lower-cases on read, so each assertion shows which way the adapter
     * ran.
     */
    static class Upper extends TypeAdapter<String> {
        @Override
        public void write(JsonWriter out, String value) throws IOException {
            out.value(value.toUpperCase());
        }

        @Override
        public String read(JsonReader in) throws IOException {
            return in.nextString().toLowerCase();
        }
    }

    static class Clash extends Base {
        /**
         * Collides with the inherited id, which the factory rejects.
         */
        @SerializedName("id")
        String other;
    }

    static class Wrong {
        /**
         * StringBuilder is none of TypeAdapter, TypeAdapterFactory, JsonSerializer or
         * JsonDeserializer.
         */
        @JsonAdapter(StringBuilder.class)
        String text;
    }

    /**
     * Tag only serializes, so reading falls back to Gson's default handling of Tagged.
     */
    @JsonAdapter(Tag.class)
    static class Tagged {
        int n;
    }

    static class Tag implements JsonSerializer<Tagged> {
        @Override
        public JsonElement serialize(Tagged value, Type type, JsonSerializationContext context) {
            return new JsonPrimitive("n" + value.n);
        }
    }

    private final ConstructorConstructor constructors = new ConstructorConstructor(Collections.emptyMap());
    private final JsonAdapterAnnotationTypeAdapterFactory annotations = new JsonAdapterAnnotationTypeAdapterFactory(constructors);
    private final Gson gson = new Gson();

    private <T> TypeAdapter<T> adapter(Class<T> type) {
        // Field::getName is the naming strategy, so a field keeps its Java name unless
        // @SerializedName says otherwise.
        return new ReflectiveTypeAdapterFactory(constructors, Field::getName, Excluder.DEFAULT, annotations)
                .create(gson, TypeToken.get(type));
    }

    private static <T> String write(TypeAdapter<T> adapter, T value) throws IOException {
        StringWriter out = new StringWriter();
        adapter.write(new JsonWriter(out), value);
        return out.toString();
    }

    private static <T> T read(TypeAdapter<T> adapter, String json) throws IOException {
        return adapter.read(new JsonReader(new StringReader(json)));
    }

    @Test
    public void bindsFieldsToJsonAndBack() throws IOException {
        TypeAdapter<Item> adapter = adapter(Item.class);
        Item item = new Item();
        item.id = "7";
        item.label = "Map";
        item.count = 3;
        item.cache = "x";
        item.code = "ab";
        // Subclass fields come before the inherited id; cache is left out and code goes through
        // Upper.
        assertEquals("{\"title\":\"Map\",\"count\":3,\"code\":\"AB\",\"id\":\"7\"}", write(adapter, item));

        // The unknown "x" and the transient "cache" are skipped while reading.
        Item back = read(adapter, "{\"name\":\"Flag\",\"count\":null,\"code\":\"CD\",\"id\":\"8\",\"cache\":\"y\",\"x\":[1]}");
        assertEquals("Flag", back.label);
        assertEquals(5, back.count);
        assertEquals("cd", back.code);
        assertEquals("8", back.id);
        assertNull(back.cache);
        assertEquals("Map", read(adapter, "{\"title\":\"Map\"}").label);
        // A JSON null reads as a null Item.
        assertNull(read(adapter, "null"));

        // A plain Gson binds through this copy (not the jar's class) the same way.
        assertFalse(ReflectiveTypeAdapterFactory.class.getProtectionDomain().getCodeSource().getLocation().getPath().endsWith(".jar"));
        // The plain Gson gives the same text as the directly built adapter.
        assertEquals("{\"title\":\"Map\",\"count\":3,\"code\":\"AB\",\"id\":\"7\"}", gson.toJson(item));
        assertEquals("Flag", gson.fromJson("{\"name\":\"Flag\"}", Item.class).label);
    }

    @Test
    public void appliesClassJsonAdapter() throws IOException {
        TypeAdapter<Tagged> adapter = annotations.create(gson, TypeToken.get(Tagged.class));
        Tagged tagged = new Tagged();
        tagged.n = 2;
        assertEquals("\"n2\"", write(adapter, tagged));
        // Reading uses reflection, so the object's n field is filled.
        assertEquals(4, read(adapter, "{\"n\":4}").n);
        // Item has no class-level @JsonAdapter, so the factory declines it.
        assertNull(annotations.create(gson, TypeToken.get(Item.class)));
    }

    @Test
    public void rejectsBadDeclarationsAndJson() throws IOException {
        try {
            adapter(Clash.class);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().endsWith("declares multiple JSON fields named id"));
        }
        try {
            adapter(Wrong.class);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("@JsonAdapter value must be"));
        }
        try {
            read(adapter(Item.class), "[1]");
            fail();
        } catch (JsonSyntaxException expected) {
            // An array where an object is expected fails inside the reader and is wrapped as
            // JsonSyntaxException.
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
    }
}
