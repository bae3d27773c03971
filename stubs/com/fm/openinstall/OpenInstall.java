// Stand-in for the OpenInstall SDK (stubs/), which no registry here serves. Its service's install
// match is stood in for by the system property "openinstall.install", a query such as
// "channelCode=c1&bindData=b1"; wake-up data comes from the link's own query.
package com.fm.openinstall;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fm.openinstall.listener.AppInstallListener;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

public class OpenInstall {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void getInstall(AppInstallListener listener) {
        if (context == null) {
            listener.onInstallFinish(null, new Error(-1, "OpenInstall.init was not called"));
            return;
        }
        String install = System.getProperty("openinstall.install");
        AppData data = install == null ? new AppData("", "") : fromUri(Uri.parse("openinstall://install?" + install));
        listener.onInstallFinish(data, null);
    }

    public static boolean getWakeUp(Intent intent, AppWakeUpAdapter adapter) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !uri.isHierarchical()) return false;
        AppData data = fromUri(uri);
        if (data.isEmpty()) return false;
        adapter.onWakeUp(data);
        return true;
    }

    private static AppData fromUri(Uri uri) {
        String channel = uri.getQueryParameter("channelCode");
        String bindData = uri.getQueryParameter("bindData");
        return new AppData(channel == null ? "" : channel, bindData == null ? "" : bindData);
    }
}
