/*
 * Fills the file table with two rows for camera 7, a photo and a video, and one photo row for
 * camera 8, and writes the matching files under the cache path. Each test then opens FilesActivity
 * for one camera. The tests check the list's order and contents, the viewer intent a tap starts,
 * and that Delete removes the row together with its files while leaving the other camera's row.
 */
package com.melnotra.videoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.mactools.videoscopes.R;
import com.melnotra.videoscope.db.FilesDao;
import com.melnotra.videoscope.model.FileInfo;
import com.melnotra.videoscope.utils.Constants;
import com.melnotra.videoscope.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

public class FilesActivityTest extends AppTest {

	private FilesDao dao;
	private String photo, frame, video;

	@Before
	public void saveFiles() throws Exception {
		dao = new FilesDao(RuntimeEnvironment.getApplication());
		// One 320 by 240 bitmap serves as both the photo and the video's first frame, saved under
		// record/1.
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		Utils.saveFile(bitmap, "photo.jpg", "Pipe");
		Utils.saveFile(bitmap, "0.jpg", "Pipe/record/1");
		Utils.createFolder("Pipe/video");
		photo = Constants.CACHE_PATH + "Pipe/photo.jpg";
		frame = Constants.CACHE_PATH + "Pipe/record/1/0.jpg";
		video = Constants.CACHE_PATH + "Pipe/video/1.mp4";
		// An empty file is enough for the video path to exist.
		new FileOutputStream(video).close();
		save(7, 0, photo, photo, "");
		// The video row's thumbnail is the frame, not the video file itself.
		save(7, 1, frame, video, "00:03");
		save(8, 0, photo, photo, "");
	}

	private void save(int deviceId, int fileType, String thumbPath, String filePath, String lengh) {
		FileInfo file = new FileInfo();
		file.setDeviceid(deviceId);
		file.setFileType(fileType);
		file.setThumbPath(thumbPath);
		file.setFilePath(filePath);
		// The created time ends in the file type digit, so the video row's time differs from the
		// photo's.
		file.setCreatedTime("2026-12-12 10:0" + fileType);
		file.setLengh(lengh);
		dao.save(file);
	}

	private FilesActivity open(int deviceId) {
		return Robolectric.buildActivity(FilesActivity.class,
				new Intent().putExtra("title", "Pipe").putExtra("id", deviceId)).setup().get();
	}

	private static int thumbWidth(View row) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.iv_thumb)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void listsTheCamerasFilesNewestFirst() {
		// With the frame gone, the video row is still listed and its thumbnail comes out 32 wide,
		// against 160 for the 320-wide photo.
		new File(frame).delete();
		FilesActivity activity = open(7);
		assertEquals("Pipe", text(activity.findViewById(R.id.actionbar_title)));
		ListView list = activity.findViewById(R.id.file_list);
		assertEquals(2, list.getCount());
		View videoRow = list.getChildAt(0);
		assertEquals("2026-12-12 10:01", text(videoRow.findViewById(R.id.tv_created)));
		assertEquals("00:03", text(videoRow.findViewById(R.id.tv_length)));
		assertEquals(32, thumbWidth(videoRow));
		assertEquals("", text(list.getChildAt(1).findViewById(R.id.tv_length)));
		assertEquals(160, thumbWidth(list.getChildAt(1)));
		assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());
		// Camera 9 has no rows, so the empty text shows.
		assertEquals(View.VISIBLE, open(9).findViewById(R.id.tv_empty).getVisibility());
	}

	@Test
	public void tappingAFileOpensItInTheViewer() {
		FilesActivity activity = open(7);
		ListView list = activity.findViewById(R.id.file_list);
		for (int position = 0; position < 2; position++) {
			list.performItemClick(list.getChildAt(position), position, 0);
			Intent view = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			// Position 0 is the newer video row and opens the video file, not its frame; position
			// 1 opens the photo.
			assertEquals(Uri.fromFile(new File(position == 0 ? video : photo)), view.getData());
			assertEquals(position == 0 ? "video/mp4" : "image/jpeg", view.getType());
		}
	}

	@Test
	public void deleteRemovesTheRowTheFileAndAVideosFrames() {
		FilesActivity activity = open(7);
		ListView list = activity.findViewById(R.id.file_list);
		longPress(list, 0, "Delete");
		assertEquals(1, list.getCount());
		assertEquals(1, dao.getFileInfoList(7).size());
		assertFalse(new File(video).exists());
		// Deleting a video row also removes the record/1 folder that held its frame.
		assertFalse(new File(frame).getParentFile().exists());
		longPress(list, 0, "Delete");
		assertFalse(new File(photo).exists());
		assertEquals(0, dao.getFileInfoList(7).size());
		// Camera 8's row survives, though it names the same photo path that was just deleted.
		assertEquals(1, dao.getFileInfoList(8).size());
	}
}
