/*
 * Owns the one SQLite database file that CameraDao and FilesDao share, and creates both of their
 * tables. The schema is built from the column-name constants those DAOs declare, so the table
 * definitions and the queries use the same names. getInstance hands out a single lazily made
 * instance; closeDB closes its database and clears the reference, so the next getInstance builds a
 * new helper.
 */
package com.melnotra.videoscope.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper{
	
	private static final int DATABASE_VERSION = 1;
	private static final String DB_NAME = "sxinfo.db";
	
	private static DbOpenHelper instance;

	private static final String CREATE_SXINFO = "create table if not exists " 
			+ CameraDao.TABLE_NAME + " ("
			+ CameraDao.COLUMN_NAME_ID + " integer primary key autoincrement, "
			+ CameraDao.COLUMN_NAME_NAME + " varchar(100), "
			+ CameraDao.COLUMN_NAME_URL + " varchar(1000), "
			+ CameraDao.COLUMN_NAME_WIFISSID + " varchar(200), "
			+ CameraDao.COLUMN_NAME_WIFIPWD + " varchar(200)"
			+ ");";
	
	private static final String CREATE_FILES = "create table if not exists " 
			+ FilesDao.TABLE_NAME + " ("
			+ FilesDao.COLUMN_NAME_ID + " integer primary key autoincrement, "
			+ FilesDao.COLUMN_NAME_DEVICEID + " integer, "
			+ FilesDao.COLUMN_NAME_FILETYPE + " integer, "
			+ FilesDao.COLUMN_NAME_THUMBPATH + " varchar(200), "
			+ FilesDao.COLUMN_NAME_FILEPATH + " varchar(200), "
			+ FilesDao.COLUMN_NAME_AUDIOPATH + " varchar(200), "
			+ FilesDao.COLUMN_NAME_CREATEDTIME + " varchar(64),"
			+ FilesDao.COLUMN_NAME_LENGHT + " varchar(100)"
			+ ");";

	private DbOpenHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}

	public static DbOpenHelper getInstance(Context context) {
		if (instance == null) {
			// The application context keeps the helper from holding on to whichever activity first
			// asked for it.
			instance = new DbOpenHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created. With DATABASE_VERSION at 1, onUpgrade
		// is not called on an existing install.
		db.execSQL(CREATE_SXINFO);
		db.execSQL(CREATE_FILES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void closeDB() {
		if (instance != null) {
			try {
				SQLiteDatabase db = instance.getWritableDatabase();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			instance = null;
		}
	}

}
