package com.melnotra.videoscope;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnotra.videoscope.db.DbOpenHelper;
import com.melnotra.videoscope.utils.Constants;
import com.melnotra.videoscope.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: empty storage mounted, a database of their own, and a user's gestures.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void mountEmptyStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Wipes CACHE_PATH so no test sees files from another.
		Utils.deleteFile(new File(Constants.CACHE_PATH));
	}

	@After
	public void closeDatabase() {
		// Closed after each test so the next one opens its own.
		DbOpenHelper.getInstance(RuntimeEnvironment.getApplication()).closeDB();
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Long-presses a row and picks the context menu's item with that title.
	 */
	static void longPress(ListView list, int position, String item) {
		// getChildAt counts visible rows, so this matches position only while the list is not
		// scrolled.
		list.getChildAt(position).performLongClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		// Assumes the latest dialog is the context menu.
		ListView items = ((android.app.AlertDialog) menu).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Every item with that title is clicked.
			if (items.getItemAtPosition(i).toString().equals(item)) {
				items.performItemClick(items.getChildAt(i), i, i);
			}
		}
		idle();
	}

	static void idle() {
		// Runs what is queued on the main looper, such as posted frames and toasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the main looper run until the condition holds, for at most the given time.
	 */
	static void idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			// The sleep lets background threads make progress between runs; the assert below fails
			// the test on timeout.
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
