/*
 * Lists one camera's saved photos and videos from FilesDao, each row showing a thumbnail, the
 * created time and the length. Tapping a row opens the file in another app by its MIME type. A
 * long press offers delete, which removes the row and the files, then reloads the list from the
 * database.
 */
package com.melnotra.videoscope;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mactools.videoscopes.R;
import com.melnotra.videoscope.db.FilesDao;
import com.melnotra.videoscope.model.FileInfo;
import com.melnotra.videoscope.utils.Utils;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The photos (fileType 0) and videos (fileType 1) of one camera, newest first.
 */
public class FilesActivity extends Activity {

	private FilesDao filesDao;
	private int deviceId;
	/**
	 * Replaced whole after a delete. The adapter reads this field on every call, so
	 * notifyDataSetChanged sees the new list.
	 */
	private List<FileInfo> files;

	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public FileInfo getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the database ids, not positions.
			return files.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.file_item, parent, false);
			}
			FileInfo fileInfo = files.get(position);
			// Decoded from disk on the main thread each time a row is bound; rows whose file fails
			// to decode show a placeholder.
			Bitmap thumb = decodeThumb(fileInfo.getThumbPath());
			ImageView iv_thumb = convertView.findViewById(R.id.iv_thumb);
			if (thumb != null) {
				iv_thumb.setImageBitmap(thumb);
			} else {
				iv_thumb.setImageResource(R.drawable.thumb_placeholder);
			}
			((TextView) convertView.findViewById(R.id.tv_created)).setText(fileInfo.getCreatedTime());
			((TextView) convertView.findViewById(R.id.tv_length)).setText(fileInfo.getLengh());
			return convertView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_files);
		((TextView) findViewById(R.id.actionbar_title)).setText(getIntent().getStringExtra("title"));
		// -1 when the extra is missing, and the list then holds whatever rows carry that device
		// id.
		deviceId = getIntent().getIntExtra("id", -1);
		filesDao = new FilesDao(this);
		files = filesDao.getFileInfoList(deviceId);
		ListView file_list = findViewById(R.id.file_list);
		// tv_empty shows in place of the list when there are no rows.
		file_list.setEmptyView(findViewById(R.id.tv_empty));
		file_list.setAdapter(adapter);
		file_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileInfo fileInfo = files.get(position);
				Intent view_file = new Intent(Intent.ACTION_VIEW);
				// Uri.fromFile gives a file URI. The type follows fileType, and anything other
				// than 1 is treated as a JPEG.
				view_file.setDataAndType(Uri.fromFile(new File(fileInfo.getFilePath())),
						fileInfo.getFileType() == 1 ? "video/mp4" : "image/jpeg");
				startActivity(view_file);
			}
		});
		registerForContextMenu(file_list);
	}

	/**
	 * About 128 pixels wide; null when the file can't be read as an image.
	 */
	private static Bitmap decodeThumb(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, so no pixels are allocated before the scale is
		// known.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// outWidth stays at or below zero when the file is missing or isn't an image.
		if (options.outWidth <= 0) {
			return null;
		}
		options.inJustDecodeBounds = false;
		// For example, a 640-pixel-wide frame gives 640 / 128 = 5, while anything under 256 pixels
		// wide gives 1, which is full size.
		options.inSampleSize = Math.max(1, options.outWidth / 128);
		return BitmapFactory.decodeFile(path, options);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.files, menu);
	}

	/**
	 * Delete takes the row, the file, and for a video the folder of its frames, which holds its
	 * thumbnail.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.menu_delete) {
			return super.onContextItemSelected(item);
		}
		// The menu position indexes the current list, which matches the adapter because both read
		// files.
		FileInfo fileInfo = files.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		filesDao.delete(Collections.singletonList(fileInfo));
		Utils.deleteFile(new File(fileInfo.getFilePath()));
		if (fileInfo.getFileType() == 1) {
			Utils.deleteFile(new File(fileInfo.getThumbPath()).getParentFile());
		}
		// Reloaded from the database rather than removed from the list, so the view matches the
		// stored rows.
		files = filesDao.getFileInfoList(deviceId);
		adapter.notifyDataSetChanged();
		return true;
	}
}
