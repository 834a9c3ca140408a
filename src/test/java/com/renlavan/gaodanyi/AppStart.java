/*
 * Launches the app's launcher activity under Robolectric and prints what a first run shows:
 * whether the splash dialog is up, the agreement dialog's title and text, what loaded before
 * agreeing, and the URL and extra headers loaded after pressing the agree button.
 */
package com.renlavan.gaodanyi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric, its host, from the manifest's launcher entry and prints what it shows
 * (README: mvn test -Dtest=AppStart). Not part of the test run: its name matches no test pattern.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.renlavan.gaodanyi");
        System.out.println("launcher: " + launch.getComponent().getClassName());
        // Takes the class from the manifest's launch intent, so the run follows whichever activity
        // the manifest marks as launcher.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        // The first shown dialog is the splash. The latest one is the agreement dialog shown over
        // it.
        System.out.println("splash showing: " + ShadowDialog.getShownDialogs().get(0).isShowing());
        Dialog agreement = ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + ((TextView) agreement.findViewById(R.id.tv_title)).getText());
        System.out.println(((TextView) agreement.findViewById(R.id.tv_content)).getText());
        // Expected to print null here, since nothing loads until the user agrees.
        System.out.println("loaded before agreeing: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("pressing: " + ((TextView) agreement.findViewById(R.id.btn_xieyi_ok)).getText());
        agreement.findViewById(R.id.btn_xieyi_ok).performClick();
        System.out.println("loads: " + shadowOf(webView).getLastLoadedUrl()
                + " with " + shadowOf(webView).getLastAdditionalHttpHeaders());
    }
}
