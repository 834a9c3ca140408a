/*
 * Drives WebViewActivity under Robolectric for the bridge and activity tests.
 * startAgreedController stores the agreement flag so no agreement dialog holds back loading. It
 * then builds the activity and replays onPageStarted for the URL it loaded, which Robolectric's
 * WebView does not report on its own. callPage reaches a JavaScript interface registered on the
 * WebView by name and drains the main looper before returning. The server helpers serve generated
 * PNG bytes over loopback for download tests.
 */
package com.renlavan.gaodanyi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

/** Starts the app as a returning user and plays the page that calls its bridge. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    static WebViewActivity startAgreed() {
        return startAgreedController().get();
    }

    /** As startAgreed, with the WebView reporting that the shop's page started. */
    static ActivityController<WebViewActivity> startAgreedController() {
        // commit() writes the flag synchronously, so the activity built on the next line already
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("xieyiFlag", Context.MODE_PRIVATE)
                .edit().putBoolean("xieyiFlag", true).commit();
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        // The activity needs to know its current page. For example, getDeviceCode answers only
        // after the shop page has started.
        pageStarted(controller.get(), shadowOf(webView(controller.get())).getLastLoadedUrl());
        return controller;
    }

    static void pageStarted(WebViewActivity activity, String url) {
        shadowOf(webView(activity)).getWebViewClient().onPageStarted(webView(activity), url, null);
    }

    static WebView webView(WebViewActivity activity) {
        return (WebView) activity.findViewById(R.id.webView);
    }

    /** Calls the bridge object by name as the page does, then lets the main looper run. */
    static void callPage(WebViewActivity activity, String name, String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface(name);
        // Invokes every public method of that name. If none matches, nothing is invoked and only
        // the looper runs.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        // Bridge calls may post work to the main thread, so the looper is drained before callers
        // assert.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String evaluated(WebViewActivity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    static HttpServer serve(HttpHandler handler) throws Exception {
        // Port 0 lets the system choose a free port on loopback, and url reads it back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fills the bitmap with one opaque colour so the encoded PNG decodes to a picture of the
        // given size.
        bitmap.eraseColor(0xFF1976D2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Serves the bytes with status 200 at every path. */
    static HttpServer servePng(byte[] body) throws Exception {
        return serve(exchange -> {
            // Sends the exact body length before writing, then closes the exchange to finish the
            // response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }
}
