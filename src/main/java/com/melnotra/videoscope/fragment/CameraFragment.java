/*
 * Shows the saved cameras in a list and lets the user add, edit, inspect and delete them; tapping
 * a row opens CameraActivity for that camera. Both dialogs are built on first use and then reused.
 * showAddCameraDialog records in isUpdata and currentId whether the next confirm click in onClick
 * updates an existing row or saves a new one. After any change, the camera list is reloaded from
 * CameraDao. When MainActivity holds a FilesFragment, that fragment is reloaded too, so both tabs
 * show the same cameras.
 */
package com.melnotra.videoscope.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mactools.videoscopes.R;
import com.melnotra.videoscope.CameraActivity;
import com.melnotra.videoscope.MainActivity;
import com.melnotra.videoscope.adapter.CameraAdapter;
import com.melnotra.videoscope.db.CameraDao;
import com.melnotra.videoscope.db.FilesDao;
import com.melnotra.videoscope.model.CameraInfo;
import com.melnotra.videoscope.utils.Constants;
import com.melnotra.videoscope.utils.Utils;

import java.io.File;
import java.util.List;

public class CameraFragment extends Fragment implements View.OnClickListener {

	private EditText et_camera_name,et_camera_connection,et_wifi_ssid,et_wifi_pwd;
	private AlertDialog dialog,detailDialog;
	/**
	 * Set by showAddCameraDialog: true when editing an existing camera, whose id is then kept in
	 * currentId for onClick.
	 */
	private boolean isUpdata;
	private CameraDao cameraDao;
	private CameraAdapter adapter;
	private TextView tv_camera_name,tv_camera_connection,tv_wifi_ssid,tv_wifi_pwd;
	private int currentId;

