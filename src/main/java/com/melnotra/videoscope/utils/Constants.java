/*
 * Storage paths and preference keys. The two path fields are non-final statics computed once, at
 * class load, from the external storage root; the rest are fixed names.
 */
package com.melnotra.videoscope.utils;

import android.os.Environment;

public class Constants {
	
	public static String SDCARD = Environment.getExternalStorageDirectory().getPath();
	
	public static String CACHE_PATH = SDCARD + "/" + "Steelman" + "/";
	public static final String RECORD_PATH =  "record";
	
	public static final String MP4_PATH = "video";
	
	public static final String AUTO_RECORD = "auto_record";
	
	public static final String SET_LANGUAGE = "SET_LANGUAGE";  //设置语言
	
	public static final String RECORD_TIME = "RECORD_TIME";   //视频录制时长

	

}
