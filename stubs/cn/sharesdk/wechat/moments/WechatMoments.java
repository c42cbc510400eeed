/*
 * Stand-in for ShareSDK 2.x's platform cn.sharesdk.wechat.moments.WechatMoments (only its NAME is used).
 */
package cn.sharesdk.wechat.moments;

public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
