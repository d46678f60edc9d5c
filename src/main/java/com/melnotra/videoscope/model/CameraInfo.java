/*
 * A saved camera: its database id, a name that CameraActivity also uses as its storage folder, the
 * URL of its frames, and Wi-Fi credentials. It is Serializable so that it can travel in an Intent.
 */
package com.melnotra.videoscope.model;

import java.io.Serializable;

/**
 * One saved camera; passed to CameraActivity as the Intent extra "cameraInfo".
 */
public class CameraInfo implements Serializable {
	/**
	 * Fixed, so a serialized copy still reads back after the class changes.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String name;
	private String url;
	private String wifissid;
	private String wifipwd;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getWifissid() {
		return wifissid;
	}

	public void setWifissid(String wifissid) {
		this.wifissid = wifissid;
	}

	public String getWifipwd() {
		return wifipwd;
	}

	public void setWifipwd(String wifipwd) {
		this.wifipwd = wifipwd;
	}
}
