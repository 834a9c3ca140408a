/*
 * Exercises WebViewActivity's JavaScript bridge end to end under Robolectric. Each test starts the
 * app as a returning user and calls a bridge object the way the page would. It then checks the
 * JavaScript the activity evaluates back, the toasts it shows, the activities it starts and the
 * files it writes. Scanning runs the scanner library's CaptureActivity on a generated QR picture,
 * location uses the shadow LocationManager, and saving downloads from a loopback server. Requests
 * arrive either through a named bridge object or through JsCallObjectC.postMessage with a JSON
 * body holding methodName.
 */
package com.renlavan.gaodanyi;

import static com.renlavan.gaodanyi.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;
import com.yzq.zxinglibrary.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the smallest postMessage body; for example, message("testNetConnect") gives a JSON
     * object whose only field is methodName set to testNetConnect.
     */
    private static String message(String methodName) {
        return "{\"methodName\":\"" + methodName + "\"}";
    }

    /**
     * Writes to the same cache file on every call, so a later picture replaces an earlier one. The
     * returned file Uri is what the scanner receives as the picked image.
     */
    private Uri picture(Bitmap bitmap) throws Exception {
        File file = new File(app.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private Uri qrPicture(String text) throws Exception {
        // Paints the QR matrix pixel by pixel at 200 by 200, black where a module is set and white
        // elsewhere, so the scanner can read it from a plain bitmap.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return picture(bitmap);
    }

    /** Runs the scanner the page opened with the picture the user picks; returns its result to the app. */
    private void scan(WebViewActivity activity, Uri picked) {
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), open.getComponent().getClassName());
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, open).setup().get();
        // The scanner opens a GET_CONTENT picker itself, and the test answers that picker with the
        // chosen picture.
        Intent pick = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The scanner finishes whether or not the picture held a code. Its result code and intent
        // are then handed to the waiting activity as the system would.
        assertTrue(scanner.isFinishing());
        shadowOf(activity).receiveResult(open, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Runs what the activity posts in reply, such as evaluating JavaScript in the WebView.
        idle();
    }

    @Test
    public void scanCodeHandsScannedTextToPage() throws Exception {
        WebViewActivity activity = startAgreed();
        callPage(activity, "scanCode", "scanCode");
        // Without camera permission, the first scanCode only asks for it. The permission request
        // is the one started activity, and CAMERA is the permission asked.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Camera and both storage permissions are granted before the second call, which then goes
        // straight to the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        callPage(activity, "scanCode", "scanCode");
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        scan(activity, picture(blank));
        // A blank picture holds no code, so the page receives nothing.
        assertNull(evaluated(activity));

        // postMessage with methodName scanCode opens the same scanner as the named scanCode
        // object.
        callPage(activity, "JsCallObjectC", "postMessage", message("scanCode"));
        scan(activity, qrPicture("order \"42\""));
        // The scanned text reaches callJsFunction as a double-quoted JavaScript string, with its
        // inner quotes backslash-escaped so the literal stays well formed.
        assertEquals("javascript:callJsFunction(\"order \\\"42\\\"\")", evaluated(activity));
    }

    @Test
    public void gpsCoordinateAnswersOnceAFixArrived() throws Exception {
        // location is static and survives across tests in one process. Clearing it keeps an old
        // position from answering before the simulated one.
        WebViewActivity.location = null;
        ActivityController<WebViewActivity> controller = startAgreedController();
        WebViewActivity activity = controller.get();
        callPage(activity, "JsCallObjectC", "postMessage", message("GpsCoordinate"));
        // Without location permission, the activity answers only with a toast and sends nothing to
        // the page.
        assertEquals("请至手机“设置”打开授权获取手机位置权限.", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With permission granted but both providers off, the activity shows a toast and opens the
        // location source settings.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        callPage(activity, "JsCallObjectC", "postMessage", message("GpsCoordinate"));
        assertEquals("请打开网络或GPS定位功能.", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        callPage(activity, "JsCallObjectC", "postMessage", message("GpsCoordinate"));
        // Providers are on but no position has arrived yet, so the page receives nothing.
        assertNull(evaluated(activity));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(114.25);
        // The simulated position goes to the listener the activity registered. The next request
        // answers from it, with latitude and longitude as quoted strings, for example 30.5 and
        // 114.25.
        shadowOf(manager).simulateLocation(fix);
        idle();
        callPage(activity, "JsCallObjectC", "postMessage", message("GpsCoordinate"));
        assertEquals("javascript:callJsGpsCoord('30.5','114.25')", evaluated(activity));
        // The location listener stays registered while the activity lives, and destroying the
        // activity removes it.
        assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        controller.destroy();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void saveImageLocalSavesDownloadedPicture() throws Exception {
        // Serves a 64 by 48 PNG at every path. The saved file's width of 64 shows that the
        // downloaded picture is the one written.
        HttpServer server = servePng(png(64, 48));
        try {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            WebViewActivity activity = startAgreed();
            // saveImageLocal takes the picture's address in the ImgUrl field of the message.
            callPage(activity, "JsCallObjectC", "postMessage",
                    "{\"methodName\":\"saveImageLocal\",\"ImgUrl\":\"" + url(server, "/goods.png") + "\"}");
            File[] saved = savedPictures();
            // Exactly one picture is expected in the webshop folder under Pictures, followed by
            // the success toast.
            assertEquals(1, saved.length);
            assertEquals(64, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
            assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void saveImageLocalDeniedSavesNothing() throws Exception {
        WebViewActivity activity = startAgreed();
        // No storage permission is granted here, so the call stops at a permission request before
        // any download.
        callPage(activity, "JsCallObjectC", "postMessage",
                "{\"methodName\":\"saveImageLocal\",\"ImgUrl\":\"http://127.0.0.1:9/none.png\"}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Denies every requested permission, in request order, and passes the result straight to
        // the activity as the system would.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals("拒绝授权，取消保存", ShadowToast.getTextOfLatestToast());
        assertEquals(0, savedPictures().length);
    }

    private static File[] savedPictures() {
        // listFiles gives null when the folder does not exist, which is read here as no saved
        // pictures.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "webshop").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void testNetConnectTellsConnectedState() throws Exception {
        WebViewActivity activity = startAgreed();
        callPage(activity, "JsCallObjectC", "postMessage", message("testNetConnect"));
        // The connected state is sent as 1. After the active network is cleared, it is sent as 0.
        assertEquals("javascript:callJsFunction(1)", evaluated(activity));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        callPage(activity, "JsCallObjectC", "postMessage", message("testNetConnect"));
        assertEquals("javascript:callJsFunction(0)", evaluated(activity));
    }

    @Test
    public void getDeviceCodeGivesAndroidId() throws Exception {
        // Seeds ANDROID_ID so the value sent to the page can be compared with a known string.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        WebViewActivity activity = startAgreed();
        pageStarted(activity, "https://other.example/");
        callPage(activity, "JsCallObjectC", "postMessage", message("getDeviceCode"));
        // On a page outside the shop host the request is ignored. Once the shop's page has
        // started, the id comes back quoted in callCodeJsFunction.
        assertNull(evaluated(activity));
        pageStarted(activity, "https://app.webshop.example:9443/#/mine");
        callPage(activity, "JsCallObjectC", "postMessage", message("getDeviceCode"));
        assertEquals("javascript:callCodeJsFunction('9774d56d682e549c')", evaluated(activity));
    }
}
