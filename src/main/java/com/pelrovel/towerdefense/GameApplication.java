/*
 * Initializes OpenInstall and asks it for install-time data, but only in the app's main process,
 * so other processes of the app skip both calls. A non-empty result without error is stored in the
 * static json field as errCode, bindData and channelCode, the same shape MainActivity builds for
 * wake-ups. MainActivity reads the field both in its onCreate and in setUnityGameObjectName, so
 * the data still reaches Unity if it arrives before the Unity object is named.
 */
package com.pelrovel.towerdefense;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppInstallListener;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

import org.json.JSONObject;

public class GameApplication extends Application
{
    /**
     * Stays null until the install callback succeeds with non-empty data; readers test for null
     * before sending it.
     */
    public static JSONObject json=null;
    @Override
    public void onCreate()
    {
        super.onCreate();
        //init OpenInstall only need call init in the main process
        if (this.isMainProcess()) {
            OpenInstall.init(this);
            OpenInstall.getInstall(new AppInstallListener() {
                @Override
                public void onInstallFinish(AppData appData, Error error) {
                    if (error == null) {
                        if (appData != null && !appData.isEmpty()) {
                            String channelCode = appData.getChannel();
                            String bindData = appData.getData();

                            // errCode is set to "0" only on this success path; on an error the
                            // field is left as it was and only a log line is written.
                            json = new JSONObject();

                            try {
                                Log.d("onCreate OpenInstall","bindData : " + "bindData = " + bindData);

                                json.put("errCode", "0");
                                json.put("bindData", bindData);
                                json.put("channelCode", channelCode);
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        Log.e("OpenInstall", "getInstall : errorMsg = " + error.toString());
                    }
                }
            });
        }
    }

    /**
     * Finds this pid among the running app processes and compares that process's name with the
     * package name, which the main process carries. Returns false if the pid is not listed.
     */
    public boolean isMainProcess() {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return this.getApplicationInfo().packageName.equals(appProcess.processName);
            }
        }
        return false;
    }
}
