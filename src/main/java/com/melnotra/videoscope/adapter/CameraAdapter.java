/*
 * Adapter over a list of CameraInfo. Each camera is drawn in Android's two-line row, with its name
 * above its URL.
 */
package com.melnotra.videoscope.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnotra.videoscope.model.CameraInfo;

import java.util.List;

/**
 * Rows of saved cameras: the name over the connection.
 */
public class CameraAdapter extends BaseAdapter {

	private Context context;
	private List<CameraInfo> list;

	public CameraAdapter(Context context, List<CameraInfo> list) {
		this.context = context;
		// The list is stored as given, so changes to it show on the next redraw.
		this.list = list;
	}

	public void setList(List<CameraInfo> list) {
		// Swaps the list without notifying; the caller must call notifyDataSetChanged for the view
		// to update.
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public CameraInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The camera's database id serves as the row id.
		return list.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused when the list view supplies one, so only its texts are set
			// each time.
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		CameraInfo cameraInfo = list.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(cameraInfo.getName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(cameraInfo.getUrl());
		return convertView;
	}
}
