/*
 * Stand-in for the PTN SDK's PtnConnection (the SDK cannot be had): a plain HTTP GET of
 * <server>/<hash>?<params>, where <server> is the system property ptn.server
 * (default http://localhost:8080), done off the main thread; the body goes to onResponse,
 * a failure to onError, both on the main thread.
 */
package com.ptn.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

public class PtnConnection {

    public static void requestConnect(Context context, final String hash, final String params,
            final ResponseListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String server = System.getProperty("ptn.server", "http://localhost:8080");
                    InputStream in = new URL(server + "/" + hash + "?" + params).openStream();
                    final String response = new String(in.readAllBytes(), "UTF-8");
                    in.close();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(response);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }
            }
        }).start();
    }
}
