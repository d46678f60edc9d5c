/*
 * Keeps spare bitmaps for reuse. getBuf hands out the oldest spare, or null when there is none, so
 * the caller must then allocate its own.
 */
package com.melnotra.videoscope.utils;

import android.graphics.Bitmap;

import java.util.LinkedList;
import java.util.List;

public class BitmapPool {

	private List<Bitmap> mBuffers = new LinkedList<Bitmap>();
	private final int mSizeLimit;
	
	public BitmapPool(int size) {
		this.mSizeLimit = size;
	}
	
	public synchronized Bitmap getBuf() {
		Bitmap buf = null;
		if (!mBuffers.isEmpty()) {
			buf = mBuffers.remove(0);
		}
		return buf;
	}

	public synchronized void returnBuf(Bitmap buf) {
		// The size is checked before adding, so one more than the limit can be kept: with a limit
		// of 2, sizes 0, 1 and 2 accept, giving 3. Any bitmap past that is recycled.
		if (buf != null && mBuffers.size() <= mSizeLimit) {
			mBuffers.add(buf);
		} else if(buf != null){
			buf.recycle();
		}
	}
	
	public void clear(){
		int size = mBuffers.size();
		for(int i = 0 ; i< size ; i++){
			mBuffers.get(i).recycle();
		 }
		mBuffers.clear();
	}
}
