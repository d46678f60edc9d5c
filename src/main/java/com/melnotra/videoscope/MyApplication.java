package com.melnotra.videoscope;

import android.app.Application;

import com.melnotra.videoscope.utils.BitmapPool;

/**
 * Holds the one BitmapPool that the live view decodes frames into and MutiThreadManager returns
 * them to.
 */
public class MyApplication extends Application {

	/**
	 * Built with 4, it holds up to five returned bitmaps and recycles any more.
	 */
	public static BitmapPool bmpPool = new BitmapPool(4);

}
