/*
 * Unity activity whose public methods show waiting dialogs, start WeChat login and pay through
 * WXUtility, run Alipay, share images and web pages to WeChat, and report a room id taken from
 * launch links. Results go to Unity through callUnityFunc, which only sends after
 * setUnityGameObjectName has named the receiving object; OpenInstall data that arrives earlier
 * waits in _wakeUpJson or GameApplication.json and is sent when the name is set. The room id is
 * parsed from the intent query in both onCreate and onNewIntent and read or reset through
 * getRoomID and clearRoomID. Alipay runs on a worker thread and posts its result to mHandler,
 * which shows a toast.
 */
package com.pelrovel.towerdefense;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;
import com.torvilia.unityplugin.PhotoPicker;
import com.torvilia.unityplugin.SystemUtilsOperation;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
    /**
     * Static so the static cancelWaiting can reach it; holds at most one dialog, since startWating
     * dismisses the old one before making a new one.
     */
    static ProgressDialog _progress = null;
    /**
     * Name of the Unity object that receives UnitySendMessage calls; while null or empty,
     * callUnityFunc drops messages and only logs.
     */
    private  String _gameObjectName = null;
    /** Wake-up data that arrived before setUnityGameObjectName; sent there once. */
    private String _wakeUpJson = null;
    /**
     * 0 means no room id. It is set only from a "roomid=<number>" query on a launch or new intent
     * and reset by clearRoomID.
     */
    private int RoomID = 0;//appwakeup
    //第三方支付
    public String wxAppId="";
    /**
     * Set together with wxAppId by InitPaySdk.
     */
    public String wxPartner = "";

    /**
     * 获取被拉起时带回的参数
     */
    AppWakeUpAdapter wakeUpAdapter = new AppWakeUpAdapter() {
        // Builds the same JSON shape as GameApplication.json. If Unity's object has no name yet,
        // the string is held for setUnityGameObjectName; a second wake-up before naming replaces
        // the first.
        @Override
        public void onWakeUp(AppData appData) {

            //获取渠道编号
            String channelCode = appData.getChannel();
            //获取自定义数据
            String bindData = appData.getData();

            JSONObject json = new JSONObject();
            try {
                json.put("errCode", "0");
                json.put("bindData", bindData);
                json.put("channelCode", channelCode);
                Log.d("onWakeUp OpenInstall","bindData : " + "bindData = " + bindData);
                // Without this hold, callUnityFunc would only log and the wake-up data would be
                // lost.
                if (TextUtils.isEmpty(_gameObjectName)) {
                    _wakeUpJson = json.toString();
                } else {
                    callUnityFunc("OnGetShareParam",json.toString());
                }
            } catch (Exception e) {
            }

            Log.d("OpenInstall", "getWakeUp : wakeupData = " + appData.toString());
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState)
    {

            super.onCreate(savedInstanceState);

        //获取当前安装可以被唤醒时的参数
        if(GameApplication.json != null){
            // _gameObjectName starts null and is set only by setUnityGameObjectName, so unless
            // that has already run this call only logs; setUnityGameObjectName sends the same data
            // again.
            callUnityFunc("OnGetShareParam",GameApplication.json.toString());
        }

        // Hands the launch intent to OpenInstall; any wake-up data is delivered to wakeUpAdapter.
        OpenInstall.getWakeUp(getIntent(), wakeUpAdapter);
        WXUtility.wxInit(this);
        //appwakeup
        {
            Intent intent = getIntent();
            String scheme = intent.getScheme();
            Uri uri = intent.getData();

            System.out.println("MainActivity------->onCreate:");
            System.out.println("scheme:" + scheme);
            if (uri != null) {
                String queryString = uri.getQuery();
                // Queries under 7 characters are skipped. Example: "roomid=1234" splits into
                // [roomid, 1234] and RoomID becomes 1234; "roomid=12&x=1" splits into 3 parts and
                // is ignored; "roomid=" passes the length test but splits into one part, since
                // split drops trailing empty strings.
                if (queryString != null && queryString.length() >= 7) {
                    String[] values = queryString.split("=");
                    Log.i(Constants.LOG_TAG,"values.length:" + values.length);
                    if (values.length == 2 && values[0].equals("roomid"))
                    {
                        try {
                            Log.i(Constants.LOG_TAG,"roomID:" + values[1]);
                            // A non-numeric or out-of-int-range value throws, is printed, and
                            // leaves the earlier RoomID unchanged.
                            RoomID = Integer.parseInt(values[1]);
                        } catch (NumberFormatException e) {
                            System.out.println(e);
                        }
                    }
                }
                Log.i(Constants.LOG_TAG,"RoomID:" + RoomID);
                Log.i(Constants.LOG_TAG,"queryString:" + queryString);
            }
        }
    }

    protected void onDestroy ()
    {
        super.onDestroy();

        wakeUpAdapter = null;
    }

    /**
     * Only PhotoPicker's album, camera and crop request codes are forwarded to it; other results
     * go only to the base class.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( requestCode == PhotoPicker.ACTIVITY_REQUEST_CODE_ALBUM || requestCode == PhotoPicker.ACTIVITY_REQUEST_CODE_CAMERA || requestCode == PhotoPicker.ACTIVITY_REQUEST_CODE_CROP )
            PhotoPicker.onPickedResult(requestCode, resultCode, data);
    }



    @Override
    protected void onNewIntent(Intent intent) {
        // Handles a link that reaches the already running activity, with the same wake-up and
        // roomid parsing as onCreate. setIntent is not called, so getIntent() still returns the
        // first launch intent.
        OpenInstall.getWakeUp(intent, wakeUpAdapter);

        //appwakeup
        {
            String scheme = intent.getScheme();
            Uri uri = intent.getData();

            System.out.println("MainActivity------->onNewIntent:");
            System.out.println("scheme:" + scheme);
            if (uri != null) {
                String queryString = uri.getQuery();
                if (queryString != null && queryString.length() >= 7) {
                    String[] values = queryString.split("=");
                    // Same rule as in onCreate: exactly one "=" with the key roomid; a bad number
                    // keeps the earlier RoomID.
                    if (values.length == 2 && values[0].equals("roomid")) {
                        try {
                            Log.i(Constants.LOG_TAG,"roomID:" + values[1]);
                            RoomID = Integer.parseInt(values[1]);
                        } catch (NumberFormatException e) {
                            System.out.println(e);
                        }
                    }
                }
                Log.i(Constants.LOG_TAG,"queryString:" + queryString);
            }
        }
        //appwakeup end

    }

    public void showToast(String str)
    {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends one string argument to the method func on the named Unity object; with no name set,
     * nothing is sent.
     */
    public  void callUnityFunc( String func, String para)
    {
        if (!TextUtils.isEmpty(_gameObjectName))
        {
            UnityPlayer.UnitySendMessage(_gameObjectName, func, para);
        }
        else
        {
            Log.i(Constants.LOG_TAG, "Unity对象为空  错误代码：1");
        }
    }

    /**
     * Sets the receiver and flushes data that came before it: the install data on every call,
     * since GameApplication.json is never cleared, and the held wake-up JSON once, as it is nulled
     * after sending.
     */
    public  void setUnityGameObjectName(String objName)
    {
        _gameObjectName = objName;

        //获取当前安装可以被唤醒时的参数
        if(GameApplication.json != null){
            callUnityFunc("OnGetShareParam",GameApplication.json.toString());
        }
        if (_wakeUpJson != null) {
            callUnityFunc("OnGetShareParam", _wakeUpJson);
            _wakeUpJson = null;
        }
    }

    public void startWating(String info)
    {
        // Each call creates a new dialog and first dismisses the one still shown.
        cancelWaiting();
        _progress = new ProgressDialog(this);
        if (!TextUtils.isEmpty(info))
        {
            _progress.setMessage(info);
        }
        _progress.show();
    }

    /**
     * Does nothing when no dialog is held; nulling the field makes a second call a no-op.
     */
    public static void cancelWaiting()
    {
        if (_progress != null)
        {
            _progress.dismiss();
            _progress = null;
        }
    }

    public void GetTaiJiDunIPAndPort(String ip, int port, int files, String path)
    {

    }

    /**
     * The ids are stored in the public fields before WXUtility.PayInit is called with this
     * activity.
     */
    public void InitPaySdk(String appId,String partnerId)
    {
        wxAppId = appId;
        wxPartner = partnerId;
        WXUtility.PayInit(this);
    }


    /**
     * The waiting dialog stays up until cancelWaiting is called.
     */
    public void requestWXLogin(){
        startWating("微信登录中 ...");
        WXUtility.wxLoginImpl();
    }

    //第三方支付

    public void requestPay(String goods_id,
                           String goods_name,
                           String goods_desc,
                           String quantifier,
                           String cp_order_id,
                           String callback_url,
                           String extras_params,
                           String price,
                           String amount,
                           String count,
                           String server_name,
                           String server_id,
                           String game_role_name,
                           String game_role_id,
                           String game_role_balance,
                           String vip_level,
                           String game_role_level,
                           String party_name )
    {
        // Only extras_params picks the channel: "1" passes cp_order_id to aliPay as its order
        // info, "2" passes it to WXUtility.weChatPay, and any other value does nothing. A null
        // extras_params throws.
        if (extras_params.equals( "1"))
        {
            aliPay(cp_order_id);
        }
        else if (extras_params.equals( "2"))
        {
            WXUtility.weChatPay(cp_order_id);
        }
    }
    public static final File GetFileFromLocal(String localPath){
        return new File(localPath);
    }
    ArrayList<File> files=new ArrayList<File>();
    /**
     * Six path slots filled on each ShareMutilPic call and then copied for its worker thread.
     */
    String[] stringItem=new String[6];
    /**
     * flag 0 opens WeChat's chat share screen and any other value the timeline screen, where
     * fileName is added as the Kdescription extra. Empty paths are skipped; a null path throws on
     * the worker thread.
     */
    public void ShareMutilPic(final  int flag,final String fileName,String Image1,String Image2, String Image3, String Image4, String Image5,String Image6){

        if (!WXUtility.api.isWXAppInstalled())
        {
            Toast.makeText(MainActivity.this, "您还没有安装微信", Toast.LENGTH_SHORT).show();
        }
        else
        {
            stringItem[0]=Image1;
            stringItem[1]=Image2;
            stringItem[2]=Image3;
            stringItem[3]=Image4;
            stringItem[4]=Image5;
            stringItem[5]=Image6;
            // Builds the share intent off the main thread, from this share's own copy of the
            // paths and its own list of files, so that a second share changes neither.
            final String[] stringItem = this.stringItem.clone();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<File> files = new ArrayList<File>();
                    for (int i=0;i<stringItem.length;i++)
                    {
                        if( !stringItem[i].isEmpty() )
                        {
                            File file=GetFileFromLocal(stringItem[i]);
                            files.add(file);
                        }
                    }
                    //这个界面可以转发给微信好友和微信朋友圈
                    Intent intent = new Intent();
                    ComponentName comp;
                    if(flag==0)
                    {
                        //分享到微信朋友列表
                        comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");

                    }
                    //分享到朋友圈
                    else
                    {
                        comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                        intent.putExtra("Kdescription",fileName);
                    }
                    intent.setComponent(comp);
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("image/*");
                    ArrayList<Uri> imageUris = new ArrayList<Uri>();
                    for (File f : files) {
                        imageUris.add(Uri.fromFile(f));
                    }
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,imageUris);
                    startActivity(intent);
                }
            }).start();

        }

    }
    /* 按最大边长600缩小解码图片
   */
    public Bitmap decodeFile(String path)throws IOException {
        int IMAGE_MAX_SIZE=600;
        File f = new File(path);
        //decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass fills only o.outWidth and o.outHeight without allocating pixels; the file
        // is opened again for the real decode.
        o.inJustDecodeBounds = true;
        FileInputStream fis = new FileInputStream(f);
        BitmapFactory.decodeStream(fis, null, o);
        fis.close();

        //Find the correct scale value. It should be the power of 2.
        int scale = 1;
        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
            // The exponent is round(log2(max side / 600)). Example: 3000×2000 gives log2(5) ≈
            // 2.32, rounded to 2, so scale 4 and a 750×500 result; because of rounding a side can
            // stay above 600.
            scale = (int) Math.pow(
                    2,
                    (int) Math.round(Math.log(IMAGE_MAX_SIZE
                            / (double) Math.max(o.outHeight, o.outWidth))
                            / Math.log(0.5)));
        }

        //decoding with inSampleSize;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // inSampleSize keeps every scale-th pixel in each direction, so memory falls by about
        // scale squared.
        o2.inSampleSize = scale;
        fis = new FileInputStream(f);
        Bitmap b = BitmapFactory.decodeStream(fis, null, o2);
        fis.close();
        return b;
    }

    /**
     * Sends the fully decoded image, with a thumbnail cropped from a copy scaled to
     * smallWidth×smallHigh. If the path does not decode, bmp is null and Bitmap.createScaledBitmap
     * throws.
     */
    public void SharePictrue(final String localPath,final boolean isSharedCircle,final int smallWidth,final int smallHigh,final int needImageSize)
    {
        int flag=SendMessageToWX.Req.WXSceneSession;
        if(isSharedCircle)
        {
            flag=SendMessageToWX.Req.WXSceneTimeline;

        }

        Bitmap bmp=BitmapFactory.decodeFile(localPath);
        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        Bitmap sourceBitmap = Bitmap.createScaledBitmap(bmp, smallWidth,smallHigh, true);
        bmp.recycle();
        // Lowers the quality from 100 until the thumbnail is at most needImageSize KB, or 0 is reached.
        int imageSize = Integer.MAX_VALUE;
        for(int quality = 100 ; imageSize > needImageSize && quality >= 0; quality--)
        {
            msg.thumbData = bmpToByteArray(sourceBitmap, false, quality);
            // Integer division rounds down, so with needImageSize 32 the loop stops at the first
            // quality whose JPEG is under 33 KB.
            imageSize = msg.thumbData.length/1024;
        }
        sourceBitmap.recycle();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tags the request with "img" followed by the current millisecond count.
        req.transaction = buildTransaction("img");

        req.message = msg;
        req.scene = flag;

        WXUtility.api.sendReq(req);
    }

    public  void ShareWebPage(String url, String title, String description, String icon, boolean isSharedCircle)
    {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        // The launcher icon is looked up by name and shrunk to at most 30 KB for the thumbnail.
        int resId = SystemUtilsOperation.getResId("ic_launcher","drawable");

        msg.thumbData = bmpToByteArray(BitmapFactory.decodeResource(getResources(), resId), 30);
        Log.i(Constants.LOG_TAG, "Unity thumbData.length = "+ msg.thumbData.length);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = isSharedCircle? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        Log.i(Constants.LOG_TAG, "Unity sendReq ");
        // When checkArgs rejects the request, nothing is sent and only a log line is written.
        if(req.checkArgs()){
            WXUtility.api.sendReq(req);
        }else {
            Log.i(Constants.LOG_TAG, "Unity sendReq fail");
        }

    }


    //缩小bitmap
    public static byte[] bmpToByteArray(Bitmap bmp, int needImageSize_kb) {
        // Redraws bmp into an RGB_565 bitmap at most 180 px high, keeping the aspect ratio, then
        // lowers the JPEG quality until it fits the byte limit.
        int needImageSize_byte = needImageSize_kb*1024;
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int MAX_HEIGHT = 180;
        // Width follows the ratio and is truncated: 1200×600 gives a ratio of 2.0, so 180 high and
        // 360 wide.
        float scale=(float)width/(float)height;
        if(height>MAX_HEIGHT)
        {
            height=MAX_HEIGHT;
            width = (int) (height* scale);
        }

        Bitmap localBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas localCanvas = new Canvas(localBitmap);
        localCanvas.drawBitmap(bmp, null, new Rect(0, 0, width,  height), null);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        localBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);

        // Retries at 91, 81 and so on down to 1 while the JPEG is over the limit; after the try at
        // 1, quality is -9 and the loop stops, returning the last output even if still too big.
        // The logged quality is 10 below the last one used, or 91 when the first output at 100
        // already fits.
        int quality = 91;
        while(output.toByteArray().length > needImageSize_byte)
        {
            if( quality <= 0 ) break;
            output.reset();
            localBitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
            quality = quality - 10;
        }
        Log.i(Constants.LOG_TAG,"bmpToByteArray-----> quality:" + quality);
        byte[] arrayOfByte = output.toByteArray();

        try
        {
            output.close();
        }
        catch (Exception e) {
        }
        return arrayOfByte;
    }

    //裁切bitmap
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle, int quality) {

        // Takes the top-left square with side min(width, height). For example, 800×600 gives its
        // left 600×600. The output is a JPEG at the given quality.
        int width = 0;
        int height = 0;

        if( bmp.getHeight() > bmp.getWidth() )
        {
            width = bmp.getWidth();
            height = bmp.getWidth();
        }
        else
        {
            width = bmp.getHeight();
            height =  bmp.getHeight();
        }

        Bitmap localBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        Canvas localCanvas = new Canvas(localBitmap);

        Rect src = new Rect(0, 0, width,  height);
        Rect dst = new Rect(0, 0, width, height);
        localCanvas.drawBitmap(bmp, src, dst, null);

        // When needRecycle is true the caller's bitmap can't be used after this call; SharePictrue
        // passes false because it compresses the same source again at each quality.
        if (needRecycle) {
            bmp.recycle();
        }

        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        localBitmap.compress(Bitmap.CompressFormat.JPEG,
                quality, localByteArrayOutputStream);
        localBitmap.recycle();
        byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
        try {
            localByteArrayOutputStream.close();
        } catch (Exception e) {
        }

        return arrayOfByte;
    }
    private static String buildTransaction(final String type) {
        // A null type gives just the millisecond count; two calls in the same millisecond return
        // the same string.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    //all share end

    public int getRoomID(){
        return RoomID;
    }

    public void clearRoomID(){
        // Resets to the initial 0; a later intent without a valid roomid query leaves it at 0.
        RoomID = 0;
    }

//----------------------------------支付宝支付----------------------------------------------------

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            // The Handler was created without a Looper argument while the activity was being
            // built, so it runs on the main thread and its toasts can be shown there.
            switch (msg.what) {
                case Constants.SDK_PAY_FLAG: {
                    // For SDK_PAY_FLAG, msg.obj is the Map returned by PayTask.payV2. Any status
                    // other than "9000", including a user cancel, shows the failure toast.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(MainActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case Constants.SDK_AUTH_FLAG: {
                    // Both branches put the auth code in the toast, whether or not authorization
                    // succeeded.
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(MainActivity.this,
                                "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT)
                                .show();

                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(MainActivity.this,
                                "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();

                    }
                    break;
                }
                default:
                    break;
            }
        };
    };

    /**
     * orderInfo is the cp_order_id that requestPay receives. PayTask.payV2 blocks until the Alipay
     * flow ends, so it runs on a new thread; its result map goes to mHandler with SDK_PAY_FLAG so
     * that the toast is shown on the main thread.
     */
    private void aliPay(final String orderInfo){ // 订单信息
        Log.i(Constants.LOG_TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> alipay: " +orderInfo);

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(MainActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("thirdPay",result.toString());

                Message msg = new Message();
                msg.what = Constants.SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

// 在子线程中调用支付

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

//----------------------------------支付宝支付--------------end--------------------------------------

}
