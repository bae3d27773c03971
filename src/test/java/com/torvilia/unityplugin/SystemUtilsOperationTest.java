/*
 * Calls the static helpers of SystemUtilsOperation directly against the launched activity and
 * checks what Robolectric's shadows saw: activities started, clipboard contents, asset bytes, the
 * battery level from the last broadcast, wifi and LTE signal levels, and sounds played. Each test
 * begins with a fresh launch in start.
 */
package com.torvilia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.pelrovel.towerdefense.GameTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class SystemUtilsOperationTest extends GameTest {
    @Before
    public void start() {
        launch(null);
    }

    private Intent nextStarted() {
        // Returns the oldest activity start not yet taken, or null if none is left.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void opensAndGoesToAnInstalledAppOrItsDownload() throws Exception {
        ComponentName launcher = new ComponentName("com.other.game", "com.other.game.Main");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // Registering a MAIN filter with the LAUNCHER category lets a launch intent for
        // com.other.game resolve to this activity.
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);

        assertTrue(SystemUtilsOperation.openPackage("com.other.game", Intent.CATEGORY_LAUNCHER, "room=7"));
        Intent opened = nextStarted();
        assertEquals(launcher, opened.getComponent());
        // The third argument arrives as the extraInfo string extra.
        assertEquals("room=7", opened.getStringExtra("extraInfo"));
        assertFalse(SystemUtilsOperation.openPackage("com.missing.game", Intent.CATEGORY_LAUNCHER, ""));

        SystemUtilsOperation.GoToOtherApp("com.other.game", "https://dl.test/other.apk");
        assertEquals(launcher, nextStarted().getComponent());
        // The package is missing, so GoToOtherApp falls back to viewing the download URL.
        SystemUtilsOperation.GoToOtherApp("com.missing.game", "https://dl.test/other.apk");
        Intent download = nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("https://dl.test/other.apk"), download.getData());
        assertTrue((download.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0); // started from the application
    }

    @Test
    public void clipboardAndAssets() throws Exception {
        // An empty clipboard reads as an empty string, not null.
        assertEquals("", SystemUtilsOperation.getStringFromClipboard());
        // Text with non-ASCII characters is used, so the round trip must keep them.
        SystemUtilsOperation.copyString2Clipboard("房间 42");
        assertEquals("房间 42", SystemUtilsOperation.getStringFromClipboard());
        // The test asset intro_2.mp4 holds the text clip-two; a missing asset gives null.
        assertEquals("clip-two", new String(SystemUtilsOperation.GetAssetBundle("intro_2.mp4")));
        assertNull(SystemUtilsOperation.GetAssetBundle("missing.bin"));
        // The empty asset is read on another thread with a five-second limit, so a read that never
        // ends fails the test with a timeout instead of hanging it; a zero-length array, not null,
        // is expected.
        FutureTask<byte[]> empty = new FutureTask<>(() -> SystemUtilsOperation.GetAssetBundle("empty.bin"));
        new Thread(empty).start();
        assertEquals(0, empty.get(5, TimeUnit.SECONDS).length);
    }

    @Test
    public void batteryLevelOfTheLastBroadcast() {
        // Before any receiver is registered, the level reads 0.
        assertEquals(0, SystemUtilsOperation.getBatteryRemainingPower(), 0);
        SystemUtilsOperation.registerBatteryChangeReceiver();
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // idle runs the main looper so that the broadcast reaches the receiver.
        idle();
        // The level is EXTRA_LEVEL over EXTRA_SCALE: 40 / 50 = 0.8.
        assertEquals(0.8f, SystemUtilsOperation.getBatteryRemainingPower(), 0.001);
        SystemUtilsOperation.unregisterBatteryChangeReceiver();
        // Unregistering resets the level to 0 instead of keeping the last reading.
        assertEquals(0, SystemUtilsOperation.getBatteryRemainingPower(), 0);
    }

    @Test
    public void signalLevels() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        ShadowWifiManager.setSignalLevelInPercent(1f);
        // A mobile network is active, so the wifi level reads 0 despite a full wifi signal.
        assertEquals(0, SystemUtilsOperation.getWifiLevel(5));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With wifi active at full signal and 5 levels, the top level, 4, is expected.
        assertEquals(4, SystemUtilsOperation.getWifiLevel(5));

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        SignalStrength strength = new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
                new CellSignalStrengthLte(-60, -100, -10, 10, 10, 1), new CellSignalStrengthNr());
        shadowOf(tm).setSignalStrength(strength); // RSSI -60 dBm, on a scale from -90 to 0
        // -60 dBm is a third of the way up from -90, and with five levels the level expected is 1.
        assertEquals(1, SystemUtilsOperation.get4GLevel(5));
    }

    @Test
    public void soundEffectsLoadPlayAndUnload() {
        // hit.ogg is never written; the test checks only that its path reached the sound pool.
        String path = new File(activity.getFilesDir(), "hit.ogg").getPath();
        int id = SystemUtilsOperation.loadSound(path);
        SystemUtilsOperation.PlaySound(id, 0.5f);
        // Reaches the pool through the _soundEffectPlayer and _soundPool fields, so renaming
        // either one breaks this check.
        assertTrue(shadowOf(SystemUtilsOperation._soundEffectPlayer._soundPool).wasPathPlayed(path));
    }
}
