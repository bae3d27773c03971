/*
 * Checks the web-view and video activities that SystemUtilsOperation starts: a test calls the
 * plug-in, started builds the activity from the intent the plug-in sent, and the test drives it
 * through its views and lifecycle before checking the destroy message recorded by unity() or the
 * error toast. Video tests raise the surface by hand with surfaceCreated and steer the media
 * player through ShadowMediaPlayer's static providers.
 */
package com.torvilia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.pelrovel.towerdefense.GameTest;
import com.pelrovel.towerdefense.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PluginActivitiesTest extends GameTest {
    /** A device's player, which can't seek while it prepares. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        /**
         * Any seek while the player is preparing throws; in every other state the shadow's own
         * seek runs. Only the resume test installs this shadow.
         */
        @Implementation
        @Override
        protected void seekTo(long msec, int mode) {
            if (getState() == State.PREPARING) throw new IllegalStateException();
            super.seekTo(msec, mode);
        }
    }

    /** Builds the activity from the intent that the plug-in started. */
    private <T extends Activity> ActivityController<T> started(Class<T> type) {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // ready when this returns.
        return Robolectric.buildActivity(type, shadowOf(activity.getApplication()).getNextStartedActivity()).setup();
    }

    @Test
    public void webViewLoadsTheUrlWithTheToolbarAsAsked() {
        launch(null);
        SystemUtilsOperation.openWebView("https://game.test/news", true, "Game");
        ActivityController<MyWebViewActivity> controller = started(MyWebViewActivity.class);
        MyWebViewActivity web = controller.get();
        assertEquals(View.VISIBLE, web.findViewById(R.id.toolBar).getVisibility());
        WebView page = web.findViewById(R.id.webView);
        assertEquals("https://game.test/news", shadowOf(page).getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        web.findViewById(R.id.webViewback).performClick();
        assertTrue(web.isFinishing());
        controller.destroy();
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://game.test/news"); // the load ends late
        // The page finishing after destroy adds no message and throws nothing; the one message is
        // the destroy report carrying the URL.
        assertEquals("[Game.onWebViewActivityDestroyed: https://game.test/news]", unity().toString());

        SystemUtilsOperation.openWebView("https://game.test/news", false, "Game");
        // With false the toolbar is GONE, so it takes no layout space.
        assertEquals(View.GONE, started(MyWebViewActivity.class).get().findViewById(R.id.toolBar).getVisibility());
        // An empty URL makes the activity finish itself at once and show the error toast checked
        // below.
        SystemUtilsOperation.openWebView("", true, "Game");
        assertTrue(started(MyWebViewActivity.class).get().isFinishing());
        assertEquals("Error 101: URL错误", ShadowToast.getTextOfLatestToast());
    }

    /** The video's surface comes up, and the player prepares. */
    private void surfaceCreated(MyVideoActivity video) {
        SurfaceView surface = video.findViewById(R.id.wd_surfaceViewForVideo);
        // Every callback registered on the fake holder hears surfaceCreated, and idle then runs
        // the work they posted to the main looper.
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) surface.getHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        idle();
    }

    @Test
    public void videoPlaysItsClipsFromAssetsInTurn() throws Exception {
        launch(null);
        // Maps each file-descriptor source to its offset, so the activity's source and one built
        // from openFd compare equal when they start at the same offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
        final List<DataSource> played = new ArrayList<>();
        // Records each source the player is given and gives it a duration of 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        SystemUtilsOperation.startPlayVideo("intro.mp4", 2, 1136, 640, 1136, 640, 1, "Game");
        ActivityController<MyVideoActivity> controller = started(MyVideoActivity.class);
        MyVideoActivity video = controller.get();
        surfaceCreated(video);
        // With intro.mp4 and 2, the one source given so far is expected to be the asset
        // intro_1.mp4.
        assertEquals(1, played.size());
        AssetFileDescriptor clip1 = video.getAssets().openFd("intro_1.mp4");
        assertEquals(DataSource.toDataSource(clip1.getFileDescriptor(), clip1.getStartOffset(), clip1.getLength()), played.get(0));

        // The jump button finishes the activity, and destroy reports the name it was started with.
        video.findViewById(R.id.wd_videoJump).performClick();
        assertTrue(video.isFinishing());
        controller.destroy();
        assertEquals("[Game.onPlayVideoActivityDestroyed: intro.mp4]", unity().toString());

        SystemUtilsOperation.startPlayVideo("", 1, 1136, 640, 1136, 640, 1, "Game");
        // An empty name finishes the activity at once, with the toast checked below.
        assertTrue(started(MyVideoActivity.class).get().isFinishing());
        assertEquals("Error 101: 视频参数错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = Player.class)
    public void resumedVideoGoesOnWhereItStoppedAndTellsTheDefaultReceiver() throws Exception {
        launch(null);
        // Each clip lasts 1000 ms, longer than the 400 ms played before the pause.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SystemUtilsOperation.startPlayVideo("intro.mp4", 2, 1136, 640, 1136, 640, 1, "");
        ActivityController<MyVideoActivity> controller = started(MyVideoActivity.class);
        surfaceCreated(controller.get());
        // Advances the main looper's clock by 400 ms, which is how far playback gets before the
        // pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        controller.pause().resume();
        // After the resume the surface has to be raised again before playback goes on.
        surfaceCreated(controller.get());
        // Reads the private _mediaPlayer by reflection, so renaming that field breaks this test.
        Field player = MyVideoActivity.class.getDeclaredField("_mediaPlayer");
        player.setAccessible(true);
        assertEquals(400, ((MediaPlayer) player.get(controller.get())).getCurrentPosition());
        controller.destroy();
        // The empty receiver name makes the message go to Singleton.
        assertEquals("[Singleton.onPlayVideoActivityDestroyed: intro.mp4]", unity().toString());
    }
}
