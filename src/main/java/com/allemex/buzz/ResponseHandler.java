/*
 * Callback for a response string; BeaconServ implements it to store campaigns.
 */
package com.allemex.buzz;

public interface ResponseHandler {

	void responseHandle(String string);

}
