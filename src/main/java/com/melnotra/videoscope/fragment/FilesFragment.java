/*
 * Lists the saved cameras again, this time as folders of captured files. Tapping a camera opens
 * FilesActivity with the camera's name as the title and its id, the same value stored as deviceid
 * on its file records. It reuses the camera_layout list screen without wiring up the add control.
 * refresh, which CameraFragment calls after it changes cameras, reloads the rows from CameraDao.
 */
package com.melnotra.videoscope.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mactools.videoscopes.R;
import com.melnotra.videoscope.FilesActivity;
import com.melnotra.videoscope.adapter.CameraAdapter;
import com.melnotra.videoscope.db.CameraDao;
import com.melnotra.videoscope.model.CameraInfo;

import java.util.List;

public class FilesFragment extends Fragment {

	private CameraDao cameraDao;
	private CameraAdapter adapter;

	public FilesFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.camera_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView(getView());
	}

	private void initView(View view) {
		cameraDao = new CameraDao(getActivity());
		TextView actionbar_title = view.findViewById(R.id.actionbar_title);
		actionbar_title.setText(R.string.files);
		ListView camera_list = view.findViewById(R.id.camera_list);

		List<CameraInfo> cameraInfoList = cameraDao.getCameraInfoList();
		adapter = new CameraAdapter(getActivity(),cameraInfoList);
		camera_list.setAdapter(adapter);
		camera_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Intent files = new Intent(getActivity(), FilesActivity.class);
				files.putExtra("title", adapter.getItem(position).getName());
				// This id is the value FilesDao.getFileInfoList matches against deviceid.
				files.putExtra("id", adapter.getItem(position).getId());
				startActivity(files);
			}
		});
		
	}
	
	/**
	 * Public so CameraFragment can call it through MainActivity. It needs initView to have already
	 * set cameraDao and adapter.
	 */
	public void refresh(){
		List<CameraInfo> cameraInfoList = cameraDao.getCameraInfoList();
		adapter.setList(cameraInfoList);
		adapter.notifyDataSetChanged();
	}
}
