/*
 * Drives MainActivity through Robolectric. Each test starts it with a fixed ANDROID_ID and then
 * checks one part of its behaviour: the splash, page loading, the injected script, the error
 * warning, back navigation or rotation. Timed steps are reached by advancing the main looper's
 * clock with idle rather than by waiting.
 */
package com.tormetix.playtimeoffers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void launch() {
        // The ID must be in place before setup, because the script injected after the first page
        // carries it ('android-id-42').
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "android-id-42");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // The client is kept so that tests can fire page start, finish and error callbacks by
        // hand, since Robolectric's WebView never loads anything itself.
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due within that many
     * seconds.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Gives the drawable resource the splash background was built from, which tells the portrait
     * art from the landscape art.
     */
    private int splashArt() {
        return shadowOf(activity.splashView.getBackground()).getCreatedFromResId();
    }

    @Test
    public void launchLoadsLiveUrlBehindPortraitSplash() {
        assertEquals("http://m.live.example", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, activity.splashView.getVisibility());
        assertEquals(R.drawable.splash_640x960, splashArt());
    }

    @Test
    public void splashHandsOffToFirstPageWhichGetsScript() {
        client.onPageStarted(webView, "http://m.live.example", null);
        // Once a page has started, six seconds are enough for the splash to give way to a progress
        // dialog.
        idle(6);
        assertEquals(View.GONE, activity.splashView.getVisibility());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(BaseActivity.PROCESS_MESSAGE, shadowOf(progress).getMessage());

        client.onPageFinished(webView, "http://m.live.example");
        assertFalse(progress.isShowing());
        // Finishing the page closes the progress dialog and loads a javascript: URL, so that
        // script is the last loaded URL.
        String js = shadowOf(webView).getLastLoadedUrl();
        assertTrue(js.startsWith("javascript:") && js.contains("'gklo'") && js.contains("'android-id-42'"));
        assertTrue(js.contains("'customaction'+customAction+'://'"));

        // An error after the page has loaded still raises the warning.
        client.onReceivedError(webView, -2, "host lookup", "http://m.live.example");
        assertWarningShows();
    }

    @Test
    public void noPageAfterChecksShowsWarning() {
        // With no page ever started there is still no warning at nine seconds but there is one by
        // ten, so the check gives up between the two.
        idle(9);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle(1);
        assertWarningShows();
    }

    @Test
    public void leavingSoonEndsSplashChecks() {
        // Destroying the activity before the checks run out must stop them, so no warning appears
        // afterwards.
        controller.pause().stop().destroy();
        idle(10);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Checks the latest alert's title, message and OK button, and that clicking OK closes it once
     * a second has passed.
     */
    private void assertWarningShows() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(BaseActivity.WARN, shadowOf(alert).getTitle());
        assertEquals(BaseActivity.MESSAGE_ERROR, shadowOf(alert).getMessage());
        assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        assertFalse(alert.isShowing());
    }

    @Test
    public void backGoesBackInHistoryThenCloses() {
        shadowOf(webView).pushEntryToHistory("http://m.live.example");
        shadowOf(webView).pushEntryToHistory("http://m.live.example/offers");
        // Robolectric's WebView has no size and its provider refuses focus: take it as View itself does
        ReflectionHelpers.callInstanceMethod(View.class, webView, "handleFocusGainInternal",
                ClassParameter.from(int.class, View.FOCUS_DOWN), ClassParameter.from(Rect.class, null));
        // With two history entries, the first back press returns to the earlier page, and the
        // second, with nothing left to go back to, finishes the activity.
        activity.onBackPressed();
        assertEquals("http://m.live.example", webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationSwapsSplashArtWithoutRestart() {
        RuntimeEnvironment.setQualifiers("+land");
        // The same instance after the change means the activity was not recreated, yet its splash
        // still switched to the landscape art.
        controller.configurationChange(activity.getResources().getConfiguration());
        assertSame(activity, controller.get());
        assertEquals(R.drawable.splash_640x960_landscape, splashArt());
    }
}
