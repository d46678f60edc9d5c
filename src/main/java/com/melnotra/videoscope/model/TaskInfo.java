/*
 * Carries one captured bitmap together with where its file is saved. The shared AtomicInteger
 * counts holders, and whoever drops it to zero returns the bitmap to the pool.
 */
package com.melnotra.videoscope.model;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicInteger;

public class TaskInfo {
	public String path;
	public String fileName;
	public String fullPath;
	public Bitmap bmp;
	public boolean isSave = false;
	public AtomicInteger currentRef;
	public TaskInfo(Bitmap bmp,String fileName,String path,String fullPath,AtomicInteger currentRef ){
		this.bmp=bmp;
		this.fileName=fileName;
		this.path=path;
		this.fullPath = fullPath;
		this.currentRef = currentRef;
	}
}
