/* Stand-in for Vuforia 5.x's com.vuforia.Trackable: a target of a data set, known by its name. */
package com.vuforia;

public class Trackable {
    private final String name;

    Trackable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
