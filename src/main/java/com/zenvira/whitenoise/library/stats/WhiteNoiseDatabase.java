/*
 * Process-wide SQLite store of play records in one "stats" table. sharedInstance gives the single
 * object, and open must run before any other instance method, because they all reach the database
 * through the helper it creates. Writers add rows with putStat or putStats. Readers total minutes,
 * collect the minutes still to upload per scene and fetch the newest record matching a condition.
 * clearUploadMinutes then takes uploaded minutes off. All instance methods are synchronized on the
 * one instance, so a call never runs at the same time as another call.
 */
package com.zenvira.whitenoise.library.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvira.library.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The listening statistics store: one row per recorded play in the "stats" table.
 */
public class WhiteNoiseDatabase {
    private static final String TAG = "WhiteNoiseDatabase";
    private static final String TABLE = "stats";
    /**
     * A fixed-width, 24-hour format, so these strings sort as text in the same order as the times
     * they hold.
     */
    private static final String SQL_DATE = "yyyy-MM-dd HH:mm:ss";

    private static WhiteNoiseDatabase sInstance;

    /**
     * Null until open; isOpen reports exactly whether open has been called.
     */
    private SQLiteOpenHelper mHelper;

    public static synchronized WhiteNoiseDatabase sharedInstance() {
        if (sInstance == null) {
            sInstance = new WhiteNoiseDatabase();
        }
        return sInstance;
    }

    public synchronized boolean isOpen() {
        return mHelper != null;
    }

    /**
     * Only creates the helper; the database file is created or opened on the first db() call.
     * Calling open again replaces the helper.
     */
    public synchronized void open(Context context) {
        mHelper = new SQLiteOpenHelper(context.getApplicationContext(), "whitenoise.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs once, when the database file is first created; "id" is the scene id and may
                // repeat across rows, while _id grows with each insert.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT NOT NULL, name TEXT, "
                        + "date TEXT, updated TEXT, type INTEGER, color INTEGER, flags INTEGER, rating INTEGER DEFAULT 0, "
                        + "plays INTEGER, total INTEGER, upload INTEGER, minutes INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * getWritableDatabase opens the database on first use and returns the open one afterwards.
     */
    private SQLiteDatabase db() {
        return mHelper.getWritableDatabase();
    }

    public static String getSqlDateFromDate(Date date) {
        // A new formatter on every call, since SimpleDateFormat keeps state and is not
        // thread-safe; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat(SQL_DATE, Locale.US).format(date);
    }

    public static String getNowSqlDateString() {
        return getSqlDateFromDate(new Date());
    }

    /**
     * A null string or one that doesn't match the format returns null instead of throwing.
     */
    public static Date getDateFromSqlDate(String date) {
        try {
            return new SimpleDateFormat(SQL_DATE, Locale.US).parse(date);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    public synchronized boolean putStat(WhiteNoiseStats.StatsItem stat) {
        ContentValues values = new ContentValues();
        values.put("id", stat.id);
        values.put("name", stat.name);
        values.put("date", stat.date);
        values.put("updated", stat.updated);
        values.put("type", stat.type);
        values.put("color", stat.color);
        values.put("flags", stat.flags);
        values.put("rating", stat.rating);
        values.put("plays", stat.plays);
        values.put("total", stat.total);
        values.put("upload", stat.upload);
        values.put("minutes", stat.minutes);
        // SQLiteDatabase.insert returns -1 instead of throwing on failure, for example when
        // stat.id is null and breaks the NOT NULL rule.
        return db().insert(TABLE, null, values) != -1;
    }

    /**
     * Commits every row in one transaction; putStat's result is ignored, so a row that fails to
     * insert is skipped and the rest still commit.
     */
    public synchronized void putStats(ArrayList<WhiteNoiseStats.StatsItem> stats) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (WhiteNoiseStats.StatsItem stat : stats) {
                putStat(stat);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Total minutes of one scene, or of all scenes for "". */
    public synchronized long getTotalMinutes(String id) {
        // Null and "" both mean all scenes, so no WHERE clause and no arguments are used.
        boolean all = id == null || id.length() == 0;
        try (Cursor c = db().rawQuery("SELECT SUM(total) FROM " + TABLE + (all ? "" : " WHERE id = ?"), all ? null : new String[]{id})) {
            // An aggregate without GROUP BY always returns one row, so moveToFirst succeeds even
            // when the table is empty.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /** Minutes still to upload, by scene id. */
    public synchronized Map<String, Long> getUploadStats() {
        Map<String, Long> map = new HashMap<>();
        // Rows with nothing left to upload are filtered out, so a scene with no pending minutes
        // has no key in the map.
        try (Cursor c = db().rawQuery("SELECT id, SUM(upload) FROM " + TABLE + " WHERE upload > 0 GROUP BY id", null)) {
            while (c.moveToNext()) {
                map.put(c.getString(0), c.getLong(1));
            }
        }
        return map;
    }

    /** Takes the uploaded minutes off, oldest rows first; returns the number of rows changed. */
    public synchronized int clearUploadMinutes(Map<String, Long> uploaded) {
        int rows = 0;
        SQLiteDatabase db = db();
        for (Map.Entry<String, Long> entry : uploaded.entrySet()) {
            long left = entry.getValue();
            // AUTOINCREMENT _id values only grow, so ordering by _id visits the oldest rows first.
            try (Cursor c = db.rawQuery("SELECT _id, upload FROM " + TABLE + " WHERE id = ? AND upload > 0 ORDER BY _id", new String[]{entry.getKey()})) {
                while (left > 0 && c.moveToNext()) {
                    long take = Math.min(left, c.getLong(1));
                    ContentValues values = new ContentValues();
                    values.put("upload", c.getLong(1) - take);
                    rows += db.update(TABLE, values, "_id = ?", new String[]{String.valueOf(c.getLong(0))});
                    left -= take;
                }
            }
        }
        return rows;
    }

    /** The most recently updated record matching the condition, or null. */
    public synchronized WhiteNoiseStats.StatsItem getNewestEvent(String where) {
        // where is a raw SQL condition with no bound arguments, and null matches every row; rows
        // with equal "updated" strings are ordered by the later insert first, and only one row is
        // read.
        try (Cursor c = db().query(TABLE, null, where, null, null, null, "updated DESC, _id DESC", "1")) {
            if (!c.moveToFirst()) {
                return null;
            }
            WhiteNoiseStats.StatsItem stat = new WhiteNoiseStats.StatsItem();
            stat.id = c.getString(c.getColumnIndexOrThrow("id"));
            stat.name = c.getString(c.getColumnIndexOrThrow("name"));
            stat.date = c.getString(c.getColumnIndexOrThrow("date"));
            stat.updated = c.getString(c.getColumnIndexOrThrow("updated"));
            stat.type = c.getInt(c.getColumnIndexOrThrow("type"));
            stat.color = c.getInt(c.getColumnIndexOrThrow("color"));
            stat.flags = c.getInt(c.getColumnIndexOrThrow("flags"));
            stat.rating = c.getInt(c.getColumnIndexOrThrow("rating"));
            stat.plays = c.getLong(c.getColumnIndexOrThrow("plays"));
            stat.total = c.getLong(c.getColumnIndexOrThrow("total"));
            stat.upload = c.getLong(c.getColumnIndexOrThrow("upload"));
            stat.minutes = c.getLong(c.getColumnIndexOrThrow("minutes"));
            return stat;
        } catch (Exception e) {
            Log.e(TAG, "Failed to read newest stat: " + e.getMessage());
            return null;
        }
    }
}
