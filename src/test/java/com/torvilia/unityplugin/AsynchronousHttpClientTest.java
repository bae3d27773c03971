/*
 * Runs the asynchronous HTTP helpers of SystemUtilsOperation against a local HttpServer that is
 * started before each test and stopped after it. The server returns MAPDATA for two download paths
 * and answers an upload only when its multipart body names avatar.png and contains PIXELS.
 * Anything else gets 404 with the body "none". Every path the server sees is recorded in requests.
 * result polls the Unity log until one request's callbacks are complete, then clears the log for
 * the next request.
 */
package com.torvilia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.pelrovel.towerdefense.GameTest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AsynchronousHttpClientTest extends GameTest {
    private HttpServer server;
    /**
     * Synchronized because the server's thread adds to it while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A game server on 127.0.0.1: one file to download, and an upload that checks its multipart body. */
    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; the base URL given below reads that port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // The whole body is read as UTF-8 even for downloads, so the multipart field text can
            // be searched.
            String body = new String(read(exchange.getRequestBody()), "UTF-8");
            byte[] reply = "none".getBytes("UTF-8");
            int status = 404;
            if (path.equals("/files/map.zip") || path.equals("/files/game.apk")) {
                status = 200;
                reply = "MAPDATA".getBytes("UTF-8");
            } else if (path.equals("/upload") && body.contains("name=\"file\"; filename=\"avatar.png\"") && body.contains("PIXELS")) {
                status = 200;
                reply = "stored".getBytes("UTF-8");
            }
            // The length passed here becomes Content-Length, so exactly reply.length bytes must be
            // written after it.
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        launch(null);
        SystemUtilsOperation.initAsyncHttpClient("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** The methods Unity got for the last request, in order, each run of onProgress as one. */
    private final List<String> calls = new ArrayList<>();

    /**
     * Waits for Unity's onSuccess or onFailure and then, once a request has begun, its onFinish;
     * gives the onSuccess or onFailure message.
     */
    private String result() throws InterruptedException {
        String answer = "no answer";
        for (int i = 0; i < 1000; i++) {
            // The list is rebuilt from the whole log on each pass, and the tests read what the
            // last pass left.
            calls.clear();
            for (String message : unity()) {
                String call = message.substring(0, message.indexOf(':'));
                if (calls.isEmpty() || !calls.get(calls.size() - 1).equals(call)) calls.add(call);
                if (call.equals("Net.onSuccess") || call.equals("Net.onFailure")) answer = message;
            }
            // calls.size() == 1 covers an answer that arrives alone. The loop gives up after 1000
            // passes of 10 ms, about 10 s, and then returns "no answer".
            if (!answer.equals("no answer") && (calls.size() == 1 || calls.contains("Net.onFinish"))) break;
            Thread.sleep(10);
            idle();
        }
        // Clearing the log lets the next request's result start from an empty log.
        ShadowLog.clear();
        return answer;
    }

    @Test
    public void downloadsIntoTheDownloadFolder() throws Exception {
        SystemUtilsOperation.asyncDownloadFile("files/map.zip", true, "maps", "map.zip", 0, "Net");
        File saved = new File(AsynchronousHttpClient.s_downloadDirectory, "map.zip");
        // The file path is JSON-escaped, so each / appears as \/; a download's onSuccess carries
        // an empty msg.
        assertEquals("Net.onSuccess: {\"statusCode\":200,\"filePath\":\"" + saved.getAbsolutePath().replace("/", "\\/")
                + "\",\"msg\":\"\"}", result());
        assertEquals("[Net.onStart, Net.onProgress, Net.onSuccess, Net.onFinish]", calls.toString());
        assertEquals("MAPDATA", new String(read(new FileInputStream(saved)), "UTF-8"));

        SystemUtilsOperation.asyncDownloadFile("files/gone.zip", true, "maps", "gone.zip", 0, "Net");
        assertEquals("Net.onFailure: {\"statusCode\":404,\"msg\":\"\"}", result());

        // A file name that climbs out with ../ fails with status 0 before any request, so the
        // server saw only the two earlier paths.
        SystemUtilsOperation.asyncDownloadFile("files/map.zip", true, "maps", "../../../evil.zip", 0, "Net");
        assertEquals("Net.onFailure: {\"statusCode\":0,\"msg\":\"\"}", result());
        assertEquals(2, requests.size());
    }

    @Test
    public void uploadsBytesAndFilesAsMultipart() throws Exception {
        // The upload's callbacks begin with onProgress; no onStart is sent.
        SystemUtilsOperation.asyncUploadFile("upload", true, "avatar.png", "PIXELS".getBytes("UTF-8"), "Net");
        assertEquals("Net.onSuccess: {\"statusCode\":200,\"filePath\":\"\",\"msg\":\"stored\"}", result());
        assertEquals("[Net.onProgress, Net.onSuccess, Net.onFinish]", calls.toString());

        File file = new File(activity.getFilesDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("PIXELS".getBytes("UTF-8"));
        }
        // Uploading the same content from a file on disk must produce a body the server also
        // accepts.
        SystemUtilsOperation.asyncUploadFile("upload", true, "avatar.png", file.getPath(), "Net");
        assertEquals("Net.onSuccess: {\"statusCode\":200,\"filePath\":\"\",\"msg\":\"stored\"}", result());

        SystemUtilsOperation.asyncUploadFile("elsewhere", true, "avatar.png", "PIXELS".getBytes("UTF-8"), "Net");
        // A wrong path gets the server's 404, and its body "none" becomes msg.
        assertEquals("Net.onFailure: {\"statusCode\":404,\"msg\":\"none\"}", result());
    }

    @Test
    public void installsTheDownloadedApkOnlyWithPermission() throws Exception {
        SystemUtilsOperation.asyncDownloadFile("files/game.apk", true, "", "game.apk", 0, "Net");
        String result = result();
        // The saved path is read from the onSuccess JSON that follows the first ':'.
        String apk = new JSONObject(result.substring(result.indexOf(':') + 1)).getString("filePath");
        // Without permission to install packages, the call returns false and shows a dialog.
        assertFalse(SystemUtilsOperation.startInstallAPK(apk));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(SystemUtilsOperation.startInstallAPK(apk));
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is offered through a content URI of the installapk file provider, with the
        // package-archive MIME type.
        assertEquals(Uri.parse("content://com.pelrovel.installapk.fileprovider/files/game.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File patch = new File(new File(apk).getParent(), "patch.apk");
        assertTrue(patch.createNewFile());
        // Another APK in the same folder maps to the same provider path.
        assertTrue(SystemUtilsOperation.startInstallAPK(patch.getPath()));
        assertEquals(Uri.parse("content://com.pelrovel.installapk.fileprovider/files/patch.apk"),
                shadowOf(activity.getApplication()).getNextStartedActivity().getData());

        assertTrue(new File(apk).delete());
        // Once the file is deleted, the call fails and shows the path-missing toast.
        assertFalse(SystemUtilsOperation.startInstallAPK(apk));
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("【错误】文件路径不存在"));
    }
}
