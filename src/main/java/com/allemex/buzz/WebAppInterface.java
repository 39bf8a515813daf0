package com.allemex.buzz;

import android.content.Context;

/** The page's window.mainApp: CordovaApp hands it to the WebView. */
public class WebAppInterface
{
	/**
	 * Keeps no state, so any instance serves any page.
	 */
	public WebAppInterface(Context context)
	{
	}
}
