/*
 * Sets the server URL from the app name ahead of the base activity's own onCreate, hands it the
 * layout's splash and web views, and turns custom-action links from the page into a PtnConnection
 * request.
 */
package com.tormetix.playtimeoffers;

import android.os.Bundle;

import com.ptn.api.PtnConnection;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setUrl(Configure.getUrl(getString(R.string.app_name)));
        super.onCreate(savedInstanceState);
    }

    @Override
    void initContentView() {
        setContentView(R.layout.activity_main);
        setSplashView(findViewById(R.id.splashView));
        setWebView(findViewById(R.id.webView));
    }

    @Override
    boolean callAppOffer4Js(String url) {
        if(!url.startsWith(CUSTOM_ACTION_PREFIX)){
            return false;
        }
        String action = url.substring(CUSTOM_ACTION_PREFIX.length(), url.indexOf("://"));
        PtnConnection.requestConnect(this, action, "caller=playtimeoffers"+getVersion(), this);
        return true;
    }
}
