package com.torvilia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.pelrovel.towerdefense.GameTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class SystemUtilsOperationTest extends GameTest {
    @Before
    public void start() {
        launch(null);
    }

    private Intent nextStarted() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void opensAndGoesToAnInstalledAppOrItsDownload() throws Exception {
        ComponentName launcher = new ComponentName("com.other.game", "com.other.game.Main");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);

        assertTrue(SystemUtilsOperation.openPackage("com.other.game", Intent.CATEGORY_LAUNCHER, "room=7"));
        Intent opened = nextStarted();
        assertEquals(launcher, opened.getComponent());
        assertEquals("room=7", opened.getStringExtra("extraInfo"));
        assertFalse(SystemUtilsOperation.openPackage("com.missing.game", Intent.CATEGORY_LAUNCHER, ""));

        SystemUtilsOperation.GoToOtherApp("com.other.game", "https://dl.test/other.apk");
        assertEquals(launcher, nextStarted().getComponent());
        SystemUtilsOperation.GoToOtherApp("com.missing.game", "https://dl.test/other.apk");
        Intent download = nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("https://dl.test/other.apk"), download.getData());
    }
}
