/*
 * Stand-in for Gson's Primitives under its shrunk name "b.i"; it hands on to
 * com.google.gson.internal.Primitives (gson 2.8.0): a(Type) = isPrimitive.
 */
package com.google.gson.b;

import com.google.gson.internal.Primitives;

import java.lang.reflect.Type;

public final class i {
    private i() {
    }

    public static boolean a(Type type) {
        return Primitives.isPrimitive(type);
    }
}
