/*
 * Bridges Unity script calls to Android services: clipboard, a push service, asset bytes, video
 * and web activities, launching other apps, APK install with the unknown-sources permission flow,
 * HTTP download and upload, photo picking, battery and signal levels, and sound effects. init()
 * must run first. It stores the Unity activity, the application context, the asset manager, the
 * clipboard manager, the network state and the sound player in static fields that the other
 * methods read. Many methods return early or give 0 or "" when those fields are null. Asynchronous
 * results go back to Unity through UnityPlayer.UnitySendMessage, which calls a method named after
 * the callback on the GameObject named by the caller, with a JSON string or "" as argument.
 */
package com.torvilia.unityplugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemUtilsOperation {
    /**
     * Action used by both startPushNotificationService and stopPushNotificationService; both must
     * use the same action and package so that stop matches the service that start launched.
     */
    public static String PNS_ACTION = "com.torvilia.unityplugin.pns";
    /**
     * Application context taken from the activity in init; because it is not an activity context,
     * every startActivity made through it needs FLAG_ACTIVITY_NEW_TASK.
     */
    public static Context			_contextUnity = null;
    /**
     * Activity captured once in init from UnityPlayer.currentActivity; installApk and the photo
     * picker start their work from it.
     */
    public static Activity			_activityUnity = null;
    /**
     * Set only when init found a context; until then the clipboard methods do nothing or return
     * "".
     */
    private static ClipboardManager _clipBoardMgr = null;
    /**
     * Used by GetAssetBundle, which dereferences it directly, so init must have run with a
     * non-null activity.
     */
    public static AssetManager		_assetManager = null;

    // 测试打印用的字符串。
    public static String		_strLog = "";
    /**
     * Non-null only between registerBatteryChangeReceiver and unregisterBatteryChangeReceiver;
     * getBatteryRemainingPower reports 0 outside that window.
     */
    public static BatteryChangedReceiver _batteryChangedReceiver = null;
    /**
     * Created in init only when a context exists; the signal-level getters return 0 while it is
     * null.
     */
    public static PhoneNetworkState _phoneNetworkState = null;
    /**
     * Created in init even when the activity is null, so the sound methods depend only on init
     * having been called.
     */
    public static SoundEffect _soundEffectPlayer = null;

    // 更新APK过程中保存的文件名。
    static String _apkFileName = "";

    /**
     * Call after the Unity activity exists and before any other method here; values are captured
     * once, so a later call refreshes them.
     */
    public static void init() {
        Log.d("asyncdownload", "SystemUtilsOperation init:");
        // When currentActivity is null, context and asset manager keep their earlier values, which
        // on a first call are null.
        _activityUnity = UnityPlayer.currentActivity;
        if (_activityUnity != null) {
            // The application context outlives the activity, which is why it, not the activity, is
            // kept for system services and for starting activities.
            _contextUnity = _activityUnity.getApplicationContext();
            _assetManager = _activityUnity.getAssets();
        }

        if (_contextUnity != null) {
            _clipBoardMgr = (ClipboardManager) _contextUnity.getSystemService(Context.CLIPBOARD_SERVICE);
            _phoneNetworkState = new PhoneNetworkState(_activityUnity);
        }
        // The sound player is built even if the activity is null, unlike the clipboard manager and
        // network state above.
        _soundEffectPlayer = new SoundEffect(100,_activityUnity);
    }

    /**
     * Puts the text on the clipboard as a plain-text clip labelled "simple text"; if init found no
     * context the text is dropped silently.
     */
    public static void copyString2Clipboard(String strContent) {
        ClipData objClip = ClipData.newPlainText("simple text", strContent);
        if (_clipBoardMgr != null) _clipBoardMgr.setPrimaryClip(objClip);
    }

    /**
     * Joins the text of every clip item in order, so items "ab" and "cd" yield "abcd"; it returns
     * "" when there is no clipboard manager or no primary clip.
     */
    public static String getStringFromClipboard() {
        if (_clipBoardMgr == null) return "";
        if (!_clipBoardMgr.hasPrimaryClip()) return "";
        ClipData objPrimClipData = _clipBoardMgr.getPrimaryClip();
        int nCount = objPrimClipData.getItemCount();
        String strRlt = "";
        for (int i = 0; i < nCount; ++i) {
            ClipData.Item item = objPrimClipData.getItemAt(i);
            // coerceToText also turns URI and intent items into text, so clips that are not plain
            // text still contribute to the result.
            CharSequence chSeq = item.coerceToText(_contextUnity);
            strRlt += chSeq;
        }
        return strRlt;
    }

    /**
     * Returns _strLog, which starts as "" and is read-only from the methods shown here.
     */
    public static String getLog() {
        return _strLog;
    }

    ///// Push。Begin

    public boolean isPushServiceRunning() {
        // An instance method reading static state: it returns false without a context, otherwise
        // true when any running service has the push service's class name.
        if (_contextUnity == null) return false;
        boolean isServiceRunning = false;
        ActivityManager manager = (ActivityManager)
                _contextUnity.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE as the limit keeps the list from being cut short before the wanted
        // service is seen.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // The comparison uses the fully qualified class name, so moving or renaming the
            // service class makes this check always false.
            if ("com.torvilia.unityplugin.PushNotificationService".equals(service.service.getClassName()))
                isServiceRunning = true;
        }
        return isServiceRunning;
    }

    public void startPushNotificationService(String strContent) {
        // Starting is skipped while the service already runs, so the first jsText content stays in
        // effect until the service is stopped.
        if (isPushServiceRunning() || (_contextUnity == null)) return;
        Intent intent = new Intent();
        intent.setAction(PNS_ACTION);
        // Setting the package makes the intent resolve only within this app; service intents with
        // neither component nor package are rejected from Android 5.0 on.
        intent.setPackage(_contextUnity.getPackageName());
        // The push content reaches the service as the string extra "jsText".
        intent.putExtra("jsText", strContent);
        _contextUnity.startService(intent);
    }

    /**
     * Builds the same action-plus-package intent as the start call; without a context nothing
     * happens.
     */
    public void stopPushNotificationService() {
        if (_contextUnity == null) return;
        Intent service = new Intent();
        service.setAction(PNS_ACTION);
        service.setPackage(_contextUnity.getPackageName());
        _contextUnity.stopService(service);
    }

    ///// Push。End

    private static byte[] readBytes(InputStream inputStream) {
        // Reads the stream to its end into a byte array, closing the stream on success and on
        // error, so the caller never closes it. The buffer is at least 1024 bytes and larger when
        // available() reports more: with 5000 bytes available the buffer is 5000 bytes and one
        // read can take them all.
        int len;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // available() can be 0, which would make every read return 0 and never end.
            byte[] buf = new byte[Math.max(inputStream.available(), 1024)];
            while ((len = inputStream.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
            output.close();
            inputStream.close();
        }catch(IOException e)
        {
            // A read error gives no bytes rather than part of them.
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            return null;
        }

        return output.toByteArray();
    }
    /**
     * Opens a file under the APK's assets by its path relative to the assets folder and returns
     * all its bytes. It returns null when the asset cannot be opened, with the message logged
     * under the "unity" tag, and also when readBytes hits a read error.
     */
    public static byte[] GetAssetBundle(String name)
    {

        InputStream ins = null;
        try{

            ins = _assetManager.open(name);
        }
        catch (IOException e)
        {
            Log.v("unity", e.getMessage());
            return null;
        }
        return readBytes(ins);
    }
    /**
     * Looks a resource up by name and type in this app's own package, e.g. ("icon", "drawable"); 0
     * means either no context or no such resource, as getIdentifier returns 0 when nothing
     * matches.
     */
    public static int getResId(String strName, String strResType) {
        if (_contextUnity != null)
            return _contextUnity.getResources().getIdentifier(strName, strResType, _contextUnity.getPackageName());
        return 0;
    }

    /**
     * Hands every argument to MyVideoActivity as an extra under a key equal to the parameter name;
     * that activity must read the same keys. Without a context nothing starts.
     */
    public static void startPlayVideo(String video, int videoClipCount, int videoWidth, int videoHeight,
                                      int screenWidth, int screenHeight, int mode, String goName) {
        if (_contextUnity == null) return;
        Intent intent = new Intent(_contextUnity,MyVideoActivity.class);

        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("video",video);
        intent.putExtra("videoClipCount", videoClipCount);
        intent.putExtra("videoWidth", videoWidth);
        intent.putExtra("videoHeight", videoHeight);
        intent.putExtra("screenWidth", screenWidth);
        intent.putExtra("screenHeight",screenHeight);
        intent.putExtra("mode",mode);
        intent.putExtra("goName",goName);
        _contextUnity.startActivity(intent);

    }

    /**
     * Opens MyWebViewActivity with the url, toolbar visibility and GameObject name as extras under
     * matching keys; without a context nothing starts.
     */
    public static void openWebView(String url,boolean tbVisible,String goName) {
        if (_contextUnity == null) return;
        Intent intent = new Intent(_contextUnity,MyWebViewActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url",url);
        intent.putExtra("tbVisible",tbVisible);
        intent.putExtra("goName",goName);
        _contextUnity.startActivity(intent);
    }

    /**
     * Builds an explicit intent for the first activity of packageName that answers ACTION_MAIN
     * with the given category, e.g. Intent.CATEGORY_LAUNCHER. It returns null without a context or
     * when that package has no such activity.
     */
    private static Intent getAppOpenIntentByPackageName(String packageName,String category){
        if (_contextUnity == null) return null;
        String mainAct = null;
        PackageManager pkgMag = _contextUnity.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(category);
        // Flags are set before the query and stay on the returned intent, so callers can start it
        // from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // The query returns matching activities from all visible apps; the loop keeps only the
        // first one in packageName.
        List<ResolveInfo> list = pkgMag.queryIntentActivities(intent,
                PackageManager.GET_ACTIVITIES);
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo info = list.get(i);
            if (info.activityInfo.packageName.equals(packageName)) {
                mainAct = info.activityInfo.name;
                break;
            }
        }

        // isEmpty covers both no match, where mainAct stays null, and an empty class name.
        if (TextUtils.isEmpty(mainAct)) {
            return null;
        }
        // The explicit component limits the start to that one activity instead of a chooser over
        // every match.
        intent.setComponent(new ComponentName(packageName, mainAct));
        return intent;
    }

    /**
     * Returns true only when a matching activity was found and started; extraInfo reaches the
     * other app as the string extra "extraInfo".
     */
    public static boolean openPackage(String packageName,String category,String extraInfo) {
        if (_contextUnity == null) return false;

        Intent intent = getAppOpenIntentByPackageName(packageName,category);
        boolean bRet = false;
        if (intent != null) {
            Bundle bundle = new Bundle();
            bundle.putString("extraInfo",extraInfo);
            intent.putExtras(bundle);

            _contextUnity.startActivity(intent);
            bRet = true;
        }
        return bRet;
    }

    // 初始化网络库。begin
    public static void initAsyncHttpClient(String baseUrl)
    {
        // The context must already be set by init, or null is handed to the client; the base URL
        // goes into the client's static field and affects later requests.
        AsynchronousHttpClient.init(_contextUnity);
        AsynchronousHttpClient.BASE_URL = baseUrl;
    }

    // 初始化网络库。end
    public static boolean startInstallAPK(String apkAbsolutePath)
    {
        // Returns true only when the installer intent was launched. On Android 8.0 and later
        // without install permission it starts the permission request and returns false, so the
        // caller has to call again once the user allows it. Without an activity it returns false
        // at once.
        if (_activityUnity == null) return false;
        //对8.0的新规区分处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!isHasInstallPermissionWithO(_contextUnity)) {
                //请求安装未知应用来源的权限
                requestInstallPermission();
            }else{
                return installApk(apkAbsolutePath);
            }
        }else{
            return installApk(apkAbsolutePath);
        }

        return false;
    }

    /**
     * Launches the system installer for the APK at the given path, showing a toast and returning
     * false when the file is missing.
     */
    private static boolean installApk(String apkAbsolutePath) {
        Intent intentInstall = new Intent();
        intentInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentInstall.setAction(Intent.ACTION_VIEW);

        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            File apkFile = new File(apkAbsolutePath);
            if (!apkFile.exists())
            {
                Toast.makeText(_contextUnity, "【错误】文件路径不存在: " + apkAbsolutePath, Toast.LENGTH_SHORT).show();
                return false;
            }
            uri = Uri.fromFile(apkFile);
        }else {
            File path = new File(apkAbsolutePath);
            if (!path.exists())
            {
                Toast.makeText(_contextUnity, "【错误】文件路径不存在: " + apkAbsolutePath, Toast.LENGTH_SHORT).show();
                return false;
            }
            // The authority must match a FileProvider declared for this app, and the path must lie
            // inside one of its configured paths, otherwise getUriForFile throws
            // IllegalArgumentException.
            uri = FileProvider.getUriForFile(_contextUnity, "com.pelrovel.installapk.fileprovider",path);

            // Grants the installer access to the content URI for the lifetime of this intent.
            intentInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // The APK MIME type routes the intent to the package installer.
        intentInstall.setDataAndType(uri, "application/vnd.android.package-archive");
        _activityUnity.startActivity(intentInstall);
        return true;
    }

    /**
     * Returns false for a null context, the per-app unknown-sources setting on Android 8.0 and
     * later, and true below 8.0, where no per-app setting exists.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static boolean isHasInstallPermissionWithO(Context context) {
        if (context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    /**
     * When shouldShowRequestPermissionRationale is true it asks through the runtime permission API
     * with request code 1334; otherwise it shows the dialog leading to settings. Any result is
     * delivered to the Unity activity's callbacks, not to this class.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void requestInstallPermission() {
        //先获取是否有安装未知来源应用的权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity,android.Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
                    //申请权限
                    ActivityCompat.requestPermissions(UnityPlayer.currentActivity,new String[]{android.Manifest.permission.REQUEST_INSTALL_PACKAGES},1334);
            } else {
                   gotoAppDetailAct();
            }
        }
    }

    /**
     * Shows a dialog whose positive button opens this app's unknown-sources settings page and
     * whose negative button only closes the dialog. Neither path retries the install;
     * startInstallAPK must be called again afterwards.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void gotoAppDetailAct() {
                AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
                builder.setMessage("为了正常升级版本，请点击设置按钮，允许安装未知来源应用，本功能只限用于版本升级");
                builder.setTitle("提示");
                builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        // Uri.fromParts gives "package:" plus this app's package name, which tells
                        // the settings screen to show the toggle for this app only.
                        Uri packageURI = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
                        intent.setData(packageURI);
                        // The settings result comes back to the Unity activity with request code
                        // 133.
                        UnityPlayer.currentActivity.startActivityForResult(intent, 133);
                        UnityPlayer.currentActivity.requestPermissions(new String[]{android.Manifest.permission.REQUEST_INSTALL_PACKAGES}, 133);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();

    }

    /**
     * Turns each download callback into a UnitySendMessage call of the same name on
     * gameObjectName. onProgress sends {currentSize,totalSize}, onFailure {statusCode,msg},
     * onSuccess {statusCode,filePath,msg}, and onStart, onFinish and onRetry send "". An empty
     * GameObject name suppresses messages but not the vibration.
     */
    public static void asyncDownloadFile(String url,boolean relativeUrl,String destPath, boolean relativePath, String destFileName, final int vibrator, final String gameObjectName) {
        Log.d("asyncdownload", "asyncDownloadFile begin url:" + url);
        // Widened to long for Vibrator.vibrate, which takes milliseconds, and kept final for use
        // inside the handler.
        final long vibratorTime = vibrator;
        AsynchronousHttpClient.downloadFile(url, relativeUrl, destPath, relativePath, destFileName, new AsynchronousHttpClient.ProgressHandler() {
            @Override
            public void onProgress(long currentSize, long totalSize) {
                JSONObject json = new JSONObject();
                try {
                    json.put("currentSize", currentSize);
                    json.put("totalSize", totalSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(gameObjectName)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "onProgress", json.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, String msg) {
                JSONObject json = new JSONObject();
                try {
                    json.put("statusCode", statusCode);
                    json.put("msg", msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(gameObjectName)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "onFailure", json.toString());
                }
            }

            @Override
            public void onSuccess(int statusCode, File file, String msg) {
                Log.d("asyncdownload","********* onSuccess");
                // Vibrates for vibratorTime milliseconds only when it is positive, e.g. 200 gives
                // 200 ms and 0 gives none; this reads _contextUnity, so init must have run.
                if (vibratorTime > 0) {
                    Vibrator vibrator=(Vibrator)SystemUtilsOperation._contextUnity.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(vibratorTime);
                }
                // The absolute path lets the Unity side open the saved file directly, whatever
                // destination was requested.
                String path = file.getAbsolutePath();
                JSONObject json = new JSONObject();
                try {
                    json.put("statusCode", statusCode);
                    json.put("filePath", path);
                    json.put("msg", msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(gameObjectName)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "onSuccess", json.toString());
                }
            }

            @Override
            public void onStart() {
                if (!TextUtils.isEmpty(gameObjectName)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "onStart", "");
                }
            }

            @Override
            public void onFinish() {
                if (!TextUtils.isEmpty(gameObjectName)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "onFinish", "");
                }
            }

            @Override
            public void onRetry() {
                if (!TextUtils.isEmpty(gameObjectName)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "onRetry", "");
                }
            }

        });
    }

    /**
     * Picks the path mode from the file name: a name containing ".amr" downloads with relativePath
     * false, any other with true. A name containing ".apk" is remembered in _apkFileName, e.g.
     * "game.apk" is stored and downloaded with relativePath true. These are substring tests, so
     * "a.apk.tmp" matches too; without a context nothing is downloaded.
     */
    public static void asyncDownloadFile(String url,boolean relativeUrl,String destPath, String destFileName, final int vibrator, final String gameObjectName) {
        if (_contextUnity == null) return;

        boolean relativePath = true;
        if (destFileName.contains(".amr")) {
            relativePath = false;
        }
        // 进行更新apk的，记录下文件名字。
        if (destFileName.contains(".apk")) {
            _apkFileName = destFileName;
        }
        asyncDownloadFile(url, relativeUrl,destPath,relativePath, destFileName, vibrator, gameObjectName);
    }

    // 上传本地byte[]内存中的图片到网络 begin
    public static void asyncUploadFile(String url,boolean relativeUrl,String destFileName, byte[] content, final String gameObjectName)
    {
        // Uploads in-memory bytes under destFileName and forwards callbacks to gameObjectName with
        // the same JSON shapes as the download. onStart sends nothing, and a success always
        // carries an empty filePath.
        if (_contextUnity == null) return;

        AsynchronousHttpClient.upload(url, destFileName, relativeUrl, content, new AsynchronousHttpClient.ProgressHandler() {
            @Override
            public void onProgress(long currentSize, long totalSize) {
                JSONObject json = new JSONObject();
                try {
                    json.put("currentSize", currentSize);
                    json.put("totalSize", totalSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(gameObjectName)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "onProgress", json.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, String msg) {
                JSONObject json = new JSONObject();
                try {
                    json.put("statusCode", statusCode);
                    json.put("msg", msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(gameObjectName)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "onFailure", json.toString());
                }
            }

            @Override
            public void onSuccess(int statusCode, File file, String msg) {
                JSONObject json = new JSONObject();
                try {
                    json.put("statusCode", statusCode);
                    // An empty filePath keeps the success payload's keys the same as the
                    // download's, so Unity can parse both alike.
                    json.put("filePath", "");
                    json.put("msg", msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(gameObjectName)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "onSuccess", json.toString());
                }

            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
                if (!TextUtils.isEmpty(gameObjectName)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "onFinish", "");
                }
            }

            @Override
            public void onRetry() {
                if (!TextUtils.isEmpty(gameObjectName)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "onRetry", "");
                }
            }
        }
        );
    }
    // 上传本地byte[]内存中的图片到网络 end

    // 上传本地绝对路径文件到网络 begin
    public static void asyncUploadFile(String uploadUrl,boolean relativeUrl,String destFileName, String fileAbsolutePath, final String gameObjectName)
    {
        // Returns without any message when there is no context, the file does not exist, or it
        // cannot be opened. Only onFailure and onSuccess reach Unity; progress, start, finish and
        // retry are ignored.
        if (_contextUnity == null) return;

        File iFile = new File(fileAbsolutePath);
        if (!iFile.exists()) return;
        FileInputStream iStream = null;
        try {
            iStream = new FileInputStream(iFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // The open stream is handed to the client instead of reading the file into memory first.
        AsynchronousHttpClient.upload(uploadUrl,  destFileName, relativeUrl, iStream, new AsynchronousHttpClient.ProgressHandler() {
            @Override
            public void onProgress(long currentSize, long totalSize) {
            }

            @Override
            public void onFailure(int statusCode, String msg) {
                JSONObject json = new JSONObject();
                try {
                    json.put("statusCode", statusCode);
                    json.put("msg", msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(gameObjectName)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "onFailure", json.toString());
                }
            }

            @Override
            public void onSuccess(int statusCode, File file, String msg) {
                JSONObject json = new JSONObject();
                try {
                    json.put("statusCode", statusCode);
                    json.put("filePath", "");
                    json.put("msg", msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(gameObjectName)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "onSuccess", json.toString());
                }

            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onRetry() {
            }
        }
        );
        try {
            if (iStream != null) iStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    // 上传本地绝对路径文件到网络 end


    // 头像MSG。begin
    public static void pickPhotoFromAlbum(String compressFormat,boolean crop,int outputX,int outputY,final String gameObjectName)
    {
        // Any format string containing "jpg" or "jpeg" in any case selects JPEG, everything else
        // PNG: "JPG" lowers to "jpg" and gives JPEG, "webp" gives PNG.
        PhotoPicker.EPhotoCompressFormat eFmt = PhotoPicker.EPhotoCompressFormat.ePNG;

        String lcCmpFmt = compressFormat.toLowerCase(Locale.getDefault());
        if (lcCmpFmt.contains("jpg") || lcCmpFmt.contains("jpeg")) eFmt = PhotoPicker.EPhotoCompressFormat.eJPEG;
        pickImpl(PhotoPicker.EPhotoResource.eAlbums,eFmt,crop,outputX,outputY,gameObjectName);
    }

    /**
     * Same format rule as the album variant, but the photo comes from the camera.
     */
    public static void pickPhotoFromCamera(String compressFormat,boolean crop,int outputX,int outputY,final String gameObjectName)
    {
        PhotoPicker.EPhotoCompressFormat eFmt = PhotoPicker.EPhotoCompressFormat.ePNG;

        String lcCmpFmt = compressFormat.toLowerCase(Locale.getDefault());
        if (lcCmpFmt.contains("jpg") || lcCmpFmt.contains("jpeg")) eFmt = PhotoPicker.EPhotoCompressFormat.eJPEG;
        pickImpl(PhotoPicker.EPhotoResource.eCamera,eFmt,crop,outputX,outputY,gameObjectName);
    }


    /**
     * Runs the picker from the Unity activity. A success with a file sends onSuccess with result
     * "success" and its path. A null file still sends onSuccess, with result "failure", an empty
     * path and a toast. A picker failure sends onFailure with {error,msg}.
     */
    private static void pickImpl(PhotoPicker.EPhotoResource ePhotoRes, PhotoPicker.EPhotoCompressFormat format, boolean crop, int outputX, int outputY, final String gameObjectName) {
        PhotoPicker.pick(_activityUnity, ePhotoRes, format,crop, outputX, outputY, new PhotoPicker.PickResultHandler() {

            @Override
            public void onSuccess(File file) {
                JSONObject json = new JSONObject();
                if (file != null)
                {
                    try {
                        json.put("result", "success");
                        // JSONObject stores the File object and writes its toString(), the
                        // absolute path, when serialized.
                        json.put("filePath", file.getAbsoluteFile());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                {
                    try {
                        json.put("result", "failure");
                        json.put("filePath", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The toast appears even when gameObjectName is empty and no message is sent.
                    Toast.makeText(_activityUnity, "临时文件生成错误", Toast.LENGTH_SHORT).show();
                }
                if (!TextUtils.isEmpty(gameObjectName)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "onSuccess", json.toString());
                }
            }

            @Override
            public void onFailure(int error, String msg) {
                JSONObject json = new JSONObject();
                try {
                    json.put("error", error);
                    json.put("msg", msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(gameObjectName)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "onFailure", json.toString());
                }
            }

        });
    }
    // 头像MSG。end


    // 电池电量。begin
    public static void registerBatteryChangeReceiver(){
        // Creates a fresh receiver and stores it in the field; ACTION_BATTERY_CHANGED is a sticky
        // broadcast, so the receiver gets the current battery state right at registration.
        if (_contextUnity == null) return;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        _batteryChangedReceiver = new BatteryChangedReceiver();
        _contextUnity.registerReceiver(_batteryChangedReceiver, intentFilter);
    }

    /**
     * Clears the field in all cases after unregistering, so getBatteryRemainingPower returns 0
     * until the next registration.
     */
    public static void unregisterBatteryChangeReceiver(){
        if (_contextUnity == null) return;
        if (_batteryChangedReceiver != null) _contextUnity.unregisterReceiver(_batteryChangedReceiver);
        _batteryChangedReceiver = null;
    }

    public static float getBatteryRemainingPower() {
        // Reports the receiver's own value while one is registered, and 0 when none is.
        return (_batteryChangedReceiver == null) ? 0 : _batteryChangedReceiver.getRemainingPower();
    }
    // 电池电量。end

    // Wifi信号、2/3/4G信号。begin
    public static int getWifiLevel(int numLevels){
        // numLevels is passed through to PhoneNetworkState; 0 is returned when init found no
        // context.
        return (_phoneNetworkState == null) ? 0 : _phoneNetworkState.getWIFILevel(numLevels);
    }
    public static int get4GLevel(int numLevels){
        // LTE strength scaled to numLevels by PhoneNetworkState, or 0 before a successful init.
        return (_phoneNetworkState == null) ? 0 :_phoneNetworkState.getLTEsignalStrength(numLevels);
    }
    // Wifi信号、2/3/4G信号。end


    // 音效接口。begin
    public static void PlaySound(int id,float volume)
    {
        // Delegates to the player created in init, so init must have run first.
        _soundEffectPlayer.playSound(id,volume);
    }
    public static int loadSound(String soundFilePath){
        // The returned id is what PlaySound and unloadSound take.
        return _soundEffectPlayer.loadSound(soundFilePath);
    }
    public static void unloadSound(int nDeleteID){
        // Frees the sound with the given id.
        _soundEffectPlayer.unloadSound(nDeleteID);
    }
    // 音效接口。end


    /**
     * 判断某安装包是否已经安装
     */
    private static boolean isAppInstalled(String packagename){
        // getPackageInfo throws NameNotFoundException for a package that is not installed, which
        // maps to false. From Android 11 on, packages hidden by package visibility rules also
        // count as not installed. The context is read directly, so init must have run.
        PackageInfo packageInfo;
        try {
            packageInfo = _contextUnity.getPackageManager().getPackageInfo(packagename, 0 );
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        if(packageInfo == null){
            return false;
        }else{
            return true;
        }
    }

    /**
     * 启动具体包名的应用，未安装时打开下载地址
     */
    public static void GoToOtherApp(String otherPackageName, String downloadUrl){
        // Does nothing for an empty package name. An installed app is opened through its launcher
        // activity; otherwise downloadUrl is opened with ACTION_VIEW by whatever app handles that
        // URI.
        if (TextUtils.isEmpty(otherPackageName)) return;

        if (isAppInstalled(otherPackageName)) {
            Intent i = getAppOpenIntentByPackageName(otherPackageName, Intent.CATEGORY_LAUNCHER);
            _contextUnity.startActivity(i);
        } else {
            Uri uri = Uri.parse(downloadUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is required because the application context, not an activity, starts the
            // viewer.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _contextUnity.startActivity(intent);
        }
    }

}
