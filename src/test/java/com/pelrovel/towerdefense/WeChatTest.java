package com.pelrovel.towerdefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.alipay.sdk.app.PayTask;
import com.pelrovel.towerdefense.wxapi.WXEntryActivity;
import com.pelrovel.towerdefense.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class WeChatTest extends GameTest {
    @Before
    public void startWithWeChat() {
        launch(null);
        activity.setUnityGameObjectName("Game");
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weChat);
    }

    private static String sent() {
        return ShadowLog.getLogsForTag("WeChat").toString();
    }

    /** WeChat's answer, as the stand-in takes it. */
    private static Intent answer(int type, int errCode) {
        return new Intent().putExtra("type", type).putExtra("errCode", errCode).putExtra("code", "c0de");
    }

    private void pay(String channel, String order) {
        activity.requestPay("g", "gem", "", "", order, "", channel, "6", "6", "1", "", "", "", "", "", "", "", "");
    }

    @Test
    public void loginGivesUnityTheCodeAndClosesTheWaitingDialog() {
        activity.requestWXLogin();
        assertTrue(MainActivity._progress.isShowing());
        assertTrue(sent(), sent().contains("SendAuth.Req scope=snsapi_userinfo"));

        Robolectric.buildActivity(WXEntryActivity.class, answer(ConstantsAPI.COMMAND_SENDAUTH, 0)).setup();
        assertFalse(MainActivity._progress.isShowing());
        assertEquals(Constants.ERR_CODE_SUCCESS, ShadowToast.getTextOfLatestToast());
        assertEquals("[Game.OnWXLoginResult: {\"errCode\":\"0\",\"code\":\"c0de\"}]", unity().toString());
    }

    @Test
    public void answersAreToldByErrCode() {
        activity.requestWXLogin();
        Robolectric.buildActivity(WXEntryActivity.class, answer(ConstantsAPI.COMMAND_SENDAUTH, -2)).setup();
        assertFalse(MainActivity._progress.isShowing());
        assertEquals(Constants.ERR_CODE_CANCEL, ShadowToast.getTextOfLatestToast());
        assertTrue(unity().get(0).startsWith("Game.OnWXLoginResult: {\"errCode\":\"-2\""));

        Robolectric.buildActivity(WXEntryActivity.class, answer(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, 0)).setup();
        assertEquals(Constants.ERR_CODE_SHARE_SUCCESS, ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(WXEntryActivity.class, answer(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, -4)).setup();
        assertEquals(Constants.ERR_CODE_DENY, ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(WXEntryActivity.class, answer(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, -5)).setup();
        assertEquals(Constants.ERR_CODE_UNKNOWN, ShadowToast.getTextOfLatestToast());
        assertEquals(1, unity().size());
    }

    @Test
    public void weChatPaySendsTheOrderAndTellsTheAnswer() {
        activity.InitPaySdk("wxapp", "partner");
        pay("2", "{\"prepayid\":\"p1\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}");
        assertTrue(sent(), sent().contains("PayReq appId=wxapp partnerId=partner prepayId=p1 package=Sign=WXPay"));

        Robolectric.buildActivity(WXPayEntryActivity.class, answer(ConstantsAPI.COMMAND_PAY_BY_WX, -2)).setup();
        assertEquals(Constants.ERR_CODE_PAY_USER_CANCEL, ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(WXPayEntryActivity.class, answer(ConstantsAPI.COMMAND_PAY_BY_WX, 0)).setup();
        assertEquals(Constants.ERR_CODE_PAY_SUCCESS, ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(WXPayEntryActivity.class, answer(ConstantsAPI.COMMAND_PAY_BY_WX, -1)).setup();
        assertEquals(Constants.ERR_CODE_PAY_COMMON, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payChannelIsPickedByExtras() throws InterruptedException {
        activity.InitPaySdk("wxapp", "partner");
        pay("2", "not json");
        assertEquals(Constants.ERR_CODE_PAY_COMMON, ShadowToast.getTextOfLatestToast());
        pay("3", "{}");
        assertEquals(1, ShadowToast.shownToastCount());

        pay("1", "order");
        assertEquals("支付失败", awaitToast(2));
        PayTask.setResultStatusForTest("9000");
        try {
            pay("1", "order");
            assertEquals("支付成功", awaitToast(3));
        } finally {
            PayTask.setResultStatusForTest("6001");
        }
    }

    private static String awaitToast(int count) throws InterruptedException {
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(10);
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
