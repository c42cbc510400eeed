/*
 * Stand-in for Gson's ObjectConstructor under its shrunk name "b.h": a() = construct.
 */
package com.google.gson.b;

public interface h<T> {
    T a();
}
