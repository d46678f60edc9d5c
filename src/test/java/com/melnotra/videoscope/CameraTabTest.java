/*
 * Drives the main screen's camera tab and files tab through their views, with one camera saved
 * before each launch. Each test checks that what the dialogs accept, refuse, change or delete
 * shows up in the camera table, in the per-camera folders under Constants.CACHE_PATH, in both
 * tabs' lists and in the intents a tap starts. The dialog field carries the open add or modify
 * dialog from one enter call to the next, so refused input is retyped into the same dialog.
 */
package com.melnotra.videoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mactools.videoscopes.R;
import com.melnotra.videoscope.db.CameraDao;
import com.melnotra.videoscope.model.CameraInfo;
import com.melnotra.videoscope.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class CameraTabTest extends AppTest {

	private MainActivity activity;
	/**
	 * The add, modify or detail dialog in use; enter opens a new one only when this is null or
	 * closed, and the long-press tests set it to the latest dialog themselves.
	 */
	private AlertDialog dialog;

	@Before
	public void launch() {
		// Saved before the activity is built so that the camera list starts with exactly one row,
		// which the counts below build on.
		CameraInfo saved = new CameraInfo();
		saved.setName("Saved");
		saved.setUrl("http://127.0.0.1:9/");
		new CameraDao(RuntimeEnvironment.getApplication()).save(saved);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private ListView list() {
		return activity.findViewById(R.id.camera_list);
	}

	/**
	 * Reads the table anew on each call, so the indexes follow the order of the enter calls after
	 * the launched row.
	 */
	private List<CameraInfo> saved() {
		return new CameraDao(activity).getCameraInfoList();
	}

	private String field(int id) {
		return text(dialog.findViewById(id));
	}

	/**
	 * Types into the add dialog, opened by Add when none is open, and presses OK.
	 */
	private void enter(String name, String url, String ssid, String pwd) {
		// A dialog left open by a refused entry is reused so the next values go into it; a closed
		// one means Add must open a fresh dialog.
		if (dialog == null || !dialog.isShowing()) {
			activity.findViewById(R.id.ly_add).performClick();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		((EditText) dialog.findViewById(R.id.et_camera_name)).setText(name);
		((EditText) dialog.findViewById(R.id.et_camera_connection)).setText(url);
		((EditText) dialog.findViewById(R.id.et_wifi_ssid)).setText(ssid);
		((EditText) dialog.findViewById(R.id.et_wifi_pwd)).setText(pwd);
		dialog.findViewById(R.id.bt_confirm).performClick();
		// Runs the work posted by OK before the caller checks toasts, lists or files.
		idle();
	}

	private String rowText(ListView list, int position) {
		// getChildAt counts only rows the list has laid out, so the position must be one of those.
		View row = list.getChildAt(position);
		return text(row.findViewById(android.R.id.text1)) + " " + text(row.findViewById(android.R.id.text2));
	}

	@Test
	public void cameraTabListsSavedCameras() {
		assertEquals("Camera", text(activity.findViewById(R.id.actionbar_title)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_add).getVisibility());
		assertEquals(1, list().getCount());
		assertEquals("Saved http://127.0.0.1:9/", rowText(list(), 0));
	}

	@Test
	public void addedCamerasAreSavedWithTheirFolderAndListedInBothTabs() {
		// Switching to the files tab and back first checks that adding still works after a tab
		// change.
		activity.findViewById(R.id.tab_files).performClick();
		activity.findViewById(R.id.tab_camera).performClick();
		enter("Pipe", "http://127.0.0.1:1/", "scope", "secret");
		assertFalse(dialog.isShowing());
		enter("Wall", "http://127.0.0.1:2/", "", "");
		assertFalse(dialog.isShowing());
		List<CameraInfo> cameras = saved();
		// The launched row plus Pipe and Wall; index 1 is Pipe, the first one added.
		assertEquals(3, cameras.size());
		assertEquals("scope", cameras.get(1).getWifissid());
		assertEquals("secret", cameras.get(1).getWifipwd());
		// A folder named after each camera is made under the cache path even when the WiFi fields
		// are empty.
		assertTrue(new File(Constants.CACHE_PATH + "Pipe").isDirectory());
		assertTrue(new File(Constants.CACHE_PATH + "Wall").isDirectory());
		assertEquals(3, list().getCount());
		assertEquals("Pipe http://127.0.0.1:1/", rowText(list(), 1));
		// The files tab's own list shows the new cameras too.
		assertEquals(3, activity.filesFragment.getView().<ListView>findViewById(R.id.camera_list).getCount());
	}

	@Test
	public void mistakesAreRefusedAndCancelSavesNothing() {
		// Each pair is a name and URL that must be refused, matched by index to a toast: an empty
		// name, a name with a slash, one with a star, then an empty connection.
		String[][] mistakes = {{"", "http://127.0.0.1:1/"}, {"a/b", "http://127.0.0.1:1/"},
				{"a*b", "http://127.0.0.1:1/"}, {"Pipe", ""}};
		int[] toasts = {R.string.camera_name_empty, R.string.camera_name_valid, R.string.camera_name_valid,
				R.string.camera_connection_empty};
		for (int i = 0; i < mistakes.length; i++) {
			enter(mistakes[i][0], mistakes[i][1], "", "");
			assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
		}
		// With valid input, removed external storage is the only reason left for the refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		enter("Pipe", "http://127.0.0.1:1/", "", "");
		assertEquals(activity.getString(R.string.sdcard_not_exist), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.bt_cancel).performClick();
		assertFalse(dialog.isShowing());
		// Neither the refusals nor Cancel saved anything; only the launched row remains.
		assertEquals(1, saved().size());
	}

	@Test
	public void modifyUpdatesTheSameRow() {
		// The row's id before the edit; Modify must update that row in place rather than add one.
		int id = saved().get(0).getId();
		longPress(list(), 0, "Modify");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The modify dialog opens filled with the saved values.
		assertEquals("Saved", field(R.id.et_camera_name));
		assertEquals("http://127.0.0.1:9/", field(R.id.et_camera_connection));
		// enter reuses the dialog taken above because it is showing, instead of pressing Add.
		enter("Renamed", "http://127.0.0.1:8/", "net", "pw");
		CameraInfo camera = saved().get(0);
		assertEquals(id, camera.getId());
		assertEquals("Renamed", camera.getName());
		assertEquals("pw", camera.getWifipwd());
		assertEquals("Renamed http://127.0.0.1:8/", rowText(list(), 0));
	}

	@Test
	public void detailShowsTheCamera() {
		enter("Pipe", "http://127.0.0.1:1/", "scope", "secret");
		// Row 1 is Pipe, after the launched row.
		longPress(list(), 1, "Detail");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pipe", field(R.id.dialog_camera_name));
		assertEquals("http://127.0.0.1:1/", field(R.id.dialog_camera_connection));
		assertEquals("scope", field(R.id.dialog_wifi_ssid));
		assertEquals("secret", field(R.id.dialog_wifi_pwd));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void deleteRemovesTheRowAndTheFolder() throws Exception {
		enter("Pipe", "http://127.0.0.1:1/", "", "");
		File photo = new File(Constants.CACHE_PATH + "Pipe/photo.jpg");
		// A file inside the camera's folder means the delete has to remove a non-empty folder.
		assertTrue(photo.createNewFile());
		activity.findViewById(R.id.tab_files).performClick();
		activity.findViewById(R.id.tab_camera).performClick();
		longPress(list(), 1, "Delete");
		assertEquals(1, saved().size());
		assertEquals(1, list().getCount());
		assertEquals(1, activity.filesFragment.getView().<ListView>findViewById(R.id.camera_list).getCount());
		// The folder's removal is polled for, within the 5000 passed to idleUntil, rather than
		// checked at once.
		idleUntil(() -> !photo.getParentFile().exists(), 5000);
	}

	@Test
	public void tappingACameraOpensItsLiveView() {
		list().performItemClick(list().getChildAt(0), 0, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
		// The tapped camera travels whole in the cameraInfo extra.
		assertEquals("Saved", ((CameraInfo) started.getSerializableExtra("cameraInfo")).getName());
	}

	@Test
	public void filesTabListsTheCamerasAndOpensTheirFiles() {
		activity.findViewById(R.id.tab_files).performClick();
		View files = activity.filesFragment.getView();
		assertEquals("Files", text(files.findViewById(R.id.actionbar_title)));
		// The files tab shows the same header and list but hides Add.
		assertEquals(View.GONE, files.findViewById(R.id.ly_add).getVisibility());
		ListView list = files.findViewById(R.id.camera_list);
		// Lets the list lay out its rows before getChildAt reads them.
		idle();
		assertEquals("Saved http://127.0.0.1:9/", rowText(list, 0));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FilesActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Saved", started.getStringExtra("title"));
		// FilesActivity gets the camera's name as title and its row id as id.
		assertEquals(saved().get(0).getId(), started.getIntExtra("id", 0));
	}
}
