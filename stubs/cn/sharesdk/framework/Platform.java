/*
 * Stand-in for ShareSDK 2.x's cn.sharesdk.framework.Platform: a sharing platform by name.
 */
package cn.sharesdk.framework;

public class Platform {
    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
