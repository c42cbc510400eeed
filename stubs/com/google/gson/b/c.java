/*
 * Stand-in for Gson's ConstructorConstructor under its shrunk name "b.c"; it hands on to
 * com.google.gson.internal.ConstructorConstructor (gson 2.8.0, no instance creators):
 * a(TypeToken) = get.
 */
package com.google.gson.b;

import com.google.gson.InstanceCreator;
import com.google.gson.internal.ConstructorConstructor;

import java.lang.reflect.Type;
import java.util.Collections;

public final class c {
    private final ConstructorConstructor constructors =
            new ConstructorConstructor(Collections.<Type, InstanceCreator<?>>emptyMap());

    public <T> h<T> a(com.google.gson.c.a<T> type) {
        return constructors.get(type.token)::construct;
    }
}
