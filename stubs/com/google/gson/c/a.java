/*
 * Stand-in for Gson's TypeToken under its shrunk name "c.a"; it hands on to
 * com.google.gson.reflect.TypeToken (gson 2.8.0): a() = getRawType, b() = getType,
 * static a(Type) / b(Class) = get.
 */
package com.google.gson.c;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public final class a<T> {
    public final TypeToken<T> token;

    private a(TypeToken<T> token) {
        this.token = token;
    }

    public Class<? super T> a() {
        return token.getRawType();
    }

    public Type b() {
        return token.getType();
    }

    public static a<?> a(Type type) {
        return new a<>(TypeToken.get(type));
    }

    public static <T> a<T> b(Class<T> type) {
        return new a<>(TypeToken.get(type));
    }
}
