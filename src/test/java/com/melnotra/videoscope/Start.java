/*
 * Launches the main screen next to a local camera server that serves JPEG frames. It prints the
 * header, the tab labels and each camera row, then draws the window into target/start.png.
 */
package com.melnotra.videoscope;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import camera.CameraStub;

import com.mactools.videoscopes.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here, beside the camera stand-in: prints what the screen
 * shows and saves a picture of it to target/start.png.
 */
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which url reports.
		CameraStub camera = new CameraStub(0);
		System.out.println("Camera stand-in: " + camera.url());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Header: " + text(activity.findViewById(R.id.actionbar_title)));
		System.out.println("Tabs: " + text(activity.findViewById(R.id.tab_camera)) + " | "
				+ text(activity.findViewById(R.id.tab_files)));
		ListView list = activity.findViewById(R.id.camera_list);
		System.out.println("Cameras: " + list.getCount());
		for (int i = 0; i < list.getCount(); i++) {
			// getView with no view to reuse builds every row, so rows the list has not laid out
			// are printed too.
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + text(row.findViewById(android.R.id.text1)) + "  "
					+ text(row.findViewById(android.R.id.text2)));
		}
		View window = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// FileOutputStream throws when the target folder does not exist, and the stream is closed
		// even if compress fails.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/start.png");
		// Stops the server with no delay.
		camera.stop();
	}
}
