package com.torvilia.unityplugin;

import static org.junit.Assert.assertEquals;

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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AsynchronousHttpClientTest extends GameTest {
    private HttpServer server;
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
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String body = new String(read(exchange.getRequestBody()), "UTF-8");
            byte[] reply = "none".getBytes("UTF-8");
            int status = 404;
            if (path.equals("/files/map.zip")) {
                status = 200;
                reply = "MAPDATA".getBytes("UTF-8");
            } else if (path.equals("/upload") && body.contains("name=\"file\"; filename=\"avatar.png\"") && body.contains("PIXELS")) {
                status = 200;
                reply = "stored".getBytes("UTF-8");
            }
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

    /** Waits for Unity's next onSuccess or onFailure and gives it. */
    private String result() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            for (String message : unity()) {
                if (message.startsWith("Net.onSuccess") || message.startsWith("Net.onFailure")) {
                    ShadowLog.clear();
                    return message;
                }
            }
            Thread.sleep(10);
            idle();
        }
        return "no answer";
    }

    @Test
    public void downloadsIntoTheDownloadFolder() throws Exception {
        SystemUtilsOperation.asyncDownloadFile("files/map.zip", true, "maps", "map.zip", 0, "Net");
        File saved = new File(AsynchronousHttpClient.s_downloadDirectory, "map.zip");
        assertEquals("Net.onSuccess: {\"statusCode\":200,\"filePath\":\"" + saved.getAbsolutePath().replace("/", "\\/")
                + "\",\"msg\":\"\"}", result());
        assertEquals("MAPDATA", new String(read(new FileInputStream(saved)), "UTF-8"));

        SystemUtilsOperation.asyncDownloadFile("files/gone.zip", true, "maps", "gone.zip", 0, "Net");
        assertEquals("Net.onFailure: {\"statusCode\":404,\"msg\":\"\"}", result());

        SystemUtilsOperation.asyncDownloadFile("files/map.zip", true, "maps", "../../../evil.zip", 0, "Net");
        assertEquals("Net.onFailure: {\"statusCode\":0,\"msg\":\"\"}", result());
        assertEquals(2, requests.size());
    }

    @Test
    public void uploadsBytesAndFilesAsMultipart() throws Exception {
        SystemUtilsOperation.asyncUploadFile("upload", true, "avatar.png", "PIXELS".getBytes("UTF-8"), "Net");
        assertEquals("Net.onSuccess: {\"statusCode\":200,\"filePath\":\"\",\"msg\":\"stored\"}", result());

        File file = new File(activity.getFilesDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("PIXELS".getBytes("UTF-8"));
        }
        SystemUtilsOperation.asyncUploadFile("upload", true, "avatar.png", file.getPath(), "Net");
        assertEquals("Net.onSuccess: {\"statusCode\":200,\"filePath\":\"\",\"msg\":\"stored\"}", result());

        SystemUtilsOperation.asyncUploadFile("elsewhere", true, "avatar.png", "PIXELS".getBytes("UTF-8"), "Net");
        assertEquals("Net.onFailure: {\"statusCode\":404,\"msg\":\"none\"}", result());
    }
}
