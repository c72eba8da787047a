/*
 * Chooses the base server URL for an app name, returning a development host when the name contains
 * "dev" after its first character and the live host otherwise. checkDev separately tests whether
 * the development host accepts a TCP connection on port 80 within 100 ms. The dev choice is held
 * in a static flag that stays set for the whole process.
 */
package com.tormetix.playtimeoffers;

import android.util.Log;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.Socket;
import java.net.SocketAddress;

public class Configure {
	
	private static final String TAG = Configure.class.getSimpleName();
	
	private static final String URL_LIVE = "http://m.live.example";
	private static final String URL_DEV = "http://mobile.dev.example";
	
	public static final String KEYWORD_AGENT = "andpto";
	
	private static boolean DEV_FLAG = false;
	
	public static final String MESSAGE_ERROR = "We are having trouble connecting PlaytimeOffers.";
	public static final String WARN = "~Warning~";
	public static final String PROCESS_MESSAGE = "Please wait...";
	
	public static String getUrl(String appName){
		String url = URL_LIVE;
		if(isDev(appName)){
			url = URL_DEV;
		}
		Log.d(TAG, "url : " + url);
		return url;
	}
	
	
	public static boolean checkDev(){
		
		boolean exists = false;  
	      
	    try {  
	        SocketAddress sockaddr = new InetSocketAddress(URI.create(URL_DEV).getHost(), 80);  
	        Socket sock = new Socket();  
	        // 嘗試連接開發伺服器，連得上即視為存在  
	        int timeoutMs = 100;  
	        // Any failure, including a timeout after 100 ms or an unresolved host, leaves exists
	        // false.
	        sock.connect(sockaddr, timeoutMs);  
	        exists = true;  
	        sock.close();
	    } catch(Exception e) {  
	        e.printStackTrace();  
	        // 連接失敗後，執行 no 操作  
	    }  
	    Log.d(TAG, "exists : "+ exists);
	    return exists;  
	}
	
	public static boolean isDev(String appName){
        // appName 中（非開頭處）含有 dev 時，啓動測試 url
		if(appName != null && appName.indexOf("dev") > 0){
			DEV_FLAG = true;
		} 
		
		// Once set by any call, the flag stays true, so later calls with other names still return
		// true.
		return DEV_FLAG;
	}
	
	
}
