/*
 * Encodes one short MP4 clip from the image files listed in a ShortVideoInfo, using the size, rate
 * and bitrate that MutiThreadManager set from its first frame. It blocks on the info's file queue
 * for SHORT_VIDEO_FILE_SIZE paths, loading, encoding and freeing each in turn. It then closes the
 * recorder, sets mIsOK and wakes one thread waiting on the info.
 */
package com.melnotra.videoscope.utils;

import static com.googlecode.javacv.cpp.opencv_core.cvReleaseImage;
import static com.googlecode.javacv.cpp.opencv_highgui.cvLoadImage;

import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.FrameRecorder;
import com.googlecode.javacv.cpp.opencv_core.IplImage;
import com.melnotra.videoscope.model.ShortVideoInfo;

public class RecordTask implements Runnable {

	ShortVideoInfo mShortVideoInfo;

	public RecordTask(ShortVideoInfo shortVideoInfo) {
		mShortVideoInfo = shortVideoInfo;
	}

	@Override
	public void run() {
		FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(
				mShortVideoInfo.mVideoPath, MutiThreadManager.bitmapWidth,
				MutiThreadManager.bitmapHigth);
		recorder.setFrameRate(MutiThreadManager.frameRate);
		recorder.setVideoBitrate(MutiThreadManager.bitRate);
		recorder.setFormat("mp4");
		try {
			recorder.start();
		} catch (FrameRecorder.Exception e1) {
			// A recorder that can't start records nothing; mIsOK stays false.
			e1.printStackTrace();
			return;
		}
		// Unreadable files and failed encodes still count toward the total. An interrupt ends the
		// loop early, and the clip is closed with the frames it has so far.
		for (int i = 0; i < MutiThreadManager.SHORT_VIDEO_FILE_SIZE; i++) {
			try {
				String filePath = mShortVideoInfo.mFilesQueue.take();
				IplImage image = cvLoadImage(filePath);
				if (image != null) {
					try {
						recorder.record(image);
					} finally {
						cvReleaseImage(image);
					}
				}
			} catch (InterruptedException e) {
				break;
			} catch (FrameRecorder.Exception e) {
				e.printStackTrace();
			}
		}
		try {
			if (recorder != null) {
				recorder.stop();
				// Sets the flag under the info's monitor, so a thread woken by notify sees it
				// true. If stop fails, mIsOK stays false and no thread is woken.
				synchronized (mShortVideoInfo) {
					mShortVideoInfo.mIsOK = true;
					mShortVideoInfo.notify();
				}

			}
		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
		}
	}
}
