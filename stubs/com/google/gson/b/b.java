/*
 * Stand-in for Gson's $Gson$Types under its shrunk name "b.b"; it hands on to
 * com.google.gson.internal.$Gson$Types (gson 2.8.0): a(context, raw, toResolve) = resolve.
 */
package com.google.gson.b;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;

public final class b {
    private b() {
    }

    public static Type a(Type context, Class<?> contextRawType, Type toResolve) {
        return $Gson$Types.resolve(context, contextRawType, toResolve);
    }
}
