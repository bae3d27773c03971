package com.pelrovel.towerdefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends GameTest {
    @Test
    public void startGivesRoomIdAndInstallDataToUnity() {
        System.setProperty("openinstall.install", "channelCode=c1&bindData=b1");
        try {
            RuntimeEnvironment.getApplication().onCreate();
            launch("towerdefense://open?roomid=42");
            assertNotNull(WXUtility.api);
            assertEquals(42, activity.getRoomID());
            assertTrue(unity().isEmpty());
            activity.setUnityGameObjectName("Game");
            assertEquals("[Game.OnGetShareParam: {\"errCode\":\"0\",\"bindData\":\"b1\",\"channelCode\":\"c1\"}]",
                    unity().toString());
        } finally {
            System.clearProperty("openinstall.install");
            GameApplication.json = null;
        }
    }
}
