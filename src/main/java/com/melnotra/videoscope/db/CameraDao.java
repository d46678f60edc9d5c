/*
 * Reads and writes camera entries in the sxinfo table through the shared DbOpenHelper. save and
 * update build their column values with getContentValues, which leaves out the id column, so
 * SQLite assigns ids and save reads the new one back. update and delete address a row by that id,
 * and getCameraInfoList turns every row back into a CameraInfo. Each method first gets a database
 * from the helper and skips its work if the database is not open; in that case save returns -1 and
 * the list comes back empty.
 */
package com.melnotra.videoscope.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melnotra.videoscope.model.CameraInfo;

import java.util.ArrayList;
import java.util.List;

public class CameraDao {
    /**
     * Comes from DbOpenHelper.getInstance, so this DAO and FilesDao share one helper and one
     * database file.
     */
    private DbOpenHelper dbHelper;

    //Camera 数据库
    public static final String TABLE_NAME = "sxinfo";
    /**
     * Integer primary key with autoincrement, declared in DbOpenHelper; files rows point at a
     * camera by storing this value as their deviceid.
     */
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_URL = "url";
    public static final String COLUMN_NAME_WIFISSID = "wifissid";
    public static final String COLUMN_NAME_WIFIPWD = "wifipwd";

    public CameraDao(Context context) {
        dbHelper = DbOpenHelper.getInstance(context);
    }

    /**保存camera信息
     * @param cameraInfo
     */
    public Integer save(CameraInfo cameraInfo) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Stays -1 when the database is not open or the query yields no row.
        int id = -1;
        if (db.isOpen()) {
            ContentValues cv = getContentValues(cameraInfo);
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

    public void update(int id,CameraInfo cameraInfo){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(db.isOpen()){
            ContentValues cv = getContentValues(cameraInfo);
            // Every mapped column is overwritten, and a null field in the CameraInfo writes null.
            // An id with no matching row changes nothing.
            db.update(TABLE_NAME, cv, COLUMN_NAME_ID+" = ?", new String[]{String.valueOf(id)});
        }
    }

    private ContentValues getContentValues(CameraInfo cameraInfo){
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_NAME_NAME, cameraInfo.getName());
        cv.put(COLUMN_NAME_URL, cameraInfo.getUrl());
        cv.put(COLUMN_NAME_WIFISSID, cameraInfo.getWifissid());
        cv.put(COLUMN_NAME_WIFIPWD, cameraInfo.getWifipwd());
        return cv;
    }

    public void delete(int id){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(db.isOpen()){
            db.delete(TABLE_NAME, COLUMN_NAME_ID+" = ?", new String[]{String.valueOf(id)});
        }
    }

    public List<CameraInfo> getCameraInfoList() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<CameraInfo> cameraInfoList = new ArrayList<CameraInfo>();
        if (db.isOpen()) {
            String sql = "select * from " + TABLE_NAME;
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                CameraInfo cameraInfo = new CameraInfo();
                // Columns are looked up by name, so the column order of select * does not matter.
                int id = cursor.getInt(cursor.getColumnIndex(CameraDao.COLUMN_NAME_ID));
                String name = cursor.getString(cursor.getColumnIndex(CameraDao.COLUMN_NAME_NAME));
                String url = cursor.getString(cursor.getColumnIndex(CameraDao.COLUMN_NAME_URL));
                String wifissid = cursor.getString(cursor.getColumnIndex(CameraDao.COLUMN_NAME_WIFISSID));
                String wifipwd = cursor.getString(cursor.getColumnIndex(CameraDao.COLUMN_NAME_WIFIPWD));
                
                cameraInfo.setId(id);
                cameraInfo.setName(name);
                cameraInfo.setUrl(url);
                cameraInfo.setWifissid(wifissid);
                cameraInfo.setWifipwd(wifipwd);
                
                cameraInfoList.add(cameraInfo);
            }
            if (cursor != null)
                cursor.close();
        }
        return cameraInfoList;
    }

}
