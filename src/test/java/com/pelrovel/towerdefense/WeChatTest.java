/*
 * Drives WeChat login, share and pay through MainActivity with a WeChat package installed.
 * Requests the SDK sends are read from log entries tagged "WeChat". Answers are delivered by
 * building WXEntryActivity or WXPayEntryActivity with an answer intent. Each test then checks the
 * toast, the waiting dialog and what Unity receives. The picture tests write real PNGs into the
 * app's files folder, and native graphics mode lets Bitmap encode and decode real pixels.
 */
package com.pelrovel.towerdefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.alipay.sdk.app.PayTask;
import com.pelrovel.towerdefense.wxapi.WXEntryActivity;
import com.pelrovel.towerdefense.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeChatTest extends GameTest {
    @Before
    public void startWithWeChat() {
        launch(null);
        activity.setUnityGameObjectName("Game");
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // With com.tencent.mm installed, WeChat counts as present;
        // sharesSeveralPicturesWhenWeChatIsThere removes the package to check the missing case.
        shadowOf(activity.getPackageManager()).installPackage(weChat);
    }

    private static String sent() {
        return ShadowLog.getLogsForTag("WeChat").toString();
    }

    /** WeChat's answer, as the stand-in takes it. */
    private static Intent answer(int type, int errCode) {
        // type selects the command: COMMAND_SENDAUTH for login, COMMAND_SENDMESSAGE_TO_WX for
        // share, COMMAND_PAY_BY_WX for pay.
        return new Intent().putExtra("type", type).putExtra("errCode", errCode).putExtra("code", "c0de");
    }

    private void pay(String channel, String order) {
        // Only the order (fifth argument) and the channel (seventh) vary. Channel 1 goes to
        // Alipay, 2 to WeChat, and 3 to neither, as payChannelIsPickedByExtras shows.
        activity.requestPay("g", "gem", "", "", order, "", channel, "6", "6", "1", "", "", "", "", "", "", "", "");
    }

    @Test
    public void loginGivesUnityTheCodeAndClosesTheWaitingDialog() {
        activity.requestWXLogin();
        // requestWXLogin shows the waiting dialog and sends SendAuth; the answer activity closes
        // the dialog through cancelWaiting.
        ProgressDialog waiting = MainActivity._progress;
        assertTrue(waiting.isShowing());
        assertTrue(sent(), sent().contains("SendAuth.Req scope=snsapi_userinfo"));

        // errCode 0 on a login answer gives the success toast and sends Unity both the errCode, as
        // a string, and the code.
        Robolectric.buildActivity(WXEntryActivity.class, answer(ConstantsAPI.COMMAND_SENDAUTH, 0)).setup();
        assertFalse(waiting.isShowing());
        assertEquals(Constants.ERR_CODE_SUCCESS, ShadowToast.getTextOfLatestToast());
        assertEquals("[Game.OnWXLoginResult: {\"errCode\":\"0\",\"code\":\"c0de\"}]", unity().toString());
    }

    @Test
    public void answersAreToldByErrCode() {
        activity.requestWXLogin();
        ProgressDialog waiting = MainActivity._progress;
        // -2 is user cancel: the dialog still closes and Unity still gets the login result, with
        // errCode "-2".
        Robolectric.buildActivity(WXEntryActivity.class, answer(ConstantsAPI.COMMAND_SENDAUTH, -2)).setup();
        assertFalse(waiting.isShowing());
        assertEquals(Constants.ERR_CODE_CANCEL, ShadowToast.getTextOfLatestToast());
        assertTrue(unity().get(0).startsWith("Game.OnWXLoginResult: {\"errCode\":\"-2\""));

        // For shares, 0 gives share success, -4 denial and -5 the unknown toast; none of them
        // reaches Unity, so one message remains.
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
        // The wxapp and partner given here must show up as appId and partnerId in the PayReq, with
        // package Sign=WXPay.
        activity.InitPaySdk("wxapp", "partner");
        pay("2", "{\"prepayid\":\"p1\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}");
        assertTrue(sent(), sent().contains("PayReq appId=wxapp partnerId=partner prepayId=p1 package=Sign=WXPay"));

        // For pay answers, -2 maps to user cancel, 0 to success and -1 to the common error.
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
        // Text that is not JSON shows the common pay error; channel 3 then adds no toast, so the
        // count stays at 1.
        pay("2", "not json");
        assertEquals(Constants.ERR_CODE_PAY_COMMON, ShadowToast.getTextOfLatestToast());
        pay("3", "{}");
        assertEquals(1, ShadowToast.shownToastCount());

        pay("1", "order");
        // The Alipay toast comes later, so awaitToast polls until the count reaches 2 and then 3.
        // Status 6001 gives the failure toast and 9000 the success toast; finally restores 6001
        // for later tests.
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
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so
        // posted toasts show. It returns the latest toast even when the count is never reached.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(10);
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private Intent awaitStarted() throws InterruptedException {
        Intent started = null;
        // Same 5 s polling for the next activity the game starts; returns null if none starts.
        for (int i = 0; i < 500 && started == null; i++) {
            Thread.sleep(10);
            started = shadowOf(activity).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void sharesSeveralPicturesWhenWeChatIsThere() throws Exception {
        // Empty paths are skipped, so of the six slots only /p/1.png and /p/3.png become file
        // URIs. Scene 1 opens the timeline screen with the text as Kdescription; scene 0 opens
        // ShareImgUI.
        activity.ShareMutilPic(1, "来玩", "/p/1.png", "", "/p/3.png", "", "", "");
        Intent share = awaitStarted();
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"), share.getComponent());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("来玩", share.getStringExtra("Kdescription"));
        assertEquals(Arrays.asList(Uri.parse("file:///p/1.png"), Uri.parse("file:///p/3.png")),
                share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        activity.ShareMutilPic(0, "", "/p/1.png", "", "", "", "", "");
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", awaitStarted().getComponent().getClassName());

        shadowOf(activity.getPackageManager()).removePackage("com.tencent.mm");
        activity.ShareMutilPic(0, "", "/p/1.png", "", "", "", "", "");
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
    }

    /** A PNG of random pixels, which JPEG can hardly shrink. */
    private String picture(int width, int height) throws IOException {
        // Random opaque pixels; the fixed seed of 1 makes the file the same on every run.
        int[] pixels = new int[width * height];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) pixels[i] = random.nextInt() | 0xff000000;
        File file = new File(activity.getFilesDir(), width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void sharesAPictureAndAWebPage() throws Exception {
        // true gives scene=1. The check thumb / 1024 <= 32 allows a nonempty thumbnail of up to
        // 33791 bytes.
        activity.SharePictrue(picture(400, 300), true, 200, 200, 32);
        Matcher picture = Pattern.compile("SendMessageToWX.Req scene=1 image=\\d+ title=null thumb=(\\d+)").matcher(sent());
        assertTrue(sent(), picture.find());
        int pictureThumb = Integer.parseInt(picture.group(1));
        assertTrue(pictureThumb > 0 && pictureThumb / 1024 <= 32);

        activity.ShareWebPage("https://game.test", "塔防", "来玩", "", false);
        // false gives scene=0, and the web page thumbnail must be nonempty and at most 30 KB.
        Matcher webPage = Pattern.compile("scene=0 webpage=https://game.test title=塔防 thumb=(\\d+)").matcher(sent());
        assertTrue(sent(), webPage.find());
        int thumb = Integer.parseInt(webPage.group(1));
        assertTrue(thumb > 0 && thumb <= 30 * 1024);
    }

    @Test
    public void imageHelpersDownscaleShrinkAndCrop() throws Exception {
        // A 1300x700 picture decodes at half size, 650x350.
        Bitmap decoded = activity.decodeFile(picture(1300, 700));
        assertEquals(650, decoded.getWidth());
        assertEquals(350, decoded.getHeight());

        // The result fits in 30 KB and decodes at 334x180, roughly half of 650x350 on each side.
        byte[] thumb = MainActivity.bmpToByteArray(decoded, 30);
        assertTrue(thumb.length <= 30 * 1024);
        Bitmap small = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        assertEquals(334, small.getWidth());
        assertEquals(180, small.getHeight());

        // The cropping overload gives a square the size of the shorter side, 350x350, and recycles
        // the source bitmap.
        byte[] square = MainActivity.bmpToByteArray(decoded, true, 100);
        Bitmap cropped = BitmapFactory.decodeByteArray(square, 0, square.length);
        assertEquals(350, cropped.getWidth());
        assertEquals(350, cropped.getHeight());
        assertTrue(decoded.isRecycled());
    }
}
