/*
 * Shows a camera's live picture and saves photos and videos of it. A reader thread fetches one
 * JPEG per request into a bitmap from the shared pool, posts it to the main thread, and waits on a
 * semaphore until it is shown, so at most one frame is in flight. On the main thread, showFrame
 * displays the frame, passes it to MutiThreadManager while recording, and gives the previous frame
 * back to the pool unless the manager took it. The record button toggles start and stop. Stopping
 * runs in a background thread, and the database row is saved afterwards on the main thread.
 */
package com.melnotra.videoscope;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mactools.videoscopes.R;
import com.melnotra.videoscope.db.FilesDao;
import com.melnotra.videoscope.model.CameraInfo;
import com.melnotra.videoscope.model.FileInfo;
import com.melnotra.videoscope.model.TaskInfo;
import com.melnotra.videoscope.utils.Constants;
import com.melnotra.videoscope.utils.MutiThreadManager;
import com.melnotra.videoscope.utils.TestLowDeviece;
import com.melnotra.videoscope.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Live view of one camera: each HTTP GET of its URL answers one JPEG frame. Takes photos, and
 * records videos through MutiThreadManager.
 */
public class CameraActivity extends Activity implements View.OnClickListener {

	private CameraInfo cameraInfo;
	private FilesDao filesDao;
	private ImageView iv_frame;
	private TextView tv_time;
	private Button bt_record;
	/**
	 * Released when the main thread has shown a frame: the reader reads the next one only then, so
	 * frames never pile up.
	 */
	private final Semaphore shown = new Semaphore(0);
	private Thread reader;
	/**
	 * Volatile because onDestroy clears it on the main thread while the reader thread tests it on
	 * each pass.
	 */
	private volatile boolean running;
	/**
	 * The bitmap on screen. It is read and written only on the main thread, by showFrame and
	 * takePhoto.
	 */
	private Bitmap frame;
	/**
	 * True when the shown frame went to the manager, which then returns it to the pool.
	 */
	private boolean frameRecorded;
	/**
	 * Lets showFrame start the device test only for the first frame shown in this activity.
	 */
	private boolean lowDeviceTested;
	/**
	 * Non-null while recording.
	 */
	private MutiThreadManager manager;
	/**
	 * recordPath is relative to Constants.CACHE_PATH and names the folder of numbered frame files;
	 * videoPath is the absolute path of the MP4.
	 */
	private String recordPath, videoPath;
	/**
	 * frameNumber names the next recorded frame file (0.jpg, 1.jpg, ...); seconds is the recording
	 * time that the clock shows.
	 */
	private int frameNumber, seconds;

	/**
	 * Runs on the main looper and receives the messages of the MutiThreadManager it is handed in
	 * startRecord.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 9:
			case 6:
				// Message 6 adds one second before redrawing, while 9 only redraws; for example,
				// 125 seconds shows as 02:05.
				seconds += msg.what == 6 ? 1 : 0;
				tv_time.setText(elapsed());
				break;
			case 8:
				// stopRecord returns at once when the manager is already gone, so this message
				// after a stop adds only the toast.
				stopRecord();
				Toast.makeText(CameraActivity.this, R.string.record_failed, Toast.LENGTH_SHORT).show();
				break;
			case 10:
				// stopRecord leaves the label as it is; it goes back to Record only here.
				bt_record.setText(R.string.record);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		// The extra must be present, because every later step dereferences cameraInfo.
		cameraInfo = (CameraInfo) getIntent().getSerializableExtra("cameraInfo");
		filesDao = new FilesDao(this);
		((TextView) findViewById(R.id.actionbar_title)).setText(cameraInfo.getName());
		iv_frame = findViewById(R.id.iv_frame);
		tv_time = findViewById(R.id.tv_time);
		bt_record = findViewById(R.id.bt_record);
		bt_record.setOnClickListener(this);
		findViewById(R.id.bt_photo).setOnClickListener(this);
		// Set before the thread starts so that its first loop test passes.
		running = true;
		reader = new Thread() {
			@Override
			public void run() {
				readFrames();
			}
		};
		reader.start();
	}

	/**
	 * Runs in the reader thread until the activity goes; retries about once a second while the
	 * camera can't be reached, and says so once each time it is lost.
	 */
	private void readFrames() {
		boolean reported = false;
		while (running) {
			final Bitmap bmp = readFrame();
			try {
				if (bmp == null) {
					// reported is cleared by the next good frame, so each outage shows one toast;
					// running is checked so that no toast appears once the activity is closing.
					if (!reported && running) {
						reported = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(CameraActivity.this, R.string.camera_unreachable, Toast.LENGTH_SHORT).show();
							}
						});
					}
					// sleep and acquire are where onDestroy's interrupt lands, ending the thread
					// through the catch below.
					Thread.sleep(1000);
				} else {
					reported = false;
					handler.post(new Runnable() {
						@Override
						public void run() {
							showFrame(bmp);
							shown.release();
						}
					});
					// Waits for the release posted with the frame, so the next request starts only
					// once this frame is on screen.
					shown.acquire();
				}
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private Bitmap readFrame() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		// getBuf may return null when the pool is empty, and the decoder then allocates a new
		// bitmap.
		options.inBitmap = MyApplication.bmpPool.getBuf();
		try {
			URLConnection connection = new URL(cameraInfo.getUrl()).openConnection();
			// 3000 ms each for connect and read; a camera slower than that yields null and the
			// retry path.
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			InputStream in = connection.getInputStream();
			try {
				// decodeStream returns null for data it can't decode, which readFrames treats like
				// an unreachable camera.
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		} catch (IllegalArgumentException e) {
			// A frame that doesn't fit the pooled bitmap.
			return null;
		}
	}

