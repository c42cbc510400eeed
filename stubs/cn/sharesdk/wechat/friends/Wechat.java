/*
 * Stand-in for ShareSDK 2.x's platform cn.sharesdk.wechat.friends.Wechat (only its NAME is used).
 */
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
