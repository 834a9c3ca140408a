/*
 * Checks the util helpers against a throwaway local HTTP server, parsed JSON, temp folders and
 * in-memory streams. The tests cover line-based HTTP reads, UTF-8 POST bodies, field picking from
 * JSON replies, recursive folder deletion, text and asset reads, and PNG encoding of bitmaps.
 */
package com.renlavan.util;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void httpRequestReadsLinesPostsUtf8AndFailsWithNull() throws Exception {
        // Port 0 lets the system pick a free port, and the real port is read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            int status = 200;
            // Path /missing answers 404. A POST echoes its Content-Type and body joined by "|".
            // Anything else returns two CRLF-separated lines.
            if (exchange.getRequestURI().getPath().equals("/missing")) {
                status = 404;
                body = "gone".getBytes(StandardCharsets.UTF_8);
            } else if (exchange.getRequestMethod().equals("POST")) {
                String sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = (exchange.getRequestHeaders().getFirst("Content-Type") + "|" + sent).getBytes(StandardCharsets.UTF_8);
            } else {
                body = "first\r\nsecond".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The CRLF reply "first\r\nsecond" comes back with each line ending in "\n", including
            // the last.
            assertEquals("first\nsecond\n", HttpClient.httpRequest(base + "/lines", "GET", null, null));
            // The non-ASCII JSON round-trips unchanged, and the content type given is sent as the
            // header.
            assertEquals("application/json|{\"名\":\"单\"}\n",
                    HttpClient.httpRequest(base + "/post", "POST", "{\"名\":\"单\"}", "application/json"));
            // A non-200 status yields null rather than the body "gone".
            assertNull(HttpClient.httpRequest(base + "/missing", "GET", null, null));
        } finally {
            server.stop(0);
        }
        // The server is already stopped, so the connection fails and the result is null rather
        // than an exception.
        assertNull(HttpClient.httpRequest(base + "/lines", "GET", null, null));
    }

    @Test
    public void iconApplyTimeFromArrayOrObject() {
        // When data is an array, only the first element's EIFTIME is taken. A code other than
        // "200", or no data at all, gives null.
        assertEquals("2024-01-01", HttpJsonParse.getIconApplyTime(
                JSON.parseObject("{\"code\":\"200\",\"data\":[{\"EIFTIME\":\"2024-01-01\"},{\"EIFTIME\":\"x\"}]}")));
        assertEquals("2024-02-02", HttpJsonParse.getIconApplyTime(
                JSON.parseObject("{\"code\":\"200\",\"data\":{\"EIFTIME\":\"2024-02-02\"}}")));
        assertNull(HttpJsonParse.getIconApplyTime(JSON.parseObject("{\"code\":\"500\",\"data\":{\"EIFTIME\":\"t\"}}")));
        assertNull(HttpJsonParse.getIconApplyTime(JSON.parseObject("{\"code\":\"200\"}")));
    }

    @Test
    public void welcomeImageTakesFirstOfCommaList() {
        assertEquals("https://img.example/a.png", HttpJsonParse.getWeclomeImg(
                JSON.parseObject("{\"code\":\"200\",\"data\":{\"url\":\"https://img.example/a.png,https://img.example/b.png\"}}")));
        assertEquals("https://img.example/a.png", HttpJsonParse.getWeclomeImg(
                JSON.parseObject("{\"code\":\"200\",\"data\":{\"url\":\"https://img.example/a.png\"}}")));
        // Only a leading comma is left alone: ",b.png" comes back whole instead of as an empty
        // first part.
        assertEquals(",https://img.example/b.png", HttpJsonParse.getWeclomeImg(
                JSON.parseObject("{\"code\":\"200\",\"data\":{\"url\":\",https://img.example/b.png\"}}")));
    }

    @Test
    public void fileToolDeletesFoldersReadsTextAndMissesFiles() throws Exception {
        File folder = Files.createTempDirectory("welcome").toFile();
        new File(folder, "inner").mkdirs();
        Files.write(new File(folder, "inner/a.png").toPath(), new byte[]{1, 2});
        // The folder holds the nested inner/a.png, so its removal shows deleteFile empties
        // subfolders before deleting.
        FileTool.deleteFile(folder);
        assertFalse(folder.exists());

        // getString rewrites each line to end with "\n", so "a\r\nb" becomes "a\nb\n".
        assertEquals("a\nb\n", FileTool.getString(new ByteArrayInputStream("a\r\nb".getBytes(StandardCharsets.UTF_8))));
        assertNull(FileTool.initAssets(RuntimeEnvironment.getApplication(), "missing.txt"));
        // The folder was deleted above, so this path cannot exist and null is expected instead of
        // an exception.
        assertNull(FileTool.getLoacalBitmap(new File(folder, "none.png").getPath()));
    }

    @Test
    public void bmpToByteArrayGivesPng() {
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        byte[] bytes = WxUtil.bmpToByteArray(bitmap, true);
        // The first four bytes 0x89 'P' 'N' 'G' are the PNG signature.
        assertEquals((byte) 0x89, bytes[0]);
        assertEquals("PNG", new String(bytes, 1, 3, StandardCharsets.US_ASCII));
        assertEquals(20, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
        // Passing true makes bmpToByteArray recycle the source bitmap, so callers must not use it
        // afterward.
        assertTrue(bitmap.isRecycled());
    }
}
