package com.torvilia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.pelrovel.towerdefense.GameTest;
import com.pelrovel.towerdefense.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PluginActivitiesTest extends GameTest {
    /** Builds the activity from the intent that the plug-in started. */
    private <T extends Activity> ActivityController<T> started(Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(activity.getApplication()).getNextStartedActivity()).setup();
    }

    @Test
    public void webViewLoadsTheUrlWithTheToolbarAsAsked() {
        launch(null);
        SystemUtilsOperation.openWebView("https://game.test/news", true, "Game");
        ActivityController<MyWebViewActivity> controller = started(MyWebViewActivity.class);
        MyWebViewActivity web = controller.get();
        assertEquals(View.VISIBLE, web.findViewById(R.id.toolBar).getVisibility());
        assertEquals("https://game.test/news", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        web.findViewById(R.id.webViewback).performClick();
        assertTrue(web.isFinishing());
        controller.destroy();
        assertEquals("[Game.onWebViewActivityDestroyed: https://game.test/news]", unity().toString());

        SystemUtilsOperation.openWebView("https://game.test/news", false, "Game");
        assertEquals(View.GONE, started(MyWebViewActivity.class).get().findViewById(R.id.toolBar).getVisibility());
        SystemUtilsOperation.openWebView("", true, "Game");
        assertTrue(started(MyWebViewActivity.class).get().isFinishing());
        assertEquals("Error 101: URL错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoPlaysItsClipsFromAssetsInTurn() throws Exception {
        launch(null);
        DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
        final List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        SystemUtilsOperation.startPlayVideo("intro.mp4", 2, 1136, 640, 1136, 640, 1, "Game");
        ActivityController<MyVideoActivity> controller = started(MyVideoActivity.class);
        MyVideoActivity video = controller.get();
        SurfaceView surface = video.findViewById(R.id.wd_surfaceViewForVideo);
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) surface.getHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        idle();
        assertEquals(1, played.size());
        AssetFileDescriptor clip1 = video.getAssets().openFd("intro_1.mp4");
        assertEquals(DataSource.toDataSource(clip1.getFileDescriptor(), clip1.getStartOffset(), clip1.getLength()), played.get(0));

        video.findViewById(R.id.wd_videoJump).performClick();
        assertTrue(video.isFinishing());
        controller.destroy();
        assertEquals("[Game.onPlayVideoActivityDestroyed: intro.mp4]", unity().toString());

        SystemUtilsOperation.startPlayVideo("", 1, 1136, 640, 1136, 640, 1, "Game");
        assertTrue(started(MyVideoActivity.class).get().isFinishing());
        assertEquals("Error 101: 视频参数错误", ShadowToast.getTextOfLatestToast());
    }
}
