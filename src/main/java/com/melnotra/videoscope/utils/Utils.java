package com.melnotra.videoscope.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {

	/**
	 * A camera's name is also its folder's name, so it may hold none of \ / : * ? " < > |.
	 */
	public static boolean isFileNameValid(String name) {
		// matches() must fit the whole name, hence the .* on both sides; an empty name passes.
		return !name.matches(".*[\\\\/:*?\"<>|].*");
	}

	/**
	 * True when external storage, where every camera keeps its files, is mounted.
	 */
	public static boolean checkSdCardStatus(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Makes CACHE_PATH + name; true when that folder exists afterwards.
	 */
	public static boolean createFolder(String name) {
		File folder = new File(Constants.CACHE_PATH + name);
		// mkdirs() is false when the folder already exists, so isDirectory() counts that case; a
		// plain file in its place gives false.
		return folder.mkdirs() || folder.isDirectory();
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static void deleteFile(File file) {
		// Null for a plain file or a missing path, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		// Failures are ignored; children go first because a folder must be empty to be deleted.
		file.delete();
	}

	/**
	 * Writes bitmap as a JPEG to CACHE_PATH + path + "/" + fileName, making the folder.
	 */
	public static void saveFile(Bitmap bitmap, String fileName, String path) throws IOException {
		if (!createFolder(path)) {
			throw new IOException("Cannot create " + Constants.CACHE_PATH + path);
		}
		FileOutputStream out = new FileOutputStream(new File(Constants.CACHE_PATH + path, fileName));
		try {
			// JPEG at quality 90; the stream is closed even when this fails.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
				throw new IOException("Cannot write " + fileName);
			}
		} finally {
			out.close();
		}
	}
}
