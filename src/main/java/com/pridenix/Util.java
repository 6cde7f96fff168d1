package com.pridenix;

import android.util.Log;

public class Util
{
	////////////////////////////////////////////////////
	// INTENT KEYS																	//
	////////////////////////////////////////////////////
	public static final String KEY_URL="url";
	public static final String KEY_DETAIL_CLOSE_INTENT="detail_close_intent";
	public static final String KEY_BUNDLE_DATA="bundle_data";
	public static final String KEY_CHANNEL="channel";
	
	// default channel; downloads go out as "com." + channel + DOWNLOAD_ACTION
	public static final String CHANNEL="pridenix";
	public static final String DOWNLOAD_ACTION=".DOWNLOAD";
	
	// title bar pictures, by their file names in the assets
	public static final String KEY_PNG_BACK="back.png";
	public static final String KEY_PNG_CLOSE="close.png";
	public static final String KEY_PNG_FRUSH="refresh.png";
	
	////////////////////////////////////////////////////
	// PUBLIC METHODS																//
	////////////////////////////////////////////////////
	public static void d(String tag, String msg)
	{
		Log.d(tag, msg);
	}
	
	public static void i(String tag, String msg)
	{
		Log.i(tag, msg);
	}
	
	public static void e(String tag, String msg)
	{
		Log.e(tag, msg);
	}
}
