/*
 * Holds one short clip's output path, the image file paths waiting to be encoded into it, and a
 * done flag.
 */
package com.melnotra.videoscope.model;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ShortVideoInfo {
	public final BlockingQueue<String> mFilesQueue = new LinkedBlockingQueue<String>();
	public String mVideoPath;
	public int mFileNum = 0;
	public boolean mIsOK = false;
	
}
