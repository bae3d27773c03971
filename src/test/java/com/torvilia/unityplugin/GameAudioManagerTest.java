/*
 * Tests GameAudioManager recording and playback under two custom shadows whose static switches
 * each test sets and then resets in finally, so later tests get a working microphone and recorder.
 * Each test launches the game and points the manager at a voice folder inside the app's files.
 */
package com.torvilia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Parcel;

import com.pelrovel.towerdefense.GameTest;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@Config(shadows = {GameAudioManagerTest.Microphone.class, GameAudioManagerTest.Recorder.class})
public class GameAudioManagerTest extends GameTest {
    /**
     * Robolectric's AudioRecord gives a minimum buffer that no stereo frame fits, which a device
     * never does; this one is a device's microphone, which can't be opened without permission.
     */
    @Implements(AudioRecord.class)
    public static class Microphone {
        /**
         * Setting AudioRecord.ERROR here makes setup fail the way a denied microphone does.
         */
        static int setupResult = AudioRecord.SUCCESS;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // Returned for every sample rate, channel mask and format.
            return 4096;
        }

        @Implementation
        protected int native_setup(Object recorder, Object attributes, int[] sampleRate, int channelMask,
                int indexMask, int format, int buffer, int[] session, Parcel source, long nativeRecord,
                int maxSharedAudioHistory, int halInputFlags) {
            return setupResult;
        }
    }

    /** A device's recorder: stop throws unless it records, and after too short a clip. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * Static so a test can switch them; every test that sets them resets them to false in
         * finally.
         */
        static boolean busy, tooShort;

        @Implementation
        protected void start() {
            if (busy) throw new IllegalStateException("microphone busy");
            super.start();
        }

        @Implementation
        protected void stop() {
            if (getState() != STATE_RECORDING) throw new IllegalStateException();
            super.stop();
            // super.stop runs first, so the recorder is already stopped when the short-clip error
            // is thrown.
            if (tooShort) throw new RuntimeException("stop failed");
        }
    }

    private final GameAudioManager audio = new GameAudioManager();
    private File dir;

    private void init() {
        launch(null);
        dir = new File(activity.getFilesDir(), "voice");
        audio.init(dir.getPath());
    }

    @Test
    public void recordsPlaysAndClearsEveryClip() throws Exception {
        init();
        for (String name : new String[] {"a.amr", "b.amr", "c.amr"}) {
            assertTrue(audio.startRecord(name));
            // _mediaRd is private, so reflection fetches the current recorder to check its output
            // path and its AMR_WB format.
            Field field = GameAudioManager.class.getDeclaredField("_mediaRd");
            field.setAccessible(true);
            ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field.get(audio));
            assertEquals(new File(dir, name).getAbsolutePath(), recorder.getOutputPath());
            assertEquals(MediaRecorder.OutputFormat.AMR_WB, recorder.getOutputFormat());
            audio.stopRecord();
            assertTrue(new File(dir, name).createNewFile()); // what the recorder wrote on a device
        }
        String clip = new File(dir, "b.amr").getAbsolutePath();
        // The player needs media info for this path, here 100 ms long with no preparation delay,
        // before playAudio can start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(100, 0));
        audio.playAudio("b.amr");
        assertTrue(shadowOf(audio._listMediaPlayer.get(0)).isReallyPlaying());

        audio.clear();
        // clear must delete every clip, leaving the voice folder empty.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void deniedMicrophoneAsksAndRecordsNothing() throws Exception {
        init();
        Microphone.setupResult = AudioRecord.ERROR;
        try {
            assertFalse(audio.startRecord("a.amr"));
            // The first denied start asks for RECORD_AUDIO and shows no dialog; the second start
            // shows the dialog, and no clip is listed.
            assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertFalse(audio.startRecord("a.amr"));
        } finally {
            Microphone.setupResult = AudioRecord.SUCCESS;
        }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(audio._listAudios.isEmpty());
    }

    @Test
    public void aFailedStartOrStopLeavesTheNextRecordingWorking() throws Exception {
        init();
        Recorder.busy = true;
        try {
            assertFalse(audio.startRecord("a.amr"));
        } finally {
            Recorder.busy = false;
        }
        // stopRecord after the failed start must not throw, and the next start must succeed.
        audio.stopRecord();
        assertTrue(audio.startRecord("b.amr"));
        Recorder.tooShort = true;
        try {
            // A stop that fails after a too-short clip surfaces as a RuntimeException, and
            // recording can still start afterwards.
            assertThrows(RuntimeException.class, audio::stopRecord);
        } finally {
            Recorder.tooShort = false;
        }
        assertTrue(audio.startRecord("c.amr"));
    }
}
