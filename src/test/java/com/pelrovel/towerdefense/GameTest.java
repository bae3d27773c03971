/*
 * Base of the Robolectric tests. launch starts MainActivity from a launcher intent or, when given
 * a link, a VIEW intent, and keeps the controller and activity in fields for the test. What Unity
 * is sent is read back from log entries tagged "Unity". idle runs the pending main-looper tasks.
 */
package com.pelrovel.towerdefense;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.torvilia.unityplugin.SystemUtilsOperation;

import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as Android and the game's Unity scripts do, and reads what Unity receives. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity launch(String link) {
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Called after setup, so it runs with the activity already created.
        SystemUtilsOperation.init();
        return activity;
    }

    /** Messages Unity received, as "gameObject.method: message". */
    protected static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
