/*
 * Robolectric tests of the live view, photos and recording against a CameraStub reached at url(),
 * plus direct tests of BitmapPool, MutiThreadManager and RecordTask. Each activity test opens
 * CameraActivity for camera id 7 named Pipe and clicks its buttons. It then runs the main looper
 * with idleUntil until the expected view, toast or database row appears. Saved files are checked
 * by decoding them, or by counting MP4 frames with jcodec's demuxer.
 */
package com.melnotra.videoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import camera.CameraStub;

import com.mactools.videoscopes.R;
import com.melnotra.videoscope.db.FilesDao;
import com.melnotra.videoscope.model.CameraInfo;
import com.melnotra.videoscope.model.FileInfo;
import com.melnotra.videoscope.model.ShortVideoInfo;
import com.melnotra.videoscope.model.TaskInfo;
import com.melnotra.videoscope.utils.BitmapPool;
import com.melnotra.videoscope.utils.Constants;
import com.melnotra.videoscope.utils.MutiThreadManager;
import com.melnotra.videoscope.utils.RecordTask;
import com.melnotra.videoscope.utils.TestLowDeviece;
import com.melnotra.videoscope.utils.Utils;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class CameraActivityTest extends AppTest {

	private CameraStub camera;
	private ActivityController<CameraActivity> controller;
	private CameraActivity activity;

	@Before
	public void startCamera() throws Exception {
		camera = new CameraStub(0, 320, 240);
	}

	@After
	public void stopCamera() {
		if (controller != null) {
			// Destroying runs onDestroy, which tells the reader thread to stop and ends any
			// recording.
			controller.pause().stop().destroy();
		}
		camera.stop();
	}

	private void open(String url) {
		CameraInfo info = new CameraInfo();
		// Id 7 is what files() queries, and Pipe becomes the folder under CACHE_PATH.
		info.setId(7);
		info.setName("Pipe");
		info.setUrl(url);
		controller = Robolectric.buildActivity(CameraActivity.class,
				new Intent().putExtra("cameraInfo", info)).setup();
		activity = controller.get();
	}

	private Bitmap shown() {
		// Null until the first frame has been set on the view.
		BitmapDrawable drawable = (BitmapDrawable) activity.<ImageView>findViewById(R.id.iv_frame).getDrawable();
		return drawable == null ? null : drawable.getBitmap();
	}

	/**
	 * Where the stand-in's moving bar starts, which tells one frame from the next.
	 */
	private static int bar(Bitmap frame) {
		for (int x = 0; x < frame.getWidth(); x++) {
			// Tests the red channel of the pixel halfway down; a value above 0xc0 (192) counts as
			// the bar.
			if ((frame.getPixel(x, frame.getHeight() / 2) >> 16 & 0xff) > 0xc0) {
				return x;
			}
		}
		// -1 when no pixel in the row qualifies.
		return -1;
	}

	private List<FileInfo> files() {
		return new FilesDao(activity).getFileInfoList(7);
	}

	private static int frames(String mp4) throws Exception {
		// Frame count of the first video track, read from the file's metadata.
		return MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(mp4)))
				.getVideoTracks().get(0).getMeta().getTotalFrames();
	}

	@Test
	public void framesArriveAndReplaceEachOtherInPooledBitmaps() throws Exception {
		open(camera.url());
		assertEquals("Pipe", text(activity.findViewById(R.id.actionbar_title)));
		Set<Bitmap> bitmaps = new HashSet<Bitmap>();
		Set<Integer> bars = new HashSet<Integer>();
		for (int i = 0; i < 8; i++) {
			Bitmap last = shown();
			int lastBar = last == null ? -1 : bar(last);
			// Waits for a frame whose bar has moved, so each of the eight rounds sees a new frame.
			idleUntil(() -> shown() != null && bar(shown()) != lastBar, 5000);
			assertEquals(320, shown().getWidth());
			bitmaps.add(shown());
			bars.add(bar(shown()));
		}
		// More than one bar position proves the picture changes.
		assertTrue(bars.size() > 1);
		// Fewer than eight distinct bitmaps across eight frames proves that decoding reuses pooled
		// buffers.
		assertTrue(bitmaps.size() < 8);
	}

	@Test
	public void unreachableCameraIsToldAndNothingIsSaved() throws Exception {
		// Stopped before opening, so the first request fails.
		camera.stop();
		open(camera.url());
		idleUntil(() -> activity.getString(R.string.camera_unreachable).equals(ShadowToast.getTextOfLatestToast()), 5000);
		// No frame was ever shown, so the photo is refused.
		activity.findViewById(R.id.bt_photo).performClick();
		assertEquals(activity.getString(R.string.no_frame), ShadowToast.getTextOfLatestToast());
		assertTrue(files().isEmpty());
	}

	@Test
	public void photoSavesTheFrameAndItsRow() throws Exception {
		open(camera.url());
		idleUntil(() -> shown() != null, 5000);
		activity.findViewById(R.id.bt_photo).performClick();
		assertEquals(activity.getString(R.string.photo_saved), ShadowToast.getTextOfLatestToast());
		FileInfo photo = files().get(0);
		assertEquals(0, photo.getFileType());
		// A photo row is its own thumbnail.
		assertEquals(photo.getFilePath(), photo.getThumbPath());
		assertTrue(photo.getFilePath().startsWith(Constants.CACHE_PATH + "Pipe/"));
		// Decoding the saved file again checks that it holds the full-size frame.
		assertEquals(240, BitmapFactory.decodeFile(photo.getFilePath()).getHeight());
		assertFalse(photo.getCreatedTime().isEmpty());
	}

	@Test
	public void recordingWritesAnMp4AtTheManagersRate() throws Exception {
		open(camera.url());
		// The manager records nothing until the device test that the first frame started is done.
		idleUntil(() -> TestLowDeviece.isOk, 5000);
		activity.findViewById(R.id.bt_record).performClick();
		assertEquals("Stop", text(activity.findViewById(R.id.bt_record)));
		// Waits for two elapsed-time ticks before stopping.
		idleUntil(() -> text(activity.findViewById(R.id.tv_time)).equals("00:02"), 10000);
		activity.findViewById(R.id.bt_record).performClick();
		// The row is written only after the background stop ends, hence the long wait.
		idleUntil(() -> !files().isEmpty(), 20000);
		// The label returns to Record only through handler message 10, so this also checks that
		// the message arrived.
		assertEquals("Record", text(activity.findViewById(R.id.bt_record)));
		FileInfo video = files().get(0);
		assertEquals(1, video.getFileType());
		assertTrue(video.getFilePath().startsWith(Constants.CACHE_PATH + "Pipe/video/"));
		// The thumbnail is the first frame, kept in the recording's frame folder.
		assertTrue(video.getThumbPath().startsWith(Constants.CACHE_PATH + "Pipe/record/"));
		assertTrue(new File(video.getThumbPath()).isFile());
		// The length is mm:ss, and substring(3) keeps the seconds; for example, 00:02 gives 2.
		// This holds because the recording lasts under a minute.
		int seconds = Integer.parseInt(video.getLengh().substring(3));
		int frames = frames(video.getFilePath());
		// With a rate r and 2 seconds recorded, anything from 2r to 3r - 1 frames passes.
		assertTrue(frames + " frames in " + seconds + " s", frames >= seconds * MutiThreadManager.frameRate
				&& frames < (seconds + 1) * MutiThreadManager.frameRate);
	}

	@Test
	public void leavingWhileRecordingSavesTheVideo() throws Exception {
		open(camera.url());
		// The manager records nothing until the device test that the first frame started is done.
		idleUntil(() -> TestLowDeviece.isOk, 5000);
		activity.findViewById(R.id.bt_record).performClick();
		idleUntil(() -> text(activity.findViewById(R.id.tv_time)).equals("00:01"), 10000);
		// Destroying while recording makes onDestroy call stopRecord. The row still arrives
		// because the test keeps running the main looper.
		controller.pause().stop().destroy();
		controller = null;
		idleUntil(() -> !files().isEmpty(), 20000);
		assertTrue(frames(files().get(0).getFilePath()) > 0);
	}

	@Test
	public void recordingThatCannotStartIsToldAndSavesNothing() throws Exception {
		Utils.createFolder("Pipe");
		// A plain file sits at the MP4 folder's path, so that folder can't be made there.
		assertTrue(new File(Constants.CACHE_PATH + "Pipe/" + Constants.MP4_PATH).createNewFile());
		open(camera.url());
		idleUntil(() -> TestLowDeviece.isOk, 5000);
		activity.findViewById(R.id.bt_record).performClick();
		idleUntil(() -> activity.getString(R.string.record_failed).equals(ShadowToast.getTextOfLatestToast()), 5000);
		// The button is enabled again once the background stop returns.
		idleUntil(() -> activity.findViewById(R.id.bt_record).isEnabled(), 10000);
		assertEquals("Record", text(activity.findViewById(R.id.bt_record)));
		assertEquals(activity.getString(R.string.record_failed), ShadowToast.getTextOfLatestToast());
		// A failed recording leaves no row.
		assertTrue(files().isEmpty());
	}

	@Test
	public void managerReturnsSavedFramesToThePoolAndStopsPastOneThatWontLoad() throws Exception {
		Bitmap first = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		// Run inline, so the device test has finished before the manager starts.
		new TestLowDeviece(first).run();
		Utils.createFolder("clip");
		MutiThreadManager manager = new MutiThreadManager();
		manager.setParams(Constants.CACHE_PATH + "clip/clip.mp4", new Handler(Looper.getMainLooper()));
		manager.start();
		// Empties the shared pool, so the next getBuf can only return a buffer the manager has
		// handed back.
		while (MyApplication.bmpPool.getBuf() != null) {
		}
		// Its fullPath names none.jpg while the frame's file name is 0.jpg; this is the frame the
		// test expects not to load.
		TaskInfo unreadable = new TaskInfo(first, "0.jpg", "clip", Constants.CACHE_PATH + "clip/none.jpg",
				new AtomicInteger(1));
		manager.addTask(unreadable);
		// Waits until the manager has saved the task and its reference count is back at 1.
		idleUntil(() -> unreadable.isSave && unreadable.currentRef.get() == 1, 5000);
		TaskInfo next = new TaskInfo(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888), "1.jpg", "clip",
				Constants.CACHE_PATH + "clip/1.jpg", new AtomicInteger(1));
		manager.addTask(next);
		// The saved frame's bitmap has come back to the pool.
		assertSame(first, MyApplication.bmpPool.getBuf());
		// The next task is saved too, so the frame that failed to load didn't stall the queue.
		idleUntil(() -> next.isSave, 5000);
		Thread stopping = new Thread(manager::stop);
		stopping.start();
		// stop blocks until it is done, so it runs in its own thread with a 10-second limit.
		stopping.join(10000);
		assertFalse(stopping.isAlive());
	}

	@Test
	public void poolKeepsOneBufferPastItsLimitAndRecyclesTheRest() {
		// With a limit of 2, three buffers are still kept: one past the limit.
		BitmapPool pool = new BitmapPool(2);
		Bitmap[] buffers = new Bitmap[4];
		for (int i = 0; i < buffers.length; i++) {
			buffers[i] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			pool.returnBuf(buffers[i]);
		}
		// The fourth buffer is recycled rather than kept.
		assertTrue(buffers[3].isRecycled());
		for (int i = 0; i < 3; i++) {
			assertFalse(buffers[i].isRecycled());
			// Buffers come back in the order they were returned.
			assertSame(buffers[i], pool.getBuf());
		}
		assertNull(pool.getBuf());
	}

	@Test
	public void recordTaskWritesAClipOfItsFrames() throws Exception {
		// Static settings read by the recording code, shrunk so one clip is six small frames at 4
		// a second.
		MutiThreadManager.bitmapWidth = 160;
		MutiThreadManager.bitmapHigth = 120;
		MutiThreadManager.frameRate = 4;
		MutiThreadManager.SHORT_VIDEO_FILE_SIZE = 6;
		ShortVideoInfo clip = new ShortVideoInfo();
		clip.mVideoPath = Constants.CACHE_PATH + "clip.mp4";
		for (int i = 0; i < 6; i++) {
			Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
			// Each frame gets a distinct blue level, from 0 to 200 in steps of 40.
			frame.eraseColor(0xff000000 | i * 40);
			Utils.saveFile(frame, i + ".jpg", "clip");
			clip.mFilesQueue.add(Constants.CACHE_PATH + "clip/" + i + ".jpg");
		}
		new RecordTask(clip).run();
		assertTrue(clip.mIsOK);
		// All six queued JPEGs become frames.
		assertEquals(6, frames(clip.mVideoPath));
		clip.mIsOK = false;
		// The none folder is never created in this test, so writing fails and mIsOK stays false.
		clip.mVideoPath = Constants.CACHE_PATH + "none/clip.mp4";
		for (int i = 0; i < 6; i++) {
			clip.mFilesQueue.add(Constants.CACHE_PATH + "clip/" + i + ".jpg");
		}
		new RecordTask(clip).run();
		assertFalse(clip.mIsOK);
	}
}
