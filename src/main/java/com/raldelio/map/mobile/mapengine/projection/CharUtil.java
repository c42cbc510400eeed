package com.raldelio.map.mobile.mapengine.projection;

/**
 * Character classes for line labels: runs of Latin letters and digits stay together as one word,
 * every other character (e.g. a Chinese character) stands alone.
 */
public class CharUtil {

    /**
     * ASCII letters and digits only; accented Latin letters count as separate characters.
     */
    public static boolean isWordChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }
}
