/*
 * Runs a splash screen over a WebView that loads the offers page, then slides the splash away once
 * loading has begun. A subclass's initContentView must supply the views through setWebView and
 * setSplashView, and setUrl must be called before onCreate. After each page finishes, injected
 * JavaScript adds the device's Android ID to the page as a hidden input and rewrites tagged links
 * into custom schemes. Those schemes come back through shouldOverrideUrlLoading to the subclass's
 * callAppOffer4Js. A Runnable on the main Handler polls connectionFlag to decide between revealing
 * the page and showing an error alert.
 */
package com.tormetix.playtimeoffers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ptn.api.PtnConnection;
import com.ptn.api.PtnLog;
import com.ptn.api.ResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends Activity implements Runnable, ResponseListener{

    private static final String TAG = BaseActivity.class.getSimpleName();

    public static final String MESSAGE_ERROR = "We are having trouble connecting PlaytimeOffers.";
    public static final String WARN = "~Warning~";
    public static final String PROCESS_MESSAGE = "Please wait...";
    public static final String MARKET = "market";

	private static String JS;
    
    // 0: waiting for the first page, 1: page loaded, 2: connection failed
    private int connectionFlag = 0;
    /**
     * Counts the one-second retries run() makes while connectionFlag is still 0; the fifth retry
     * marks the connection as failed.
     */
    private int counter = 0;
    private Handler handle = new Handler();
    private AlertDialog alertDialog;
    private Context context;
    private ProgressDialog progressDialog;
    
    private ResponseListener responseListener;
    
    protected static final String CUSTOM_ACTION_PREFIX = "customaction";
    
    private String androidId ;
    
    protected ImageView splashView; 
    protected WebView webView;

	/**
	 * Static, so setUrl must store it before onCreate reaches webView.loadUrl(url).
	 */
	private static String url; 
	
	/**
	 * Set by onPageFinished; tells the splash animation whether a progress dialog is still needed.
	 */
	private boolean loadFirstPageFinishFlag; 

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    androidId = Settings.Secure.getString(getContentResolver(),
	            Settings.Secure.ANDROID_ID); 
	    
	    context = this;
	    
	    // The subclass must set webView here, because the next lines use it without a null check;
	    // splashView may stay null, and every use of it is guarded.
	    initContentView();
	    
	    int orientation = getResources().getConfiguration().orientation;
	    if(splashView != null){
		    if(orientation == Configuration.ORIENTATION_LANDSCAPE){
		    	splashView.setBackgroundResource(R.drawable.splash_640x960_landscape);
		    } else {
		    	splashView.setBackgroundResource(R.drawable.splash_640x960);
		    }
	    }
	    
	    
	    WebSettings webSettings = webView.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    
	    JS =  "javascript:(function() { var _body = "
	    		+ "document.getElementsByTagName('body')[0];"
	    		+ "var _input = document.createElement('input');"
	    		+ "_input.setAttribute('id','gklo');"
	    		+ "_input.setAttribute('name','gklo');"
	    		+ "_input.setAttribute('type','hidden');"
	    		+ "_input.setAttribute('value','"+ androidId +"');"
	    		+ "_body.appendChild(_input);"
	            + "var allLinks = document.getElementsByTagName('a');"                      /*JS中取到该页面中所有的<a>元素*/
	            + "if (allLinks){"
	            + "   for (var i=0; i < allLinks.length; i++) {"
	            + "\t\tvar link = allLinks[i]; "
	            + "\t\tvar customAction = link.getAttribute('customaction');"
	            + "\t\tif (customAction)"
	            + "\t\t\tlink.href = '"+CUSTOM_ACTION_PREFIX+"'+customAction+'://'; " /*把带 customaction 属性的链接改写为自定义 URL Scheme*/
	            + "\t }"
	            + "}"
	            + "})()";
	       
        webView.setWebViewClient(new WebViewClient() {
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            	
	            	boolean shouldOverrideFlag = false;
	            	// A "market" URL is handed to the system; it is reported as handled even when
	            	// no store app exists, so the WebView never tries to load it.
	            	if(url.startsWith(MARKET)){
	            		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            		try {
	            			startActivity(intent);
	            		} catch (ActivityNotFoundException e) {
	            			Log.e(TAG, "no store app : " + e.getMessage());
	            		}
	            		shouldOverrideFlag = true;
	            	} else if(callAppOffer4Js(url)){
	            		shouldOverrideFlag = true;
	            	}
	                return shouldOverrideFlag? shouldOverrideFlag : super.shouldOverrideUrlLoading(view, url);
	            }
	            
	            @Override
	            public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            	// A started page already counts as connected, so the splash can slide away
	            	// before the page has finished.
	            	connectionFlag = 1;
	                super.onPageStarted(view, url, favicon);
	            }
	
	            @Override
	            public void onPageFinished(WebView view, String url) {
	            	connectionFlag = 1;
	            	if(progressDialog != null)
		                progressDialog.cancel();
	            	
	            	loadFirstPageFinishFlag = true;
	            	// Loading the javascript: URL injects the script; this runs after every page
	            	// load, including in-page navigation.
	            	view.loadUrl(JS);
	            }
	
	            @Override
	            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	            	connectionFlag = 2;
	            	if(splashView != null){
		            	// While the splash is still showing, no dialog is raised here; the pending
		            	// run() tick sees flag 2 and shows the alert instead.
		            	if(splashView.getVisibility()!= View.VISIBLE){
			                // connection error
			                showAlert(WARN, MESSAGE_ERROR);
		            	}
	            	}
	            }
	        });      
        webView.loadUrl(url);
        
        // First check after 5 s. If no page has started, later checks come at 6, 7, 8 and 9 s; at
        // 9 s counter reaches 5 and the flag becomes 2, so the tick at 10 s shows the error alert.
        handle.postDelayed(this, 5000);
        // Handles replies to the requestConnect calls made in onResponse; it only logs them.
        responseListener = new ResponseListener() {
            @Override
            public void onResponse(String response) {
                PtnLog.d(TAG, "response : " + response);
            }
			@Override
			public void onError(Exception e) {
				Log.e(TAG, "onError msg : " + e.getMessage());
			}
        };
    }

	@Override
	protected void onDestroy() {
		// Removes a pending tick so run() cannot touch views or dialogs after the activity is
		// destroyed.
		handle.removeCallbacks(this);
		super.onDestroy();
	}

	abstract void initContentView();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    int orientation = newConfig.orientation;
		if(splashView != null){
		    if(orientation == Configuration.ORIENTATION_LANDSCAPE){
		    	splashView.setBackgroundResource(R.drawable.splash_640x960_landscape);
		    } else {
		    	splashView.setBackgroundResource(R.drawable.splash_640x960);
		    }
	    }
		try{
			super.onConfigurationChanged(newConfig);
		}catch(Exception e){
			Log.e(TAG, "onConfigurationChanged : " + e.getMessage());
		}
	}
    @Override
	public void onBackPressed() {
		// Moves back through WebView history only while the WebView has focus; otherwise the
		// activity closes.
		if(webView.isFocused() && webView.canGoBack()){
			webView.goBack();
		} else {
	        super.onBackPressed();
	        finish();
		}
    }
    
    protected String getVersion(){
    	// Returned when the package lookup fails.
    	String version = "1.0";
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_CONFIGURATIONS);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	return version;
    }
    
    /**
     * Collects package names only, one for each installed application.
     */
    protected List<String> getInstallList(){
        final List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(
                PackageManager.GET_META_DATA);
        List<String> appList = new ArrayList<String>(packages.size());
        for (ApplicationInfo packageInfo : packages) {
            appList.add(packageInfo.packageName);
        }
        return appList;
    }

    /* (non-Javadoc)
     * @see com.ptn.api.ResponseListener#onResponse(java.lang.String)
     */
    public void onResponse(String response) {
        JSONArray schemeList;
        try {
            // Expects {"result":{"schemeList":[...]}}; any missing key or bad entry ends
            // processing of the remaining entries.
            schemeList = new JSONObject(response).getJSONObject("result").getJSONArray("schemeList");
            int size = schemeList.length();
            Log.d(TAG, "schemeList : " + schemeList);
            if(size > 0){
                List<String> list = getInstallList();
                for(int i=0; i<size; i++){
                    JSONObject appJson = schemeList.getJSONObject(i);
                    String appScheme = appJson.getString("app_scheme");
                    // app_scheme is compared with installed package names, so only entries naming
                    // an installed package trigger a request.
                    if(list.contains(appScheme)){
                        // With versionName "1.2", the extra parameter becomes
                        // "caller=playtimeoffers1.2".
                        PtnConnection.requestConnect(this, appJson.getString("app_hash"), 
                                "caller=playtimeoffers"+getVersion(), responseListener);
                    }
                }
                list.clear();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /* (non-Javadoc)
     * @see com.ptn.api.ResponseListener#onError(java.lang.Exception)
     */
    public void onError(Exception e) {
        Log.e(TAG, "onError msg : " + e.getMessage());
    }

    @Override
    public void run() {
        Log.d(TAG, " connectionFlag : " + connectionFlag);
            // Only case 0 reschedules itself, so polling stops once a page has started or the
            // connection has failed.
            switch(connectionFlag){
            case 0:
                handle.postDelayed(this, 1000);
                counter++;
                if(counter == 5)
                    connectionFlag = 2;
                break;
            case 1:
                if(splashView != null){
	                Display dis = getWindowManager().getDefaultDisplay();  
	                // The larger screen side plus 100 px is moved, which clears the screen in
	                // either orientation; for a 640x960 display the splash ends at x = -1060.
	                int moveOffset = Math.max(dis.getHeight(), dis.getWidth()); 
	                // slide the splash view off screen to the left
	                Animation a = new TranslateAnimation(0, -moveOffset-100, 0, 0);   
	                a.setDuration(500);  
	                // Keeps the splash at its final off-screen position until it is set to GONE.
	                a.setFillAfter(true);  
	                a.setAnimationListener(new Animation.AnimationListener() {
	    
	                    @Override
	                    public void onAnimationStart(Animation animation) {
	                                               
	                    }
	                    
	                    @Override
	                    public void onAnimationRepeat(Animation animation) {
	                        
	                    }
	                    
	                    @Override
	                    public void onAnimationEnd(Animation animation) {
	                        // If the page is still loading when the splash leaves, a cancelable
	                        // spinner covers the gap; onPageFinished cancels it.
	                        if(!loadFirstPageFinishFlag)
	                            progressDialog = ProgressDialog.show(context, "", PROCESS_MESSAGE, true, true);
	                        splashView.setVisibility(View.GONE);
	                    }
	                });
	                splashView.startAnimation(a);
                }
                break;
            case 2:
                showAlert(WARN, MESSAGE_ERROR);
                break;
        }
        
    }
    private void showAlert(String warn, String messageError) {
        // Removes any spinner and any earlier alert first, so at most one dialog is on screen.
        if(progressDialog!=null)
            progressDialog.cancel();
        
        if(alertDialog != null)
            alertDialog.cancel();
        alertDialog = new AlertDialog.Builder(this)
            .create();
        alertDialog.setTitle(warn);
        alertDialog.setMessage(messageError);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
        
    }
	public void setSplashView(ImageView splashView) {
		this.splashView = splashView;
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	protected static void setUrl(String url) {
		BaseActivity.url = url;
	}
	
	protected String getAndroidId() {
		return androidId;
	}
	
	/**
	 * Returns true when the subclass has handled the URL itself, which stops the WebView from
	 * loading it.
	 */
	abstract boolean callAppOffer4Js(String url);
	

}
