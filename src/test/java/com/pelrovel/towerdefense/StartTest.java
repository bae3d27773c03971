/*
 * Checks what MainActivity gives Unity at start: the room id from a link, install data, share
 * parameters carried by links, and the toast and waiting-dialog helpers.
 */
package com.pelrovel.towerdefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends GameTest {
    @Test
    public void startGivesRoomIdAndInstallDataToUnity() {
        // Set before the application's onCreate runs. It is cleared with GameApplication.json in
        // finally, so later tests don't see this install data.
        System.setProperty("openinstall.install", "channelCode=c1&bindData=b1");
        try {
            RuntimeEnvironment.getApplication().onCreate();
            launch("towerdefense://open?roomid=42");
            assertNotNull(WXUtility.api);
            assertEquals(42, activity.getRoomID());
            // Nothing reaches Unity before a game object name is set; setting the name delivers
            // the held parameters at once.
            assertTrue(unity().isEmpty());
            activity.setUnityGameObjectName("Game");
            assertEquals("[Game.OnGetShareParam: {\"errCode\":\"0\",\"bindData\":\"b1\",\"channelCode\":\"c1\"}]",
                    unity().toString());
        } finally {
            System.clearProperty("openinstall.install");
            GameApplication.json = null;
        }
    }

    private void newIntent(String link) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Test
    public void linksWakeUpTheGameAndSetTheRoom() {
        launch("towerdefense://open?channelCode=c0&bindData=b0");
        assertTrue(unity().isEmpty());
        activity.setUnityGameObjectName("Game");
        newIntent("towerdefense://open?channelCode=c2&bindData=b2");
        // The first set delivered c0/b0 from the launch link; setting the name again delivers
        // c2/b2 from the new intent.
        activity.setUnityGameObjectName("Game");
        assertEquals("[Game.OnGetShareParam: {\"errCode\":\"0\",\"bindData\":\"b0\",\"channelCode\":\"c0\"}, "
                + "Game.OnGetShareParam: {\"errCode\":\"0\",\"bindData\":\"b2\",\"channelCode\":\"c2\"}]",
                unity().toString());

        newIntent("towerdefense://open?roomid=7");
        assertEquals(7, activity.getRoomID());
        newIntent("towerdefense://open?roomid=x7");
        newIntent("towerdefense://open?roomid=8&x=1");
        // roomid=x7 is not a number and roomid=8 with an extra parameter is not taken, so the room
        // stays 7.
        assertEquals(7, activity.getRoomID());
        activity.clearRoomID();
        assertEquals(0, activity.getRoomID());
        // Links that carry only a roomid send nothing to Unity, so just the two share messages
        // remain.
        assertEquals(2, unity().size());
    }

    @Test
    public void toastAndWaitingDialog() {
        launch(null);
        activity.showToast("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        activity.startWating("载入中");
        // _progress is the static dialog that cancelWaiting closes.
        ProgressDialog dialog = MainActivity._progress;
        assertTrue(dialog.isShowing());
        assertEquals("载入中", shadowOf(dialog).getMessage().toString());
        MainActivity.cancelWaiting();
        assertFalse(dialog.isShowing());
    }
}
