/*
 * Stand-in for Gson's JsonSyntaxException under its shrunk name "r" (the served class is final,
 * so this one extends its parent com.google.gson.JsonParseException).
 */
package com.google.gson;

public final class r extends JsonParseException {
    public r(Throwable cause) {
        super(cause);
    }
}
