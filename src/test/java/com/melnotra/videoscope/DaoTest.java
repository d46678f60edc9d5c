/*
 * Checks the two DAOs against the app's database: camera rows keyed by the id that save returns,
 * and file rows filtered by device id and read back newest first.
 */
package com.melnotra.videoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnotra.videoscope.db.CameraDao;
import com.melnotra.videoscope.db.FilesDao;
import com.melnotra.videoscope.model.CameraInfo;
import com.melnotra.videoscope.model.FileInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

public class DaoTest extends AppTest {

	@Test
	public void cameraRowsAreSavedUpdatedAndDeletedById() {
		CameraDao dao = new CameraDao(RuntimeEnvironment.getApplication());
		CameraInfo camera = new CameraInfo();
		camera.setName("One");
		int first = dao.save(camera);
		camera.setName("Two");
		// Saving the same object again adds a second row with a larger id instead of updating the
		// first.
		int second = dao.save(camera);
		assertTrue(second > first);
		camera.setUrl("http://127.0.0.1:1/");
		// update writes every field of the object into the row with that id, so row first takes
		// the name Two as well as the URL.
		dao.update(first, camera);
		dao.delete(second);
		List<CameraInfo> cameras = dao.getCameraInfoList();
		assertEquals(1, cameras.size());
		assertEquals(first, cameras.get(0).getId());
		assertEquals("Two", cameras.get(0).getName());
		assertEquals("http://127.0.0.1:1/", cameras.get(0).getUrl());
	}

	@Test
	public void fileRowsBelongToOneCameraNewestFirst() {
		FilesDao dao = new FilesDao(RuntimeEnvironment.getApplication());
		FileInfo file = new FileInfo();
		file.setDeviceid(1);
		file.setFilePath("a.jpg");
		int a = dao.save(file);
		file.setFilePath("b.mp4");
		int b = dao.save(file);
		int c = dao.save(file);
		file.setDeviceid(2);
		dao.save(file);
		file.setDeviceid(1);
		file.setFileType(1);
		file.setLengh("00:03");
		dao.update(b, file);
		List<FileInfo> files = dao.getFileInfoList(1);
		// The order c, b, a means rows come back newest first, and the device 2 row is left out.
		assertEquals(Arrays.asList(c, b, a), Arrays.asList(files.get(0).getId(), files.get(1).getId(), files.get(2).getId()));
		assertEquals("00:03", files.get(1).getLengh());
		assertEquals(1, files.get(1).getFileType());
		// Deletes c and b, the first two in the list, by the rows passed.
		dao.delete(files.subList(0, 2));
		assertEquals(a, dao.getFileInfoList(1).get(0).getId());
		assertEquals(1, dao.getFileInfoList(1).size());
		dao.deleteAll();
		assertEquals(0, dao.getFileInfoList(1).size() + dao.getFileInfoList(2).size());
	}
}
