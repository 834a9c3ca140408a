/*
 * Drives image, text, video and web-page share requests from the page through the activity, and
 * reads what went out from the extras of the next started activity. Each test resets the share
 * manager's singleton and starts a local server that serves a 300 by 200 PNG. Tests that expect a
 * send first register a package carrying the SDK's own signature. The last test leaves that step
 * out to reach the toast-only paths.
 */
package com.renlavan.gaodanyi;

import static com.renlavan.gaodanyi.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.renlavan.util.WechatShareManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Native graphics: legacy mode writes PNGs unpacked at quality 100, past the SDK's 64 KB thumbnail limit. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class WechatShareTest {
    /**
     * Local picture server, rebuilt in each setUp and stopped in tearDown, so no port or handler
     * carries over between tests.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Clears the static instance by reflection so each test builds a new manager, instead of
        // reusing one cached with an earlier test's activity or API state.
        Field instance = WechatShareManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = servePng(png(300, 200));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Registers a package named com.tencent.mm whose signature is the SDK's expected constant,
     * read by reflection. The SDK's installed-client check then passes.
     */
    private static void installWeChat() throws Exception {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Returns null when the page call starts no activity. getNextStartedActivity also consumes the
     * intent, so each call sees only the share it caused.
     */
    private Bundle share(WebViewActivity activity, String json) throws Exception {
        callPage(activity, "JsCallObjectC", "postMessage", json);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return sent == null ? null : sent.getExtras();
    }

    /**
     * Builds the JSON by plain concatenation, with no escaping. extra must begin with a comma. For
     * example, shareJson(1, "", ",\"shareContent\":\"first\"") gives
     * {"methodName":"ShareImage","shareType":1,"ImgUrl":"","shareContent":"first"}.
     */
    private static String shareJson(int type, String img, String extra) {
        return "{\"methodName\":\"ShareImage\",\"shareType\":" + type + ",\"ImgUrl\":\"" + img + "\"" + extra + "}";
    }

    /**
     * The served picture is 300 by 200, so a 150 by 150 result shows the thumbnail is scaled to a
     * fixed square, not kept in proportion.
     */
    private static void assertThumb(Bundle sent) {
        byte[] thumb = sent.getByteArray("_wxobject_thumbdata");
        Bitmap bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        assertEquals(150, bitmap.getWidth());
        assertEquals(150, bitmap.getHeight());
    }

    @Test
    public void textSharesEachText() throws Exception {
        installWeChat();
        WebViewActivity activity = startAgreed();
        Bundle first = share(activity, shareJson(1, "", ",\"shareContent\":\"first\""));
        assertEquals("first", first.getString("_wxtextobject_text"));
        // Type 1 gives scene 0 here, while types 6 and 3 give scene 1 below.
        assertEquals(0, first.getInt("_wxapi_sendmessagetowx_req_scene"));
        // After the send, the page is called back with an empty argument.
        assertEquals("javascript:callCodeJsFunction('')", evaluated(activity));
        // A second share in the same activity checks that the first share's text and scene do not
        // stick.
        Bundle second = share(activity, shareJson(6, "", ",\"shareContent\":\"second\""));
        assertEquals("second", second.getString("_wxtextobject_text"));
        assertEquals(1, second.getInt("_wxapi_sendmessagetowx_req_scene"));
    }

    @Test
    public void pictureShareSendsDownloadedPicture() throws Exception {
        installWeChat();
        WebViewActivity activity = startAgreed();
        Bundle sent = share(activity, shareJson(3, url(server, "/p.png"), ""));
        byte[] image = sent.getByteArray("_wximageobject_imageData");
        // The full picture keeps its downloaded width of 300, while the thumbnail is shrunk
        // separately.
        assertEquals(300, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
        assertThumb(sent);
        assertEquals(1, sent.getInt("_wxapi_sendmessagetowx_req_scene"));
    }

    @Test
    public void videoShareSendsUrlWithIcon() throws Exception {
        installWeChat();
        WebViewActivity activity = startAgreed();
        assertEquals("https://v.example/1.mp4",
                share(activity, shareJson(5, "https://v.example/1.mp4", "")).getString("_wxvideoobject_videoUrl"));
        // This URL is not on the test server, yet a 150 by 150 thumbnail is still attached.
        Bundle second = share(activity, shareJson(4, "https://v.example/2.mp4", ""));
        assertEquals("https://v.example/2.mp4", second.getString("_wxvideoobject_videoUrl"));
        assertThumb(second);
    }

    @Test
    public void webPageShareUsesPictureUrlForThumbnail() throws Exception {
        installWeChat();
        WebViewActivity activity = startAgreed();
        Bundle sent = share(activity, shareJson(7, url(server, "/thumb.png"),
                ",\"title\":\"Sale\",\"shareContent\":\"Half price\",\"linkUrl\":\"https://shop.example/item\""));
        assertEquals("Sale", sent.getString("_wxobject_title"));
        assertEquals("Half price", sent.getString("_wxobject_description"));
        assertEquals("https://shop.example/item", sent.getString("_wxwebpageobject_webpageUrl"));
        assertNotNull(sent.getByteArray("_wxobject_thumbdata"));
        // No toast means the thumbnail download and the send raised no error message.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingTypeAndMissingWeChatOnlyToast() throws Exception {
        WebViewActivity activity = startAgreed();
        // The JSON has no shareType, and WeChat is still not installed. The call starts no
        // activity and only shows the first toast.
        assertNull(share(activity, "{\"methodName\":\"ShareImage\",\"ImgUrl\":\"\"}"));
        assertEquals("分享微信类型为空。", ShadowToast.getTextOfLatestToast());
        // With a valid type but no registered client package, the call stops at the second toast.
        assertNull(share(activity, shareJson(1, "", ",\"shareContent\":\"first\"")));
        assertEquals("您还没有安装微信，请先安装微信客户端", ShadowToast.getTextOfLatestToast());
    }
}
