/*
 * Stand-in for ShareSDK 2.x (cn.sharesdk.framework.ShareSDK), the social sharing service:
 * platforms are known by name; sharing itself goes through OnekeyShare (Android's share intent).
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    /**
     * This does nothing here, whereas the real SDK initialises itself for the app.
     */
    public static void initSDK(Context context) {
    }

    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
