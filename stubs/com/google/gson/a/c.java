/*
 * Stand-in for Gson's @SerializedName annotation under its shrunk name "a.c": a() = value,
 * b() = alternate (names also accepted when reading).
 */
package com.google.gson.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface c {
    String a();

    String[] b() default {};
}
