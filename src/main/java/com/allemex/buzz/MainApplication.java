/*
 * Application class that keeps the WebView handed over by CordovaApp and sets the static AllowPush
 * flag to true each time.
 */
package com.allemex.buzz;

import android.app.Application;
import android.webkit.WebView;

public class MainApplication extends Application {

	public static boolean AllowPush = true;
	
	static final String TAG = "MainApplication";

	private WebView myView;

	public void setAppView(WebView view) {
		myView = view;
		AllowPush = true;
		if(AllowPush){
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
}
