/*
 * Stand-in for ShareSDK 2.x's platform cn.sharesdk.tencent.qq.QQ (only its NAME is used).
 */
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
