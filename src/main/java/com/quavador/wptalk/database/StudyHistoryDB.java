/*
 * Keeps a SQLite table of how many practice runs each book and unit pair has completed. onCreate
 * makes the table without a key. updatePracticeCount reads the current count, then updates or
 * inserts, so each pair holds a running total.
 */
package com.quavador.wptalk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 学习记录：每个单元练习完成的次数
 */
public class StudyHistoryDB extends SQLiteOpenHelper {

    public static String studyHistoryTableName = "studyhistory";
    private String tag = "StudyHistoryDB";

    public StudyHistoryDB(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        // The file name is fixed to studyhistory.db and no cursor factory is used; only version
        // reaches the helper.
        super(context, "studyhistory.db", null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(tag, "onCreate");
        String sql = "CREATE TABLE IF NOT EXISTS " + studyHistoryTableName
                + "(bookId TEXT, unitId TEXT, count INTEGER)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // 练习完成次数加1，没有记录则新增
    public void updatePracticeCount(String bookId, String unitId) {
        Log.d(tag, "updatePracticeCount, bookId=" + bookId + ", unitId=" + unitId);
        SQLiteDatabase db = this.getWritableDatabase();
        String[] args = new String[] { bookId, unitId };
        Cursor cursor = db.rawQuery("SELECT count FROM " + studyHistoryTableName
                + " WHERE bookId=? AND unitId=?", args);
        // No row gives 0, so the first call inserts count 1; an existing count of 3 is updated to
        // 4.
        boolean exists = cursor.moveToFirst();
        int count = exists ? cursor.getInt(0) : 0;
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("count", count + 1);
        if (exists) {
            db.update(studyHistoryTableName, values, "bookId=? AND unitId=?", args);
        } else {
            values.put("bookId", bookId);
            values.put("unitId", unitId);
            db.insert(studyHistoryTableName, null, values);
        }
        Log.d(tag, "count=" + (count + 1));
        // The database is closed after every update.
        db.close();
    }

}
