/*
 * Tests WebViewActivity's WebView clients and key handling under Robolectric by calling the
 * clients the activity registered directly, as a WebView would. Link taps go through
 * shouldOverrideUrlLoading: shop links load in place with a Referer, other schemes and hosts open
 * outside, and a scheme carried in a gateway link's scheme parameter is opened directly. File
 * inputs go through onShowFileChooser and end in the test's callback. The last tapped link decides
 * between a video recorder, the camera, or a dialog with a gallery button. Other tests cover the
 * two-step back press, the splash picture and timing, and the clickable policy links in the
 * agreement text.
 */
package com.renlavan.gaodanyi;

import static com.renlavan.gaodanyi.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavan.util.FileTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /** FileProvider keeps its roots in a static cache, which would hold an earlier test's storage folder. */
    @Before
    public void clearFileProviderRoots() throws Exception {
        // Reaches FileProvider's private static sCache by reflection. getDeclaredField throws when
        // no such field exists, failing every test at setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A link the user taps in the page, as the WebView hands it to the client. */
    private static void tap(WebView webView, String url) {
        // Describes a plain user GET in the main frame. Only the URL changes from tap to tap.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // Every tap in these tests is expected to be taken over by the app rather than left to the
        // WebView.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request));
    }

    /** The page's file input: shows the chooser and returns what reaches its callback. */
    private static Uri[][] choose(WebView webView) {
        // Seeds the slot with a one-element array of Uri.EMPTY, so a callback that never fires can
        // be told apart from one given null or an empty array.
        Uri[][] received = {{Uri.EMPTY}};
        // The lambda writes into the array because a captured local cannot be reassigned.
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        return received;
    }

    private static Intent nextStarted(Activity activity, String action) {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk through
        // started activities in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    @Test
    public void linksLoadInPageOrOpenOutside() {
        WebViewActivity activity = startAgreed();
        WebView webView = webView(activity);
        // tel links and links to other hosts open in an outside viewer, with the tapped URI as the
        // intent data.
        tap(webView, "tel:10086");
        assertEquals(Uri.parse("tel:10086"), nextStarted(activity, Intent.ACTION_VIEW).getData());
        tap(webView, "http://shop.example:808/");
        assertEquals(Uri.parse("http://shop.example:808/"), nextStarted(activity, Intent.ACTION_VIEW).getData());
        // A link on the shop host loads inside the WebView and sends the shop origin as Referer.
        tap(webView, "https://app.webshop.example:9443/#/goods?id=7");
        assertEquals("https://app.webshop.example:9443/#/goods?id=7", shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://app.webshop.example:9443", shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
        // A gateway link carrying an encoded app link in its scheme parameter opens that decoded
        // inner link instead of the gateway page.
        tap(webView, "https://pay.example/gate?scheme=" + Uri.encode("alipays://platformapi/startapp?appId=9"));
        assertEquals(Uri.parse("alipays://platformapi/startapp?appId=9"), nextStarted(activity, Intent.ACTION_VIEW).getData());
        tap(webView, "weixin://dl/business");
        assertEquals(Uri.parse("weixin://dl/business"), nextStarted(activity, Intent.ACTION_VIEW).getData());
        // None of the outside links changed what the WebView last loaded.
        assertEquals("https://app.webshop.example:9443/#/goods?id=7", shadowOf(webView).getLastLoadedUrl());

        boolean[] cancelled = {false};
        // The activity is expected to cancel on an SSL error rather than proceed, and the handler
        // records the cancel.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://bad.example/"));
        assertTrue(cancelled[0]);
    }

    @Test
    public void videoUploadAfterVideoLink() {
        WebViewActivity activity = startAgreed();
        WebView webView = webView(activity);
        // After this video-upload link, the next file input starts video recording instead of the
        // chooser dialog.
        tap(webView, "https://app.webshop.example:9443/#/vedio/upload");
        Uri[][] received = choose(webView);
        Intent record = nextStarted(activity, MediaStore.ACTION_VIDEO_CAPTURE);
        Uri video = Uri.parse("content://media/external/video/media/5");
        // The recorded video's data URI reaches the page's callback as a one-element array.
        shadowOf(activity).receiveResult(record, Activity.RESULT_OK, new Intent().setData(video));
        assertArrayEquals(new Uri[]{video}, received[0]);

        received = choose(webView);
        // A cancelled recording still answers the callback, with an empty array rather than null.
        shadowOf(activity).receiveResult(nextStarted(activity, MediaStore.ACTION_VIDEO_CAPTURE), Activity.RESULT_CANCELED, null);
        assertEquals(0, received[0].length);
    }

    @Test
    public void photoUploadAfterOtherLinkTakesCameraPicture() {
        // Camera permission is granted up front, so the file input goes straight to the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        WebViewActivity activity = startAgreed();
        WebView webView = webView(activity);
        tap(webView, "https://app.webshop.example:9443/#/comment");
        Uri[][] received = choose(webView);
        Intent camera = nextStarted(activity, MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to a content URI from the app's FileProvider authority. With RESULT_OK
        // and no data intent, the callback receives that output URI.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.renlavan.gaodanyi.fileprovider", output.getAuthority());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, received[0]);
    }

    @Test
    public void deniedCameraShowsToastAndChooser() {
        WebViewActivity activity = startAgreed();
        WebView webView = webView(activity);
        tap(webView, "https://app.webshop.example:9443/#/comment");
        choose(webView);
        // Without the grant, the file input first asks for camera permission. Denying it shows a
        // toast and falls back to the dialog with the gallery button.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("拒绝授权，取消拍摄", ShadowToast.getTextOfLatestToast());
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        assertNotNull(chooser.findViewById(R.id.btnPhotos));
    }

    @Test
    public void chooserDialogPicksFromGalleryOrCancels() {
        WebViewActivity activity = startAgreed();
        WebView webView = webView(activity);
        Uri[][] received = choose(webView);
        // The gallery button starts a chooser that wraps GET_CONTENT with multiple selection
        // allowed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPhotos).performClick();
        Intent chooser = nextStarted(activity, Intent.ACTION_CHOOSER);
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri first = Uri.parse("content://media/external/images/media/1");
        Uri second = Uri.parse("content://media/external/images/media/2");
        // Two picked images come back as ClipData rather than in getData, and both reach the
        // callback in order.
        ClipData picked = ClipData.newRawUri("", first);
        picked.addItem(new ClipData.Item(second));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{first, second}, received[0]);

        received = choose(webView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's cancel button answers the callback with null and dismisses the dialog.
        dialog.findViewById(R.id.btnCancel).performClick();
        assertNull(received[0]);
        assertFalse(dialog.isShowing());

        ((WebViewActivity.MyChromeWebClient) shadowOf(webView).getWebChromeClient()).openFileChooser(value -> { });
        // The older openFileChooser entry, reached through the MyChromeWebClient cast, shows the
        // same dialog, and its cancel dismisses it too.
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backKeyGoesBackThenNeedsSecondPress() {
        WebViewActivity activity = startAgreed();
        WebView webView = webView(activity);
        // With two history entries, the first back press goes back in the page. After that, a
        // single press does not finish the activity, and a second press does.
        shadowOf(webView).pushEntryToHistory("https://app.webshop.example:9443/#/");
        shadowOf(webView).pushEntryToHistory("https://app.webshop.example:9443/#/goods");
        pressBack(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        pressBack(activity);
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
        // The later presses did not call goBack again, since the page had no history left.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    private static void pressBack(Activity activity) {
        // Sends a full down and up pair as a real key press would, then runs whatever the activity
        // posted in response.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void splashShowsStoredPictureAndClosesAfterPageAndFourSeconds() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WebViewActivity plain = startAgreed();
        // Without a stored picture, the splash keeps its built-in drawable, which is not a
        // BitmapDrawable.
        ImageView placeholder = (ImageView) ShadowDialog.getShownDialogs().get(0).findViewById(R.id.imageView_welcome);
        assertNotNull(placeholder.getDrawable());
        assertFalse(placeholder.getDrawable() instanceof BitmapDrawable);

        // A 72-pixel-wide picture in the files folder, named by the newImageUrl preference,
        // becomes the splash image; the width of 72 identifies it.
        File stored = new File(app.getFilesDir(), "welcome.png");
        try (FileOutputStream out = new FileOutputStream(stored)) {
            out.write(png(72, 128));
        }
        app.getSharedPreferences("newImageUrl", Context.MODE_PRIVATE).edit().putString("newImageUrl", stored.getPath()).commit();
        WebViewActivity activity = startAgreed();
        Dialog splash = ShadowDialog.getLatestDialog();
        ImageView welcome = (ImageView) splash.findViewById(R.id.imageView_welcome);
        assertEquals(72, ((BitmapDrawable) welcome.getDrawable()).getBitmap().getWidth());

        WebView webView = webView(activity);
        // Finishing the page alone does not close the splash. It closes once the main looper has
        // advanced four seconds.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://app.webshop.example:9443/#/");
        assertTrue(splash.isShowing());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(splash.isShowing());
    }

    @Test
    public void agreementLinksOpenPolicyAndUserAgreement() {
        // No agreement flag is stored here, so the agreement dialog is shown.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        Spanned text = (Spanned) ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // URLSpans from the HTML are skipped. Only the app's own clickable spans, which open
            // the policy dialogs, are tested.
            if (span instanceof URLSpan) {
                continue;
            }
            String link = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            // A span whose text mentions 隐私政策 opens the policy dialog with yingsixieyi.txt, and
            // any other opens the user agreement with useryixi.txt.
            boolean privacy = link.contains("隐私政策");
            span.onClick(null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(privacy ? "隐私政策" : "用户协议", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
            String asset = FileTool.initAssets(activity, privacy ? "yingsixieyi.txt" : "useryixi.txt");
            assertEquals(Html.fromHtml(asset.replace("\n", "")).toString(),
                    ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
            // btn_xieyi_backup closes the policy dialog, leaving the agreement dialog for the next
            // span.
            dialog.findViewById(R.id.btn_xieyi_backup).performClick();
            assertFalse(dialog.isShowing());
        }
    }
}
