package com.google.gson.b.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.a.b;
import com.google.gson.a.c;
import com.google.gson.e;
import com.google.gson.q;
import com.google.gson.r;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.t;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Type;

import org.junit.Test;

public class ReflectiveFactoryTest {
    static class Base {
        String id;
    }

    static class Item extends Base {
        @c(a = "title", b = {"name"})
        String label;
        int count = 5;
        transient String cache;
        @b(a = Upper.class)
        String code;
    }

    static class Upper extends t<String> {
        @Override
        public void a(JsonWriter out, String value) throws IOException {
            out.value(value.toUpperCase());
        }

        @Override
        public String b(JsonReader in) throws IOException {
            return in.nextString().toLowerCase();
        }
    }

    static class Clash extends Base {
        @c(a = "id")
        String other;
    }

    static class Wrong {
        @b(a = StringBuilder.class)
        String text;
    }

    @b(a = Tag.class)
    static class Tagged {
        int n;
    }

    static class Tag implements q<Tagged> {
        @Override
        public JsonElement serialize(Tagged value, Type type, JsonSerializationContext context) {
            return new JsonPrimitive("n" + value.n);
        }
    }

    private final com.google.gson.b.c constructors = new com.google.gson.b.c();
    private final d annotations = new d(constructors);
    private final e gson = new e();

    private <T> t<T> adapter(Class<T> type) {
        return new i(constructors, Field::getName, new com.google.gson.b.d(), annotations)
                .a(gson, com.google.gson.c.a.b(type));
    }

    private static <T> String write(t<T> adapter, T value) throws IOException {
        StringWriter out = new StringWriter();
        adapter.a(new JsonWriter(out), value);
        return out.toString();
    }

    private static <T> T read(t<T> adapter, String json) throws IOException {
        return adapter.b(new JsonReader(new StringReader(json)));
    }

    @Test
    public void bindsFieldsToJsonAndBack() throws IOException {
        t<Item> adapter = adapter(Item.class);
        Item item = new Item();
        item.id = "7";
        item.label = "Map";
        item.count = 3;
        item.cache = "x";
        item.code = "ab";
        assertEquals("{\"title\":\"Map\",\"count\":3,\"code\":\"AB\",\"id\":\"7\"}", write(adapter, item));

        Item back = read(adapter, "{\"name\":\"Flag\",\"count\":null,\"code\":\"CD\",\"id\":\"8\",\"cache\":\"y\",\"x\":[1]}");
        assertEquals("Flag", back.label);
        assertEquals(5, back.count);
        assertEquals("cd", back.code);
        assertEquals("8", back.id);
        assertNull(back.cache);
        assertEquals("Map", read(adapter, "{\"title\":\"Map\"}").label);
        assertNull(read(adapter, "null"));
    }

    @Test
    public void appliesClassJsonAdapter() throws IOException {
        t<Tagged> adapter = annotations.a(gson, com.google.gson.c.a.b(Tagged.class));
        Tagged tagged = new Tagged();
        tagged.n = 2;
        assertEquals("\"n2\"", write(adapter, tagged));
        assertEquals(4, read(adapter, "{\"n\":4}").n);
        assertNull(annotations.a(gson, com.google.gson.c.a.b(Item.class)));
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
        } catch (r expected) {
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
    }
}
