/*
 * Checks the first-run flow of WebViewActivity. The splash dialog shows, the agreement dialog
 * carries its title and the HTML text of the useryixi_yinszc.txt asset, and nothing loads until
 * the user agrees. Agreeing stores xieyiFlag and loads the shop URL with osType, version and t
 * query values, sending the shop origin as Referer. A later launch then loads at once, while
 * declining finishes the activity with nothing loaded.
 */
package com.renlavan.gaodanyi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.webkit.WebView;
import android.widget.TextView;

import com.renlavan.util.FileTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * version and t may be any run of digits, so the test does not pin their values.
     * String.matches requires the whole URL to fit the pattern.
     */
    private static final String URL_PATTERN =
            "https://app\\.webshop\\.example:9443/#/\\?osType=ANDROID&version=\\d+&t=\\d+";

    @Test
    public void firstRunAgreementThenLaterLaunchLoadsAtOnce() {
        // location is static, so clearing it keeps state from an earlier test out of this launch.
        WebViewActivity.location = null; // a fix from an earlier test would hold the load back
        Context app = RuntimeEnvironment.getApplication();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        assertTrue("splash shows while the page loads", dialogs.get(0).isShowing());
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("服务协议和隐私政策", ((TextView) agreement.findViewById(R.id.tv_title)).getText().toString());
        // Builds the expected text the way the dialog is expected to: newlines are dropped before
        // HTML parsing, so only the markup decides line breaks.
        String text = Html.fromHtml(FileTool.initAssets(app, "useryixi_yinszc.txt").replace("\n", "")).toString();
        assertEquals(text, ((TextView) agreement.findViewById(R.id.tv_content)).getText().toString());
        assertNull(shadowOf(webView).getLastLoadedUrl());

        agreement.findViewById(R.id.btn_xieyi_ok).performClick();
        assertTrue(app.getSharedPreferences("xieyiFlag", Context.MODE_PRIVATE).getBoolean("xieyiFlag", false));
        // Agreeing both stores the flag and starts the first load, with the shop origin as the
        // Referer header.
        assertTrue(shadowOf(webView).getLastLoadedUrl().matches(URL_PATTERN));
        assertEquals("https://app.webshop.example:9443", shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));

        // A second activity reads the stored flag and loads at once.
        WebViewActivity later = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertTrue(shadowOf((WebView) later.findViewById(R.id.webView)).getLastLoadedUrl().matches(URL_PATTERN));
    }

    @Test
    public void declineFinishesTheApp() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // btn_xieyi_cancle is the decline button of the agreement dialog shown on a first run.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_xieyi_cancle).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
