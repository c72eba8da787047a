/*
 * Checks how page links are routed and how PTN answers are handled, against a local HTTP server
 * that records each request URI and answers each path from the answers map. start points the
 * ptn.server property at that server before launching the activity. Requests run on other threads
 * and post their results to the main looper, so awaitAnswers has to run those tasks before any
 * assertion on them.
 */
package com.tormetix.playtimeoffers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The PTN server is played by an HTTP server on this machine; unknown paths answer 500. */
@RunWith(RobolectricTestRunner.class)
public class OfferTest {

    /**
     * The query MainActivity adds to every request; under test the reported version is "1.0".
     */
    private static final String CALLER = "?caller=playtimeoffers1.0";

    /**
     * Synchronized because the server's handler thread adds entries while the test thread reads
     * them.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> answers = new HashMap<>();
    private HttpServer server;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the property is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            String answer = answers.getOrDefault(exchange.getRequestURI().getPath(), "");
            // A length of -1 sends the 500 with no body; otherwise the status is 200 with the
            // answer as body.
            exchange.sendResponseHeaders(answer.isEmpty() ? 500 : 200, answer.isEmpty() ? -1 : answer.length());
            exchange.getResponseBody().write(answer.getBytes());
            exchange.close();
        });
        server.start();
        System.setProperty("ptn.server", "http://localhost:" + server.getAddress().getPort());
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.findViewById(R.id.webView);
        client = shadowOf(webView).getWebViewClient();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Runs the next answers of the PTN server, each one task on the main looper. */
    private static void awaitAnswers(int count) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The loop sleeps 10 ms whenever the looper is idle and gives up after 1000 rounds, so a
        // missing answer fails the count assertion rather than hanging the test.
        for (int i = 0; i < 1000 && count > 0; i++) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
                count--;
            }
        }
        assertEquals(0, count);
    }

    @Test
    public void linksAreRouted() throws Exception {
        String loaded = shadowOf(webView).getLastLoadedUrl();
        // Market links are claimed and opened as an ACTION_VIEW intent carrying the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.example.game"));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.game", market.getDataString());

        answers.put("/offer42", "{}");
        // A custom action is claimed too and becomes a single request for its path with the caller
        // query.
        assertTrue(client.shouldOverrideUrlLoading(webView, "customactionoffer42://"));
        awaitAnswers(1);
        assertEquals(List.of("/offer42" + CALLER), requests);

        // Ordinary web links are left to the WebView: nothing is started and nothing new is
        // loaded.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://m.live.example/offers"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(loaded, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void installedOfferAppsAreReported() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(activity.getPackageManager()).installPackage(installed);
        // Of the two listed schemes only the installed package's hash is fetched, so exactly two
        // answers are expected.
        answers.put("/offer42", "{'result':{'schemeList':["
                + "{'app_scheme':'com.example.missing','app_hash':'hash-missing'},"
                + "{'app_scheme':'com.example.installed','app_hash':'hash-installed'}]}}");
        answers.put("/hash-installed", "{}");

        client.shouldOverrideUrlLoading(webView, "customactionoffer42://");
        awaitAnswers(2);
        assertEquals(List.of("/offer42" + CALLER, "/hash-installed" + CALLER), requests);
    }

    @Test
    public void badAnswersAreLoggedNotThrown() throws Exception {
        // An answer that is not JSON produces no further request and throws nothing.
        answers.put("/offer42", "<html>not json</html>");
        client.shouldOverrideUrlLoading(webView, "customactionoffer42://");
        awaitAnswers(1);
        assertEquals(1, requests.size());

        // An unknown path answers 500, and that failure reaches onError, which logs it under the
        // BaseActivity tag.
        client.shouldOverrideUrlLoading(webView, "customactionbroken://");
        awaitAnswers(1);
        assertTrue(ShadowLog.getLogsForTag("BaseActivity").stream()
                .anyMatch(log -> log.msg.startsWith("onError msg : ") && log.msg.contains("500")));
    }
}
