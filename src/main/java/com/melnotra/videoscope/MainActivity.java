/*
 * Hosts the camera and files fragments in one container and switches between them from two tab
 * views. It hides one and shows the other rather than replacing them, so each keeps its state. The
 * database helper is closed when the activity is destroyed.
 */
package com.melnotra.videoscope;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.mactools.videoscopes.R;
import com.melnotra.videoscope.db.DbOpenHelper;
import com.melnotra.videoscope.fragment.CameraFragment;
import com.melnotra.videoscope.fragment.FilesFragment;

/**
 * Two tabs over one container: the cameras, and the cameras whose files can be opened.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	private CameraFragment cameraFragment;
	/**
	 * Made when the Files tab is first shown; CameraFragment refreshes it once it exists.
	 */
	public FilesFragment filesFragment;
	private View tab_camera, tab_files;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		tab_camera = findViewById(R.id.tab_camera);
		tab_files = findViewById(R.id.tab_files);
		tab_camera.setOnClickListener(this);
		tab_files.setOnClickListener(this);
		cameraFragment = new CameraFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.container, cameraFragment).commit();
		tab_camera.setSelected(true);
	}

	@Override
	public void onClick(View v) {
		boolean files = v.getId() == R.id.tab_files;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// FilesFragment is added lazily, on the first tap of its tab.
		if (files && filesFragment == null) {
			filesFragment = new FilesFragment();
			transaction.add(R.id.container, filesFragment);
		}
		Fragment shown = files ? filesFragment : cameraFragment;
		Fragment hidden = files ? cameraFragment : filesFragment;
		// hidden is null when the Camera tab is tapped before Files was ever opened.
		if (hidden != null) {
			transaction.hide(hidden);
		}
		transaction.show(shown).commit();
		// Runs the transaction now, so filesFragment is attached by the time this method returns.
		getSupportFragmentManager().executePendingTransactions();
		// Selection follows the tab that was tapped, even when its fragment was already shown.
		tab_camera.setSelected(!files);
		tab_files.setSelected(files);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DbOpenHelper.getInstance(this).closeDB();
	}
}
