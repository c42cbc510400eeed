/*
 * Stand-in for Gson's @JsonAdapter annotation under its shrunk name "a.b": a() = value, the
 * TypeAdapter, TypeAdapterFactory (u), JsonSerializer (q) or JsonDeserializer (i) class to use.
 */
package com.google.gson.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface b {
    Class<?> a();
}
