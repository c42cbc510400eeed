/*
 * Builds every server address once from one base address and keeps them in static fields for the
 * whole app.
 */
package com.raldelio.yiguanmap.config;

/**
 * 服务器地址。All addresses hang off one base address, the setting R.string.server_base_url
 * (res/values/config.xml), set by MyApplication.onCreate through init(). Addresses the callers
 * extend with "&..." already hold a "?".
 */
public class ServerUrls {
    /**
     * These fields stay null until init runs, so no code should read them before
     * MyApplication.onCreate.
     */
    public static String baseUrl;
    public static String canLoginUrl;
    public static String regUserUrl;
    public static String regUserHandlerUrl;
    public static String userInfoUrl;
    public static String resetPasswordUrl;
    public static String feedbackUrl;
    public static String appJsonUrl;
    public static String productActivatedUrl;
    public static String activateProductUrl;
    public static String resourceUrl;
    public static String tuyaUrl;

    public static void init(String base) {
        // Each path is appended directly to base, so base must end with the path separator. The
        // query forms already contain their "?".
        baseUrl = base;
        canLoginUrl = base + "user?f=CanLogin";
        regUserUrl = base + "user";
        regUserHandlerUrl = base + "user";
        userInfoUrl = base + "user?f=UserInfo";
        resetPasswordUrl = base + "user?f=ResetPassword";
        feedbackUrl = base + "feedback";
        appJsonUrl = base + "app.json";
        productActivatedUrl = base + "product?f=IsActivated";
        activateProductUrl = base + "product?f=Activate";
        // The trailing slash lets callers append a resource name directly.
        resourceUrl = base + "resource/";
        tuyaUrl = base;
    }
}
