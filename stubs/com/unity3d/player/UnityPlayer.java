// Stand-in for the Unity engine's UnityPlayer (stubs/): the engine is not part of this build.
// UnitySendMessage logs each message under the tag "Unity" instead of handing it to a scene.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
