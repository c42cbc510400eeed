/*
 * Stand-in for ShareSDK 2.x's platform cn.sharesdk.sina.weibo.SinaWeibo (only its NAME is used).
 */
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
