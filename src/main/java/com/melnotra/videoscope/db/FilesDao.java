/*
 * Stores records of captured media in the files table through the same shared DbOpenHelper as
 * CameraDao. Each record is tied to a camera by its deviceid, the camera's id, which
 * CameraFragment also uses to clear a deleted camera's records. Writes go through
 * getContentValues, which maps every column except id, so SQLite assigns ids and save reports the
 * new one back. Reads filter on deviceid and return records newest first. Every method first
 * checks that the database is open and otherwise does nothing; save then returns -1 and the list
 * comes back empty.
 */
package com.melnotra.videoscope.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melnotra.videoscope.model.FileInfo;

import java.util.ArrayList;
import java.util.List;

public class FilesDao {
    /**
     * The same helper instance CameraDao uses, so both tables live in one database file.
     */
    private DbOpenHelper dbHelper;

    // FileInfo 数据库
    public static final String TABLE_NAME = "files";
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_DEVICEID = "deviceid";
    public static final String COLUMN_NAME_FILETYPE = "fileType";
    public static final String COLUMN_NAME_THUMBPATH = "thumbPath";
    public static final String COLUMN_NAME_FILEPATH = "filePath";
    public static final String COLUMN_NAME_AUDIOPATH = "audioPath";
    public static final String COLUMN_NAME_CREATEDTIME = "createdTime";
    /**
     * The column is spelled lengh to match the FileInfo accessors; DbOpenHelper creates the column
     * from this constant.
     */
    public static final String COLUMN_NAME_LENGHT = "lengh";

    public FilesDao(Context context) {
        dbHelper = DbOpenHelper.getInstance(context);
    }

    /** 保存file信息
     * @param fileInfo
     */
    public Integer save(FileInfo fileInfo) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int id = -1;
        if (db.isOpen()) {
            ContentValues cv = getContentValues(fileInfo);
            db.insert(TABLE_NAME, null, cv);
            // 读取最后插入行的id
            String sql = "select last_insert_rowid() from " + TABLE_NAME;
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
            cursor.close();
        }
        return id;
    }

    public void update(int id, FileInfo fileInfo) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            ContentValues cv = getContentValues(fileInfo);
            // Every mapped column, deviceid included, is overwritten from fileInfo. Its own id
            // field is not used; the id argument picks the row.
            db.update(TABLE_NAME, cv, COLUMN_NAME_ID + " = ?", new String[] { String.valueOf(id) });
        }
    }

    private ContentValues getContentValues(FileInfo fileInfo) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_NAME_DEVICEID, fileInfo.getDeviceid());
        cv.put(COLUMN_NAME_FILETYPE, fileInfo.getFileType());
        cv.put(COLUMN_NAME_THUMBPATH, fileInfo.getThumbPath());
        cv.put(COLUMN_NAME_FILEPATH, fileInfo.getFilePath());
        cv.put(COLUMN_NAME_AUDIOPATH, fileInfo.getAudioPath());
        cv.put(COLUMN_NAME_CREATEDTIME, fileInfo.getCreatedTime());
        cv.put(COLUMN_NAME_LENGHT, fileInfo.getLengh());
        return cv;
    }

    public void delete(List<FileInfo> files) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            // Runs one delete per record, matched on getId(). A record whose id has no row is
            // passed over without error, and an empty list deletes nothing.
            for(FileInfo fileInfo : files){
                db.delete(TABLE_NAME, COLUMN_NAME_ID + " = ?", new String[] { String.valueOf(fileInfo.getId()) });
            }
        }
    }

    public void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            // With an empty where clause, SQLiteDatabase leaves out WHERE, so every row in the
            // table is removed.
            db.delete(TABLE_NAME, "", null);
        }
    }

    public List<FileInfo> getFileInfoList(int deviceId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
        if (db.isOpen()) {
            // Example: if device 3 owns ids 5, 7 and 9, the result is 9, 7, 5. Autoincrement ids
            // only grow, so this is newest first. The device id is bound as an argument, not
            // spliced into the SQL.
            String sql = "select * from " + TABLE_NAME + " where " + COLUMN_NAME_DEVICEID + " = ? order by " + COLUMN_NAME_ID + " desc";
            Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(deviceId) });
            while (cursor.moveToNext()) {
                FileInfo fileInfo = new FileInfo();
                int id = cursor.getInt(cursor.getColumnIndex(FilesDao.COLUMN_NAME_ID));
                int deviceid = cursor.getInt(cursor.getColumnIndex(FilesDao.COLUMN_NAME_DEVICEID));
                int fileType = cursor.getInt(cursor.getColumnIndex(FilesDao.COLUMN_NAME_FILETYPE));
                String thumbPath = cursor.getString(cursor.getColumnIndex(FilesDao.COLUMN_NAME_THUMBPATH));
                String filePath = cursor.getString(cursor.getColumnIndex(FilesDao.COLUMN_NAME_FILEPATH));
                String audioPath = cursor.getString(cursor.getColumnIndex(FilesDao.COLUMN_NAME_AUDIOPATH));
                String createdTime = cursor.getString(cursor.getColumnIndex(FilesDao.COLUMN_NAME_CREATEDTIME));
                String lengh = cursor.getString(cursor.getColumnIndex(FilesDao.COLUMN_NAME_LENGHT));

                fileInfo.setId(id);
                fileInfo.setDeviceid(deviceid);
                fileInfo.setFileType(fileType);
                fileInfo.setThumbPath(thumbPath);
                fileInfo.setFilePath(filePath);
                fileInfo.setAudioPath(audioPath);
                fileInfo.setCreatedTime(createdTime);
                fileInfo.setLengh(lengh);

                fileInfoList.add(fileInfo);
            }
            if (cursor != null)
                cursor.close();
        }
        return fileInfoList;
    }

}
