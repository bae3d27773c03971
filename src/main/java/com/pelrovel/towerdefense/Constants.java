/*
 * Shared constants: a log tag, WeChat app and pay settings, result message texts, a length value,
 * and the message codes that MainActivity's handler switches on for Alipay results.
 */
package com.pelrovel.towerdefense;

public class Constants
{
    public static final String LOG_TAG = "tower_defense";
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String WX_PAY_PARTNER_ID = "YOUR_WX_PAY_PARTNER_ID";
    public static final String WX_PAY_PACKAGE = "Sign=WXPay";
    public static final String ERR_CODE_SHARE_SUCCESS = "分享成功";
    public static final String  ERR_CODE_UNKNOWN = "未知错误，发送返回";
    public static final String  ERR_CODE_DENY = "发送被拒绝";
    public static final String  ERR_CODE_CANCEL = "用户取消";
    public static final String  ERR_CODE_SUCCESS = "授权成功";
    public static final String  ERR_CODE_PAY_SUCCESS = "支付成功";
    public static final String  ERR_CODE_PAY_USER_CANCEL = "用户取消支付";
    public static final String  ERR_CODE_PAY_COMMON = "支付失败";
    public static final int RANDOM_STR_LENGTH = 32;

    /**
     * These two are Message.what codes; MainActivity's mHandler tells a pay result from an auth
     * result by them, so they must stay distinct.
     */
    public static final int SDK_PAY_FLAG = 1;
    public static final int SDK_AUTH_FLAG = 2;
}
