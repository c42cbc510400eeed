/*
 * Stand-in for Gson's Excluder under its shrunk name "b.d"; it hands on to
 * com.google.gson.internal.Excluder.DEFAULT (gson 2.8.0: static and transient fields left out):
 * a(Class, serialize) = excludeClass, a(Field, serialize) = excludeField.
 */
package com.google.gson.b;

import com.google.gson.internal.Excluder;

import java.lang.reflect.Field;

public final class d {
    private final Excluder excluder = Excluder.DEFAULT;

    public boolean a(Class<?> clazz, boolean serialize) {
        return excluder.excludeClass(clazz, serialize);
    }

    public boolean a(Field field, boolean serialize) {
        return excluder.excludeField(field, serialize);
    }
}
