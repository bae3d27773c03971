/*
 * Drives the photo picker of SystemUtilsOperation under Robolectric: a test calls a pick method,
 * answer or answerWithPicture takes the request the activity started for a result and sends back
 * an outcome, and the test then checks the messages recorded by unity() and the file left in the
 * cache directory. Gallery decodes pictures through the content resolver and MediaStoreProvider
 * answers media-store calls, so both paths run without a device.
 */
package com.torvilia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.pelrovel.towerdefense.GameTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Native graphics let Bitmap compress and decode real bytes, so the saved file's length is a real
 * check.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoPickerTest.Gallery.class)
public class PhotoPickerTest extends GameTest {
    private File cache;

    /** A device's gallery, which reads the picture that it is given. */
    @Implements(MediaStore.Images.Media.class)
    public static class Gallery {
        /**
         * Reading through the resolver means that a file Uri whose file is missing fails to open,
         * and the IOException goes back to the caller.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The device's media store, which Android asks to scan a camera's output file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Answers every call, whatever the method name, with a Bundle holding a file Uri built
         * from the path argument.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The remaining overrides are stubs: query finds nothing and the writes change no rows.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void start() {
        // Registered under MediaStore.AUTHORITY, so the app's media-store calls reach this
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        launch(null);
        cache = activity.getCacheDir();
    }

    /** The picker's request, answered through MainActivity.onActivityResult. */
    private Intent answer(Intent data) {
        // Takes the oldest unanswered request, so a pick call must have started one first; the
        // request is returned so that a test can check its action.
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(request, Activity.RESULT_OK, data);
        return request;
    }

    private static void picture(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 PNG is enough to decode; quality 100 has no effect on PNG, which is
            // lossless.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void albumPictureIsSavedInTheChosenFormat() throws Exception {
        File chosen = new File(activity.getFilesDir(), "chosen.png");
        // The source is a PNG, so a saved phototemp.jpg shows that the format follows the JPG
        // argument.
        picture(chosen);
        SystemUtilsOperation.pickPhotoFromAlbum("JPG", false, 0, 0, "Pick");
        Intent request = answer(new Intent().setData(Uri.fromFile(chosen)));
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        File saved = new File(cache, "phototemp.jpg");
        // The path arrives inside JSON text, where each slash is escaped as \/.
        assertEquals("[Pick.onSuccess: {\"result\":\"success\",\"filePath\":\"" + saved.getPath().replace("/", "\\/") + "\"}]",
                unity().toString());
        assertTrue(saved.length() > 0);

        SystemUtilsOperation.pickPhotoFromAlbum("JPG", false, 0, 0, "Pick");
        // gone.png was never written, so this Uri cannot be opened; its failure is the second
        // message, after the first round's success.
        answer(new Intent().setData(Uri.fromFile(new File(activity.getFilesDir(), "gone.png"))));
        assertEquals("Pick.onFailure: {\"error\":3,\"msg\":\"Data picked from album could not be saved\"}", unity().get(1));
    }

    @Test
    public void cancelledCameraFails() {
        SystemUtilsOperation.pickPhotoFromCamera("png", false, 0, 0, "Pick");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertTrue(new File(cache, "phototemp.png").exists()); // made, empty, by Android
        // The cancel carries no data Intent; the only message expected is error 6.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals("[Pick.onFailure: {\"error\":6,\"msg\":\"Data picked from camera is null\"}]", unity().toString());
    }

    /** The request's application writes its picture where the request asks, and answers. */
    private Intent answerWithPicture() throws Exception {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Both the camera request and the crop request carry an EXTRA_OUTPUT file Uri, whose path
        // gets the picture before RESULT_OK comes back with null data.
        picture(new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        return request;
    }

    @Test
    public void cameraPictureIsCroppedToTheAskedSize() throws Exception {
        SystemUtilsOperation.pickPhotoFromCamera("png", true, 128, 128, "Pick");
        answerWithPicture();
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // First round: the crop is cancelled, which puts the error 5 message first.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_CANCELED, null);

        SystemUtilsOperation.pickPhotoFromCamera("png", true, 128, 128, "Pick");
        answerWithPicture();
        // Second round: the crop is answered the same way as the camera, and the success message
        // names phototemp_crop.png.
        crop = answerWithPicture();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The asked 128 reaches the crop as outputX, and the lower-case png arrives as PNG.
        assertEquals(128, crop.getIntExtra("outputX", 0));
        assertEquals("PNG", crop.getStringExtra("outputFormat"));
        assertEquals("[Pick.onFailure: {\"error\":5,\"msg\":\"Data picked from crop is null\"}, Pick.onSuccess: {\"result\":\"success\",\"filePath\":\""
                + new File(cache, "phototemp_crop.png").getPath().replace("/", "\\/") + "\"}]", unity().toString());
    }
}
