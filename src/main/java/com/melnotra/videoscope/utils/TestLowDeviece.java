/*
 * Times saving a bitmap on a background thread and reports the result through the static flags
 * isLow and isOk, which other code reads after start().
 */
package com.melnotra.videoscope.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;

public class TestLowDeviece extends Thread{
		Bitmap bm;
		long interalTime = 0;
	        public static boolean isLow = false;
	        public static boolean isOk = false;
	        
		public TestLowDeviece(Bitmap bm) {
			this.bm = Bitmap.createBitmap(bm);
		}
		/**
		 * Field initializers run before the constructor body, so timing starts at construction and
		 * includes any delay before start() is called.
		 */
		long startTime = System.currentTimeMillis();
		@Override
		public void run() {
			try {
				Utils.saveFile(bm, "test", "test");
				bm.recycle();
				bm = null;
				interalTime = System.currentTimeMillis() - startTime;
				// saving slower than one second marks the device as low-end
				if (interalTime > 1000) {
					isLow = true;
				}
				Log.e("test", "interalTime:" +interalTime);
				// Set only after a successful save; on IOException neither flag changes.
				isOk = true;
			} catch (IOException e) {
				bm.recycle();
				e.printStackTrace();
			}
			
		}
	}
