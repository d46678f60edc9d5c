/*
 * Pairs a bitmap with a plain int count of its users.
 */
package com.melnotra.videoscope.utils;

import android.graphics.Bitmap;

public class BitmapRef {
	public int ref = 0;
	public Bitmap bm;
}
