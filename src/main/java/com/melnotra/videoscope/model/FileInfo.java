/*
 * A row of the files table as a plain bean, filled by FilesDao and by CameraActivity's
 * saveFileInfo.
 */
package com.melnotra.videoscope.model;

/**
 * One photo (fileType 0) or video (fileType 1) taken with the camera whose id is deviceid.
 */
public class FileInfo {
	private int id;
	/**
	 * The id of the CameraInfo this file belongs to; FilesActivity queries by it.
	 */
	private int deviceid;
	private int fileType;
	/**
	 * For a photo, the same path as filePath; for a video, the JPEG of the first recorded frame.
	 */
	private String thumbPath;
	private String filePath;
	private String audioPath;
	private String createdTime;
	/**
	 * The recording time as mm:ss for videos, and empty for photos.
	 */
	private String lengh;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(int deviceid) {
		this.deviceid = deviceid;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getAudioPath() {
		return audioPath;
	}

	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public String getLengh() {
		return lengh;
	}

	public void setLengh(String lengh) {
		this.lengh = lengh;
	}
}
