/*
 * Compile-time constants for the build: a debug switch, the build version string, a phone-variant
 * flag and two market page URIs.
 */
package com.welvotro.cchessonline.config;

public class Config {
	public static final boolean DEBUG = false;
	
	public static final String BUILD_VERSION = "1.0.7";
	public static final boolean IS_OPHONE = false;

	public static final String CCHESS_ONLINE_MARKET_URI_OPHONE = 
		"http://www.mmarket.com/1009/APP_ID_PLACEHOLDER.html";
	public static final String CCHESS_ONLINE_MARKET_URI = 
		"http://market.android.com/search?q=pub:ExamplePublisher";
}
