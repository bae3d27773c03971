/*
 * Keeps one static IWXAPI for login, share and pay. wxInit must run before anything else here,
 * since every other method uses api. PayInit then keeps the activity whose wxAppId and wxPartner
 * fill each PayReq, and registers that app id as well. wxLoginImpl and weChatPay only send
 * requests; the answers are handled by the wxapi entry activities, which pass their intents to
 * this same api.
 */
package com.pelrovel.towerdefense;

import android.app.Activity;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录、分享与支付共用的 IWXAPI。
 */
public class WXUtility
{
    /**
     * Public so the entry activities can hand incoming intents to it; null until wxInit runs.
     */
    public static IWXAPI api;
    private static MainActivity _payActivity = null;

    public static void wxInit(Activity activity)
    {
        api = WXAPIFactory.createWXAPI(activity, Constants.WX_APP_ID, true);
        api.registerApp(Constants.WX_APP_ID);
    }

    /**
     * 支付用 activity 的 wxAppId、wxPartner。
     */
    public static void PayInit(MainActivity activity)
    {
        _payActivity = activity;
        api.registerApp(activity.wxAppId);
    }

    public static void wxLoginImpl()
    {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // state is RANDOM_STR_LENGTH characters, each drawn from letters and digits with
        // SecureRandom.
        req.state = randomString(Constants.RANDOM_STR_LENGTH);
        api.sendReq(req);
    }

    /**
     * order 为游戏服务器下发的订单 JSON：prepayid、noncestr、timestamp、sign。
     */
    public static void weChatPay(String order)
    {
        try {
            JSONObject json = new JSONObject(order);
            PayReq req = new PayReq();
            // _payActivity is set only by PayInit, so weChatPay needs PayInit to have run first.
            req.appId = _payActivity.wxAppId;
            req.partnerId = _payActivity.wxPartner;
            req.prepayId = json.getString("prepayid");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.packageValue = Constants.WX_PAY_PACKAGE;
            req.sign = json.getString("sign");
            api.sendReq(req);
        } catch (JSONException e) {
            _payActivity.showToast(Constants.ERR_CODE_PAY_COMMON);
        }
    }

    private static String randomString(int length)
    {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
