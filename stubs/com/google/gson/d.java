/*
 * Stand-in for Gson's FieldNamingStrategy under its shrunk name "d": a(Field) = translateName.
 */
package com.google.gson;

import java.lang.reflect.Field;

public interface d {
    String a(Field field);
}
