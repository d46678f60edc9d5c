/*
 * Turns a stream of captured bitmaps into one MP4 through a chain of threads joined by queues.
 * addTask swaps in the latest frame; on its first call it sizes the recorder and starts a timer
 * that puts that frame on mTaskQueue frameRate times a second. FileSaver writes each frame to a
 * file once and passes it on to mSavedTaskQueue, GetImage loads the file as an IplImage into a
 * three-slot queue, Recoder encodes it, and RealseImage frees it. setParams must come before the
 * first addTask, start launches the threads, and stop drains them in pipeline order.
 */
package com.melnotra.videoscope.utils;

import static com.googlecode.javacv.cpp.opencv_core.IPL_DEPTH_8U;
import static com.googlecode.javacv.cpp.opencv_core.cvReleaseImage;
import static com.googlecode.javacv.cpp.opencv_highgui.cvLoadImage;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.FrameRecorder;
import com.googlecode.javacv.cpp.opencv_core.IplImage;
import com.melnotra.videoscope.MyApplication;
import com.melnotra.videoscope.model.ShortVideoInfo;
import com.melnotra.videoscope.model.TaskInfo;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MutiThreadManager {

	/**
	 * Timer output. The same TaskInfo is added once per tick until addTask swaps in a new one, so
	 * repeats encode that frame again.
	 */
	public final BlockingQueue<TaskInfo> mTaskQueue = new LinkedBlockingQueue<TaskInfo>();
	/**
	 * Frames whose file has been written, in timer order. stop waits for GetImage to empty this
	 * queue before the recorder is closed.
	 */
	private final BlockingQueue<TaskInfo> mSavedTaskQueue = new LinkedBlockingQueue<TaskInfo>();

	public final BlockingQueue<String> mFileQueue = new LinkedBlockingQueue<String>();

	public final BlockingQueue<ShortVideoInfo> mShortVideosQueue = new LinkedBlockingQueue<ShortVideoInfo>();

	private BlockingQueue<ShortVideoInfo> recordTaskQueue = new LinkedBlockingQueue<ShortVideoInfo>();
	/**
	 * Holds at most three loaded images, so GetImage blocks on put when encoding falls behind
	 * instead of loading more files into native memory.
	 */
	private BlockingQueue<IplImage> IplImageQueue = new ArrayBlockingQueue<IplImage>(3, true);
	private BlockingQueue<IplImage> releaseIplImageQueue = new LinkedBlockingQueue<IplImage>();
	
	public TaskInfo firstTaskInfo = null;

	/**
	 * One FileSaver and one Recoder, so frames stay in the order the timer queued them.
	 */
	private final static int DEFAULT_THREAD_POOL_SIZE = 1;
	private volatile boolean mQuit = false;
	private FileSaver[] mFileSavers = new FileSaver[DEFAULT_THREAD_POOL_SIZE];
	private Recoder[] mRecoders = new Recoder[DEFAULT_THREAD_POOL_SIZE];

	/**
	 * Files per short clip, read by RecordTask. addTask sets it to five seconds of frames; for
	 * example, frameRate 5 gives 25.
	 */
	public static int SHORT_VIDEO_FILE_SIZE = 12;
	GetImage mGetImage = null;
	RealseImage mRealseImage = null;
	String currentFilePath = null;
	Boolean isFirstAdd = true;
	TaskInfo currentTaskInfo = null;
	TaskInfo lastTaskInfo = null;
	TaskInfo lastAddTaskInfo = null;
	Bitmap lastBitmap = null;
	private Timer timer;
	Handler handler;
	/**
	 * Read by RecordTask too. setFrameRate sets it from the first frame's width, and it is forced
	 * to 1 on a low device.
	 */
	public static double frameRate = 0;
	/**
	 * Copies a bitmap's pixels into the single iplImage field and returns that field, so each call
	 * overwrites what the previous call returned. A null bitmap gives null.
	 */
	public IplImage convert(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int channels;
        // Channels match bytes per pixel: ARGB_8888 gives 4 and the two 16-bit formats give 2, so
        // a 640x480 RGB_565 bitmap fills a 640x480 two-channel 8-bit image.
        switch (bitmap.getConfig()) {
            case ALPHA_8:    channels = 1; break;
            case ARGB_8888:  channels = 4; break;
            case ARGB_4444:  // fall through
            case RGB_565:    channels = 2; break;
            default: assert false; channels = 0;
        }

        // Check if we can reuse an old IplImage
        if (iplImage == null ||
                iplImage.width() != bitmap.getWidth() || 
                iplImage.height() != bitmap.getHeight() ||
                iplImage.nChannels() != channels) {
            // The old native image is freed before it is replaced, because its size or channel
            // count no longer fits.
            if (iplImage != null) {
                cvReleaseImage(iplImage);
            }
            iplImage = IplImage.create(bitmap.getWidth(), bitmap.getHeight(), IPL_DEPTH_8U, channels);
        }
        bitmap.copyPixelsToBuffer(iplImage.getByteBuffer());
        return iplImage;
    } 
	/**
	 * Maps the first frame's width to the encode and timer rate. For example, 1280 gives 5.0, a
	 * tick every 200 ms; any width not listed gives 4.0.
	 */
	protected void setFrameRate(int width) {
		switch (width) {
		case 2048:
			frameRate = 2.0;
			break;
		case 1600:
			frameRate = 2.0;
			break;
		case 1280:
			frameRate = 5.0;
			break;
		case 1024:
			frameRate = 5.0;
			break;
		case 800:
			frameRate = 10.0;
			break;
		case 640:
			frameRate = 10.0;
			break;
		default:
			frameRate = 4.0;
			break;
		}

	}

	/**
	 * A separate width table with its own values; for example, 640 gives 15, and unlisted widths
	 * give 5.
	 */
	protected int getFrameRate(Bitmap bm) {
		int frame;
		switch (bm.getWidth()) {
		case 2048:
			frame = 2;
			break;
		case 1600:
			frame = 4;
			break;
		case 1280:
			frame = 3;
			break;
		case 1024:
			frame = 5;
			break;
		case 800:
			frame = 8;
			break;
		case 640:
			frame = 15;
			break;
		default:
			frame = 5;
			break;
		}
		return frame;
	}

	/**
	 * Picks the bitrate by height; for example, 720 gives 1,600,000, while 240 and any unlisted
	 * height give 400,000.
	 */
	protected int get_bitRate(Bitmap bm) {
		int bitrate;
		switch (bm.getHeight()) {
		case 1080:
			bitrate = 2000000;
			break;
		case 720:
			bitrate = 1600000;
			break;
		case 480:
			bitrate = 800000;
			break;
		case 240:
			bitrate = 400000;
			break;
		default:
			bitrate = 400000;
			break;
		}
		return bitrate;
	}
	
	/**
	 * Static so that RecordTask builds its recorders with the same size and bitrate as the main
	 * recording.
	 */
	static public int bitmapWidth = 0;
	static public int bitmapHigth = 0;
	static public int bitRate = 0;
	/**
	 * Opens the MP4 recorder at saveVideoPath with the static size, rate and bitrate. A failed
	 * start is reported to the handler as message 8.
	 */
	void init(){
		recorder = new FFmpegFrameRecorder(saveVideoPath,
				bitmapWidth,
				bitmapHigth);
		recorder.setFrameRate(frameRate);
		recorder.setVideoBitrate(bitRate);
		recorder.setFormat("mp4");
		try {
			recorder.start();
		} catch (FrameRecorder.Exception e1) {
			e1.printStackTrace();
			handler.sendEmptyMessage(8);
		}
	}
	String saveVideoPath;
	/**
	 * Must run before the first addTask, which uses both saveVideoPath and the handler.
	 */
	public void setParams(String saveVideoPath,Handler handler){
		this.saveVideoPath = saveVideoPath;
		this.handler = handler;
	}
	/**
	 * Replaces the current frame and drops this manager's hold on the frame it replaces. On the
	 * first call after construction or stop, it also sets up recording.
	 */
	public synchronized void addTask(TaskInfo taskinfo) {
		count++;
		// A frame without a bitmap is ignored and the previous frame stays current, though count
		// still rises.
		if(taskinfo.bmp == null)
		{
			Log.e("test", "taskinfo.bmp is null");
			return;
		}
			
		currentFilePath = taskinfo.fullPath;
		TaskInfo temp = currentTaskInfo;
		currentTaskInfo = taskinfo;
		if(temp != null)
		{
			// Locks the counter so this decrement and zero check can't interleave with
			// FileSaver's; otherwise both could see zero and return the bitmap twice.
			synchronized (temp.currentRef) {
				temp.currentRef.getAndDecrement();
				if(temp.currentRef.intValue() == 0)
					MyApplication.bmpPool.returnBuf(temp.bmp);
			}
		}
			
		// Size, rate and bitrate come from this frame only; later frames don't change them until
		// stop resets isFirstAdd.
		if(isFirstAdd){
			firstTaskInfo = taskinfo;
			Bitmap firstBmp = taskinfo.bmp;
			setFrameRate(firstBmp.getWidth());
			Log.e("test", "frameRate" + frameRate);
			bitmapHigth = firstBmp.getHeight();
			bitmapWidth = firstBmp.getWidth();
			Log.e("test", "bitmapHigth" + bitmapHigth);
			Log.e("test", "bitmapWidth" + bitmapWidth);
			bitRate = get_bitRate(firstBmp);
			// Computed before the low-device override, so a 1280-wide stream on a low device still
			// gets 25 files per clip while frameRate drops to 1.
			SHORT_VIDEO_FILE_SIZE = (int)(5.0 * frameRate);
			if(TestLowDeviece.isOk && TestLowDeviece.isLow)
				frameRate = 1;
			init();
			timer = new Timer();
			myTimerTask = new MyTimerTask() ;
			// The period is 1000/frameRate ms, for example 200 ms at 5.0 or 1000 ms on a low
			// device, and the first tick runs at once.
			timer.schedule(myTimerTask, 0,(long)(1000.0/frameRate));
			handler.sendEmptyMessage(9);
			isFirstAdd = false;
		}
	}

	/**
	 * Launches the worker threads. The recorder itself is opened only by the first addTask.
	 */
	public void start() {

		mQuit = false;
		for (int i = 0; i < mFileSavers.length; i++) {
			FileSaver dispatcher = new FileSaver();
			mFileSavers[i] = dispatcher;
			dispatcher.start();
		}
		mGetImage = new GetImage();
		mGetImage.start();
		for (int i = 0; i < mRecoders.length; i++) {
			Recoder dispatcher = new Recoder();
			mRecoders[i] = dispatcher;
			dispatcher.start();
		}
		mRealseImage = new RealseImage();
		mRealseImage.start();
	}
	private MyTimerTask myTimerTask;

	int recoedCount = 0;

	/**
	 * Stops the timer first so no new frames enter, then blocks the caller until every stage has
	 * drained its queue and exited.
	 */
	public void stop() {
		Log.e("stop count",""+(myTimerTask != null ? myTimerTask.Timercount : 0));
		Log.e("test", "stop begin");
		mQuit = true;
		if (timer != null) {
			timer.cancel();// 退出计时器
		}
		timer = null;
		if (myTimerTask != null) {
			// Timer.cancel doesn't stop a tick that is already running; the 500 ms sleep leaves
			// such a tick time to finish its enqueue.
			if (myTimerTask.cancel()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
			}
		}
		myTimerTask = null;
		handler.sendEmptyMessage(10);
		// Drops the hold addTask kept on the last frame. The timer's count on that frame is
		// dropped by FileSaver.
		if (currentTaskInfo != null){
			synchronized (currentTaskInfo.currentRef) {
				currentTaskInfo.currentRef.getAndDecrement();
				Log.e("taskinfo stop", "" + currentTaskInfo.currentRef);
				if (currentTaskInfo.currentRef.intValue() == 0)
					MyApplication.bmpPool.returnBuf(currentTaskInfo.bmp);
			}
		}
		currentFilePath = null;
		currentTaskInfo = null;
		lastTaskInfo = null;
		lastAddTaskInfo = null;
		// Lets the next addTask reopen the recorder and restart the timer.
		isFirstAdd = true;
		// Retries until a wait finishes without this thread being interrupted.
		while (!waitThreadDone(800)) {
		}
		Log.e("test", "stop end");
	}

	/**
	 * Sets mQuit and interrupts the threads without waiting for their queues to drain. The saver
	 * and recorder are interrupted again and again until they exit; the other two are interrupted
	 * once.
	 */
	public void ForceStop() {
		mQuit = true;
		for (int i = 0; i < mFileSavers.length; i++) {
			while (mFileSavers[i] != null && mFileSavers[i].isAlive()) {
				mFileSavers[i].interrupt();
			}
		}
		if (mGetImage != null && mGetImage.isAlive()) {
			mGetImage.interrupt();
		}
		for (int i = 0; i < mRecoders.length; i++) {
			while (mRecoders[i] != null && mRecoders[i].isAlive()) {
				mRecoders[i].interrupt();
			}
		}
		if (mRealseImage != null && mRealseImage.isAlive()) {
			mRealseImage.interrupt();
		}
	}

	/**
	 * Joins the stages in pipeline order and interrupts each one only once its input queue is
	 * empty, so queued work finishes first. Returns false if the calling thread is interrupted
	 * while joining.
	 */
	public boolean waitThreadDone(int timeout) {
		try {
			for (int i = 0; i < mFileSavers.length; i++) {
				while (mFileSavers[i] != null && mFileSavers[i].isAlive()) {
					if (mTaskQueue.isEmpty()) {
						mFileSavers[i].interrupt();
					}
					mFileSavers[i].join(timeout);
				}
			}
			while (mGetImage != null && mGetImage.isAlive()) {
				if (mSavedTaskQueue.isEmpty()) {
					mGetImage.interrupt();
				}
				mGetImage.join(timeout);
			}
			for (int i = 0; i < mRecoders.length; i++) {
				while (mRecoders[i] != null && mRecoders[i].isAlive()) {
					if (IplImageQueue.isEmpty()) {
						mRecoders[i].interrupt();
					}
					mRecoders[i].join(timeout);
				}
			}
			while (mRealseImage != null && mRealseImage.isAlive()) {
				if (releaseIplImageQueue.isEmpty()) {
					mRealseImage.interrupt();
				}
				mRealseImage.join(timeout);
			}
			return true;
		} catch (InterruptedException e) {

		}
		return false;
	}

	/**
	 * Writes each frame's bitmap to a file once, then forwards the TaskInfo, repeats included, to
	 * GetImage.
	 */
	public class FileSaver extends Thread {
		/**
		 * The run loop.
		 */

		@Override
		public void run() {

			TaskInfo taskinfo = null;
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			while (true) {
				// Take a task and execute it.
				try {
					Log.e("test FileSaver", "start");
					taskinfo = mTaskQueue.take();
					// Repeated ticks of the same frame skip the write. The first save drops the
					// timer's count; at zero the bitmap goes back to the pool and bmp is cleared.
					if (!taskinfo.isSave) {
						Utils.saveFile(taskinfo.bmp, taskinfo.fileName,
								taskinfo.path);
						taskinfo.isSave = true;
						synchronized (taskinfo.currentRef) {
							taskinfo.currentRef.getAndDecrement();
							if (taskinfo.currentRef.intValue() == 0) {
								MyApplication.bmpPool.returnBuf(taskinfo.bmp);
								taskinfo.bmp = null;
							}
						}
					}
					Log.e("test FileSaver", "end" + mTaskQueue.size());
					mSavedTaskQueue.add(taskinfo);
					// On a low device each save sends message 5, and the timer skips ticks while
					// more than one task waits here.
					if (TestLowDeviece.isLow) {
						Log.e("test FileSaver", "sendEmptyMessage(5)"
								+ mTaskQueue.size());
						handler.sendEmptyMessage(5);
					}
				} catch (InterruptedException e) {
					// An interrupt ends the thread only once stop or ForceStop has set mQuit;
					// otherwise the thread keeps taking.
					if (mQuit) {
						return;
					}
				} catch (IOException e) {
					if (taskinfo != null) {
						synchronized (taskinfo.currentRef) {
							taskinfo.currentRef.getAndDecrement();
							if (taskinfo.currentRef.intValue() == 0) {
								MyApplication.bmpPool.returnBuf(taskinfo.bmp);
								taskinfo.bmp = null;
							}
						}
					}
					handler.sendEmptyMessage(8);
					e.printStackTrace();
					return;
				}
			}
		}

	}

	/**
	 * Encodes each loaded image into the recorder, then forwards it to be freed.
	 */
	public class Recoder extends Thread {
		int mycount = 0;

		/**
		 * The run loop.
		 */

		@Override
		public void run() {
			IplImage image = null;
			while (true) {
				// Take a task and execute it.
				try {
					Log.e("test Recoder", "start");
					image = IplImageQueue.take();
					Log.e("test Recoder", " cvLoadImage end");
					if (image != null) {
						recorder.record(image);
						Log.e("test Recoder", " record end" + ++mycount);
						releaseIplImageQueue.add(image);
					} else {
						Log.e("test Recoder", "image is null");
					}
					Log.e("test Recoder", "end");
				} catch (InterruptedException e2) {
					e2.printStackTrace();
					// Closes the recorder only when quitting with nothing left upstream, so stop
					// finalizes the MP4 after the last frame; any other interrupt is logged and
					// ignored.
					if (mQuit && IplImageQueue.isEmpty() && mSavedTaskQueue.isEmpty()) {
						try {
							if (recorder != null) {

								recorder.stop();
							}
						} catch (FrameRecorder.Exception e) {
							e.printStackTrace();
						}
						return;
					}
					Log.e("test Recoder IplImageQueue:", IplImageQueue.size()
							+ "");
					Log.e("test Recoder mSavedTaskQueue:",
							mSavedTaskQueue.size() + "");
				} catch (FrameRecorder.Exception e1) {
					Log.e("test Recoder", e1.getMessage());
					e1.printStackTrace();
					releaseIplImageQueue.add(image);
				}
			}
		}

	}

	/**
	 * Frees each image once a different one arrives, keeping the newest alive because GetImage
	 * hands on the same image for repeated frames.
	 */
	public class RealseImage extends Thread {
		/**
		 * The run loop.
		 */
		@Override
		public void run() {
			IplImage lastImage = null;
			IplImage mImage;
			while (true) {

				// Take a task and execute it.
				try {
					Log.e("test RealseImage", "start");
					mImage = releaseIplImageQueue.take();
					// Consecutive entries can be the same image, so freeing only on a change
					// releases each image once.
					if (mImage != lastImage && lastImage != null) {
						cvReleaseImage(lastImage);
					}

					lastImage = mImage;
					Log.e("test GetImage", "end" + mSavedTaskQueue.size());
				} catch (InterruptedException e) {
					// On quit, frees the image it was still holding.
					if (mQuit && releaseIplImageQueue.isEmpty()) {
						if (lastImage != null) {
							cvReleaseImage(lastImage);
						}
						return;
					}
					Log.e("test Recoder RealseImage:", releaseIplImageQueue.size() + "");
				}
			}
		}

	}
	private int count = 0 ;
	class MyTimerTask extends TimerTask {
		public int Timercount = 1;
		@Override
		public void run() {
			Log.e("Timercount", "" + Timercount);
			// Does nothing until TestLowDeviece.isOk is set. On a low device, it skips the tick
			// while more than one frame waits to be saved.
			if(!TestLowDeviece.isOk ||(TestLowDeviece.isLow && mTaskQueue.size()> 1 ))
				return;
			// Sends message 6 once every frameRate ticks that aren't skipped: with frameRate 5,
			// ticks 5, 10 and 15 send it.
			if (Timercount++ % frameRate == 0)
				handler.sendEmptyMessage(6);
			// Holds the manager, so addTask can't drop the frame between its reference and its queueing.
			synchronized (MutiThreadManager.this) {
				if (currentTaskInfo != null) {
					// The count is taken once per frame, however many ticks queue it, which
					// matches the single decrement FileSaver makes on its first save.
					if (lastAddTaskInfo == null
							|| lastAddTaskInfo != currentTaskInfo) {
						currentTaskInfo.currentRef.getAndIncrement();
						lastAddTaskInfo = currentTaskInfo;
					}
					mTaskQueue.add(currentTaskInfo);
				} else {
					Log.e("test MyTimerTask", "currentTaskInfo = null");
				}
			}
		}
	}

	/**
	 * Loads each saved frame's file and queues the image for encoding.
	 */
	public class GetImage extends Thread {
		/**
		 * The run loop.
		 */
		@Override
		public void run() {
			IplImage image = null;
			TaskInfo lastInfo = null;
			TaskInfo mInfo;
			while (true) {
				// Take a task and execute it.
				try {
					Log.e("test GetImage", "start");
					mInfo = mSavedTaskQueue.take();
					// Repeated ticks of the same frame reuse the image already loaded, so one
					// native image may be queued several times.
					if (mInfo != lastInfo) {
						image = cvLoadImage(mInfo.fullPath);
						lastInfo = mInfo;
						Log.e("test GetImage", " cvLoadImage end");

					}
					// image is null if the load fails, and the bounded queue takes no null.
					if (image != null) {
						IplImageQueue.put(image);
					}
					Log.e("test GetImage", "end" + mSavedTaskQueue.size());
				} catch (InterruptedException e) {
					if (mQuit && mSavedTaskQueue.isEmpty()) {
						return;
					}
					Log.e("test Recoder mSavedTaskQueue:",
							mSavedTaskQueue.size() + "");
				}
			}
		}

	}
	/**
	 * Opened by init; Recoder writes to it and closes it.
	 */
	FFmpegFrameRecorder recorder = null;

	public IplImage iplImage = null;

}