	public CameraFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.camera_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Done here because by this point both getView() and getActivity() are available.
		initView(getView());
	}

	private void initView(View view) {
		cameraDao = new CameraDao(getActivity());
		TextView actionbar_title = view.findViewById(R.id.actionbar_title);
		LinearLayout ly_add = view.findViewById(R.id.ly_add);
		
		actionbar_title.setText(R.string.camera);
		ly_add.setVisibility(View.VISIBLE);
		ly_add.setOnClickListener(this);
		ListView camera_list = view.findViewById(R.id.camera_list);

		List<CameraInfo> cameraInfoList = cameraDao.getCameraInfoList();
		adapter = new CameraAdapter(getActivity(),cameraInfoList);
		camera_list.setAdapter(adapter);
		camera_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Intent camera = new Intent(getActivity(), CameraActivity.class);
				// The whole CameraInfo goes in the intent extra, so CameraActivity can get the
				// name, url and Wi-Fi fields without reading the database.
				camera.putExtra("cameraInfo", adapter.getItem(position));
				startActivity(camera);
			}
		});
		// A long press on a row opens the menu built in onCreateContextMenu; the choice is handled
		// in onContextItemSelected.
		registerForContextMenu(camera_list);
		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = this.getActivity().getMenuInflater();
		inflater.inflate(R.menu.camera, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// For a list context menu, the menu info carries the pressed row's position, which indexes
		// the adapter's current list.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final CameraInfo cinfo = adapter.getItem(info.position);
		if(item.getItemId() == R.id.menu_detail){
			//弹出详细对话框
			showCameraDetailDialog(cinfo);
			return true;
		}else if (item.getItemId() == R.id.menu_modify) {
			//弹出添加对话框
			showAddCameraDialog(cinfo);
			return true;
		}else if (item.getItemId() == R.id.menu_delete) {
			//删除对应数据
			cameraDao.delete(cinfo.getId());
			// Its files go with its folder, so their rows go too.
			FilesDao filesDao = new FilesDao(getActivity());
			// File rows are matched on deviceid equal to the camera id, so this lookup uses the id
			// of the camera row just deleted.
			filesDao.delete(filesDao.getFileInfoList(cinfo.getId()));
			//刷新视图
			refresh();
			if(((MainActivity)getActivity()).filesFragment!=null){
				((MainActivity)getActivity()).filesFragment.refresh();
			}
			// The camera's folder under Constants.CACHE_PATH is named after the camera, so it is
			// removed by name. This runs on its own thread, keeping the file work off the UI
			// thread.
			new Thread(){
				@Override
				public void run() {
					super.run();
					Utils.deleteFile(new File(Constants.CACHE_PATH+cinfo.getName()));
				}
			}.start();
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**添加名称，url对话框
	 * @param cameraInfo 
	 */
	@SuppressLint("InflateParams")
	private void showAddCameraDialog(CameraInfo cameraInfo){
		// The dialog and its EditText fields are made once and reused on later calls, which is why
		// the fields are refilled or cleared below on every call.
		if(dialog == null){
			View menuView = LayoutInflater.from(getActivity()).inflate(R.layout.add_camera_dialog, null);
			et_camera_name = menuView.findViewById(R.id.et_camera_name);
			et_camera_connection = menuView.findViewById(R.id.et_camera_connection);
			et_wifi_ssid = menuView.findViewById(R.id.et_wifi_ssid);
			et_wifi_pwd = menuView.findViewById(R.id.et_wifi_pwd);
			Button bt_confirm = menuView.findViewById(R.id.bt_confirm);
			Button bt_cancel = menuView.findViewById(R.id.bt_cancel);
			bt_confirm.setOnClickListener(this);
			bt_cancel.setOnClickListener(this);
			
			AlertDialog.Builder alertDiaBuilder = new AlertDialog.Builder(getActivity());
			dialog = alertDiaBuilder.create();
			dialog.setView(menuView, 0, 0, 0, 0);
			dialog.setCanceledOnTouchOutside(false);
		}
		if(cameraInfo != null){
			isUpdata = true;
			currentId = cameraInfo.getId();
			et_camera_name.setText(cameraInfo.getName());
			et_camera_connection.setText(cameraInfo.getUrl());
			et_wifi_ssid.setText(cameraInfo.getWifissid());
			et_wifi_pwd.setText(cameraInfo.getWifipwd());
		}else{
			isUpdata = false;
			et_camera_name.setText("");
			et_camera_connection.setText("");
			et_wifi_ssid.setText("");
			et_wifi_pwd.setText("");
		}
		// Calling this while the dialog is already showing closes it instead of showing it again.
		if (dialog.isShowing()) {
			dialog.dismiss();
		} else {
			dialog.show();
		}
	}
	
	/**现实camera详细信息对话框
	 * @param cameraInfo 
	 */
	@SuppressLint("InflateParams")
	private void showCameraDetailDialog(CameraInfo cameraInfo){
		// Built once, like the add dialog. Its OK button has an empty listener because an
		// AlertDialog closes itself when one of its buttons is pressed.
		if(detailDialog==null){
			View menuView = LayoutInflater.from(getActivity()).inflate(R.layout.camera_detail_dialog, null);
			tv_camera_name = menuView.findViewById(R.id.dialog_camera_name);
			tv_camera_connection = menuView.findViewById(R.id.dialog_camera_connection);
			tv_wifi_ssid = menuView.findViewById(R.id.dialog_wifi_ssid);
			tv_wifi_pwd = menuView.findViewById(R.id.dialog_wifi_pwd);
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			detailDialog = alertDialogBuilder.create();
			detailDialog.setView(menuView, 0, 0, 0, 0);
			detailDialog.setCanceledOnTouchOutside(false);
		}
		// A null cameraInfo leaves whatever the previous call displayed.
		if(cameraInfo != null){
			tv_camera_name.setText(cameraInfo.getName());
			tv_camera_connection.setText(cameraInfo.getUrl());
			tv_wifi_ssid.setText(cameraInfo.getWifissid());
			tv_wifi_pwd.setText(cameraInfo.getWifipwd());
		}
		if (detailDialog.isShowing()) {
			detailDialog.dismiss();
		} else {
			detailDialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_confirm:
			String _name = et_camera_name.getText().toString();
			String _url = et_camera_connection.getText().toString();
			// The checks run in order and stop at the first failure: an empty name, a name
			// Utils.isFileNameValid rejects, then an empty url. The Wi-Fi fields may be empty.
			if(TextUtils.isEmpty(_name)){
				Toast.makeText(getActivity(), R.string.camera_name_empty, Toast.LENGTH_SHORT).show();
			}else if(!Utils.isFileNameValid(_name)){
				Toast.makeText(getActivity(), R.string.camera_name_valid, Toast.LENGTH_SHORT).show();
			}else if(TextUtils.isEmpty(_url)){
				Toast.makeText(getActivity(), R.string.camera_connection_empty, Toast.LENGTH_SHORT).show();
			}else{
				CameraInfo cameraInfo = new CameraInfo();
				cameraInfo.setName(_name);
				cameraInfo.setUrl(_url);
				cameraInfo.setWifissid(et_wifi_ssid.getText().toString());
				cameraInfo.setWifipwd(et_wifi_pwd.getText().toString());
				// The camera's name doubles as a folder name, so the SD card must be usable and
				// the folder created before the row is written. If either step fails, nothing is
				// saved and the dialog stays open.
				if(Utils.checkSdCardStatus(getActivity())){
					if(Utils.createFolder(_name)){
						if(isUpdata){
							// currentId comes from the camera picked in the context menu.
							cameraDao.update(currentId,cameraInfo);
						}else{
							cameraDao.save(cameraInfo);
						}
						refresh();
						if(((MainActivity)getActivity()).filesFragment!=null){
							((MainActivity)getActivity()).filesFragment.refresh();
						}
						dialog.dismiss();
					}else{
						Toast.makeText(getActivity(), R.string.camera_name_valid, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getActivity(), R.string.sdcard_not_exist, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.bt_cancel:
			dialog.dismiss();
			break;
		case R.id.ly_add:
			showAddCameraDialog(null);
			break;
		default:
			break;
		}
	}
	
	private void refresh(){
		List<CameraInfo> cameraInfoList = cameraDao.getCameraInfoList();
		adapter.setList(cameraInfoList);
		adapter.notifyDataSetChanged();
	}
}