	private void showFrame(Bitmap bmp) {
		if (!lowDeviceTested) {
			lowDeviceTested = true;
			new TestLowDeviece(bmp).start();
		}
		Bitmap old = frame;
		// Captured before the flag is overwritten for the new frame, because it decides who
		// returns the outgoing bitmap.
		boolean oldRecorded = frameRecorded;
		frame = bmp;
		// Example: A is shown, recording starts, then B arrives. old is A with oldRecorded false,
		// so A goes back to the pool. B goes to the manager, so when C arrives, B is left for the
		// manager to return.
		frameRecorded = manager != null;
		iv_frame.setImageBitmap(bmp);
		if (manager != null) {
			String fileName = (frameNumber++) + ".jpg";
			// Each task starts with a reference count of 1, and its file is CACHE_PATH +
			// recordPath + "/N.jpg".
			manager.addTask(new TaskInfo(bmp, fileName, recordPath,
					Constants.CACHE_PATH + recordPath + "/" + fileName, new AtomicInteger(1)));
		}
		if (old != null && !oldRecorded) {
			MyApplication.bmpPool.returnBuf(old);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_photo) {
			takePhoto();
		} else if (manager == null) {
			startRecord();
		} else {
			stopRecord();
		}
	}

	private void takePhoto() {
		// No frame has arrived yet, for example while the camera is unreachable.
		if (frame == null) {
			Toast.makeText(this, R.string.no_frame, Toast.LENGTH_SHORT).show();
			return;
		}
		String fileName = now("yyyyMMdd_HHmmss_SSS") + ".jpg";
		try {
			Utils.saveFile(frame, fileName, cameraInfo.getName());
		} catch (IOException e) {
			Toast.makeText(this, R.string.sdcard_not_exist, Toast.LENGTH_SHORT).show();
			return;
		}
		String filePath = Constants.CACHE_PATH + cameraInfo.getName() + "/" + fileName;
		// A photo is its own thumbnail and has no length, so it is saved as fileType 0 with equal
		// paths and an empty length.
		saveFileInfo(0, filePath, filePath, "");
		Toast.makeText(this, R.string.photo_saved, Toast.LENGTH_SHORT).show();
	}

	private void startRecord() {
		// The stamp has one-second resolution and names both the frame folder and the MP4, so the
		// two match.
		String start = now("yyyyMMdd_HHmmss");
		recordPath = cameraInfo.getName() + "/" + Constants.RECORD_PATH + "/" + start;
		// Makes the folder that videoPath lives in.
		Utils.createFolder(cameraInfo.getName() + "/" + Constants.MP4_PATH);
		videoPath = Constants.CACHE_PATH + cameraInfo.getName() + "/" + Constants.MP4_PATH + "/" + start + ".mp4";
		seconds = 0;
		frameNumber = 0;
		manager = new MutiThreadManager();
		manager.setParams(videoPath, handler);
		manager.start();
		bt_record.setText(R.string.stop);
	}

	/**
	 * MutiThreadManager.stop() blocks until the video is written, so it runs in its own thread;
	 * the row is saved on the main thread after the last elapsed-time message.
	 */
	private void stopRecord() {
		if (manager == null) {
			return;
		}
		// Kept in locals because a new startRecord could replace manager and videoPath before the
		// background stop ends.
		final MutiThreadManager stopping = manager;
		final String video = videoPath;
		// Cleared before stopping, so showFrame sends no more frames and the next click starts a
		// new recording.
		manager = null;
		// Stays disabled until the stop has finished, so a new recording can't begin meanwhile.
		bt_record.setEnabled(false);
		new Thread() {
			@Override
			public void run() {
				stopping.stop();
				handler.post(new Runnable() {
					@Override
					public void run() {
						bt_record.setEnabled(true);
						// The row is saved only if the manager received at least one frame and the
						// MP4 exists. The first frame's file becomes the thumbnail, and elapsed()
						// becomes the length.
						if (stopping.firstTaskInfo != null && new File(video).isFile()) {
							saveFileInfo(1, stopping.firstTaskInfo.fullPath, video, elapsed());
							Toast.makeText(CameraActivity.this, R.string.video_saved, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	private void saveFileInfo(int fileType, String thumbPath, String filePath, String lengh) {
		FileInfo fileInfo = new FileInfo();
		fileInfo.setDeviceid(cameraInfo.getId());
		fileInfo.setFileType(fileType);
		fileInfo.setThumbPath(thumbPath);
		fileInfo.setFilePath(filePath);
		// The created time is when the row is written, not when the capture began.
		fileInfo.setCreatedTime(now("yyyy-MM-dd HH:mm:ss"));
		fileInfo.setLengh(lengh);
		filesDao.save(fileInfo);
	}

	private String elapsed() {
		// Minutes are not capped: 6000 seconds gives 100:00.
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	private static String now(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	@Override
	protected void onDestroy() {
		// Cleared before interrupting, so both the loop and the unreachable toast stop even if the
		// thread isn't waiting when interrupted.
		running = false;
		reader.interrupt();
		// A recording in progress is still finished and saved; its row is written later by a
		// posted runnable.
		stopRecord();
		super.onDestroy();
	}
}
