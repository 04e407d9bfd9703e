/*
 * Opens one SQLite file through SQLiteOpenHelper and exposes it through a lazily created
 * singleton. addMedia writes media rows whole, then updateMedia changes single columns such as the
 * play time or the thumbnails. Readers rebuild Media objects from the metadata columns, while only
 * getPicture and getPictureGroup fetch the picture blobs. The rotate task and crash report tables
 * act as one-shot stores, because the synchronized getters remove what they return.
 */
package com.briritro.framecapture;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.ArrayMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The app's SQLite database: media rows keyed by location, media folders, pending rotate/audio
 * tasks and the last crash report. One instance serves the scan, thumbnailer and UI threads;
 * SQLiteDatabase serializes single statements, and the read-then-delete methods are synchronized.
 */
public class DatabaseManager {
    public final static String TAG = "FC/DatabaseManager";

    private static final String DB_NAME = "framecapture_database";
    private static final int DB_VERSION = 1;
    /**
     * The order must match readMedia's column indexes and the Media constructor's parameters; the
     * picture blobs are left out so whole-table reads stay light.
     */
    private static final String[] MEDIA_FIELDS = {"location", "time", "length", "type", "title", "artist",
            "genre", "album", "width", "height", "artworkurl", "date"};

    private static DatabaseManager sInstance;
    private final SQLiteDatabase mDb;

    /**
     * Columns updated one at a time. Each names its column: MEDIA_PICTURE_GROUP is picture_group.
     */
    public enum mediaColumn {
        MEDIA_TIME, MEDIA_PICTURE, MEDIA_PICTURE_GROUP, MEDIA_ARTWORKURL;

        /**
         * Drops the six characters of "MEDIA_" and lowercases the rest, so MEDIA_ARTWORKURL gives
         * artworkurl.
         */
        String column() {
            return name().substring(6).toLowerCase();
        }
    }

    private DatabaseManager(Context context) {
        // The application context keeps the singleton from holding an activity;
        // getWritableDatabase runs onCreate on first open and does its disk work on the calling
        // thread.
        mDb = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // time defaults to 0 for rows inserted without it; picture and picture_group start
                // NULL and are filled only by updateMedia.
                db.execSQL("CREATE TABLE media (location TEXT PRIMARY KEY NOT NULL, time INTEGER DEFAULT 0, "
                        + "length INTEGER, type INTEGER, title TEXT, artist TEXT, genre TEXT, album TEXT, "
                        + "width INTEGER, height INTEGER, artworkurl TEXT, date TEXT, picture BLOB, picture_group BLOB)");
                db.execSQL("CREATE TABLE directories (path TEXT PRIMARY KEY NOT NULL)");
                // AUTOINCREMENT ids only grow, so ordering by id gives insertion order.
                db.execSQL("CREATE TABLE rotate_tasks (id INTEGER PRIMARY KEY AUTOINCREMENT, mrl TEXT, "
                        + "outputdir TEXT, temporiginal TEXT, tempdestination TEXT)");
                db.execSQL("CREATE TABLE crash_report (report TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    /**
     * Synchronized so concurrent first calls create only one instance; the context argument of any
     * later call is ignored.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new DatabaseManager(context);
        return sInstance;
    }

    /**
     * A row already stored under the same location is replaced, picture and time included.
     */
    public void addMedia(Media media) {
        ContentValues values = new ContentValues();
        values.put("location", media.getLocation());
        values.put("time", media.getTime());
        values.put("length", media.getLength());
        values.put("type", media.getType());
        values.put("title", media.getTitle());
        values.put("artist", media.getArtist());
        values.put("genre", media.getGenre());
        values.put("album", media.getAlbum());
        values.put("width", media.getWidth());
        values.put("height", media.getHeight());
        values.put("artworkurl", media.getArtworkURL());
        values.put("date", media.getDate());
        // A replace deletes the old row first, so picture and picture_group, which are absent from
        // values, come back NULL.
        mDb.insertWithOnConflict("media", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static Media readMedia(Cursor c) {
        // Indexes follow MEDIA_FIELDS.
        return new Media(c.getString(0), c.getLong(1), c.getLong(2), c.getInt(3), c.getString(4),
                c.getString(5), c.getString(6), c.getString(7), c.getInt(8), c.getInt(9),
                c.getString(10), c.getString(11));
    }

    private Media queryMedia(String column, String value) {
        // Limited to one row with no ordering, so when titles are duplicated, the row
        // getMediaByTitle returns is not fixed; no match gives null.
        Cursor c = mDb.query("media", MEDIA_FIELDS, column + "=?", new String[]{value}, null, null, null, "1");
        try {
            return c.moveToFirst() ? readMedia(c) : null;
        } finally {
            c.close();
        }
    }

    public ArrayMap<String, Media> getMedias(Context context) {
        ArrayMap<String, Media> medias = new ArrayMap<String, Media>();
        Cursor c = mDb.query("media", MEDIA_FIELDS, null, null, null, null, null);
        // location is the primary key, so each row gets its own entry.
        while (c.moveToNext())
            medias.put(c.getString(0), readMedia(c));
        c.close();
        return medias;
    }

    public Media getMedia(Context context, String location) {
        return queryMedia("location", location);
    }

    public Media getMediaByTitle(Context context, String title) {
        return queryMedia("title", title);
    }

    public boolean mediaItemExists(String location) {
        // Reads the whole metadata row only to answer yes or no.
        return queryMedia("location", location) != null;
    }

    public HashMap<String, Long> getVideoTimes(Context context) {
        HashMap<String, Long> times = new HashMap<String, Long>();
        Cursor c = mDb.query("media", new String[]{"location", "time"}, null, null, null, null, null);
        while (c.moveToNext())
            times.put(c.getString(0), c.getLong(1));
        c.close();
        return times;
    }

    private Bitmap readPicture(String column, String location) {
        Cursor c = mDb.query("media", new String[]{column}, "location=?", new String[]{location}, null, null, null);
        try {
            byte[] blob = c.moveToFirst() ? c.getBlob(0) : null;
            // Gives null when there is no row, when the column is NULL, or when the bytes do not
            // decode.
            return blob == null ? null : BitmapFactory.decodeByteArray(blob, 0, blob.length);
        } finally {
            c.close();
        }
    }

    public Bitmap getPicture(Context context, String location) {
        return readPicture("picture", location);
    }

    public Bitmap getPictureGroup(Context context, String location) {
        return readPicture("picture_group", location);
    }

    /**
     * value is a Bitmap (stored as PNG), a String, a Long, or null. SQLiteFullException reaches
     * the caller.
     */
    public void updateMedia(String location, mediaColumn column, Object value) {
        ContentValues values = new ContentValues();
        // PNG is lossless, so the quality value 100 is ignored.
        if (value instanceof Bitmap) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ((Bitmap) value).compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put(column.column(), out.toByteArray());
        } else if (value instanceof Long) {
            values.put(column.column(), (Long) value);
        } else if (value == null) {
            values.putNull(column.column());
        } else {
            // Any other type, an Integer for example, is stored as its toString text.
            values.put(column.column(), value.toString());
        }
        // Nothing changes when no row has this location.
        mDb.update("media", values, "location=?", new String[]{location});
    }

    public void removeMedias(Collection<String> locations) {
        // One transaction: all deletes take effect together, and an exception before
        // setTransactionSuccessful rolls them all back; an empty collection changes nothing.
        mDb.beginTransaction();
        try {
            for (String location : locations)
                mDb.delete("media", "location=?", new String[]{location});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Empty means that the scan is not restricted to any folder.
     */
    public List<File> getMediaDirs() {
        List<File> dirs = new ArrayList<File>();
        Cursor c = mDb.query("directories", new String[]{"path"}, null, null, null, null, null);
        while (c.moveToNext())
            dirs.add(new File(c.getString(0)));
        c.close();
        return dirs;
    }

    public void removeDir(String path) {
        // Matches the stored path text exactly.
        mDb.delete("directories", "path=?", new String[]{path});
    }

    public void addTaskRotate(String mrl, String outputdir, String tempOriginal, String tempDestination) {
        ContentValues values = new ContentValues();
        values.put("mrl", mrl);
        values.put("outputdir", outputdir);
        values.put("temporiginal", tempOriginal);
        values.put("tempdestination", tempDestination);
        // insert reports a failure by returning -1 rather than throwing.
        mDb.insert("rotate_tasks", null, values);
    }

    /**
     * The oldest pending task as {path, option, "ROTATE" or "AUDIO", audio path}, or null. A task
     * is handed out once: it leaves the table here.
     */
    public synchronized String[] getActionRotateTask(Context context) {
        // With no column list, the columns come in table order (id, mrl, outputdir, temporiginal,
        // tempdestination); ascending id with limit 1 picks the oldest task.
        Cursor c = mDb.query("rotate_tasks", null, null, null, null, null, "id", "1");
        try {
            if (!c.moveToFirst())
                return null;
            // Deleted inside the lock, so two threads never get the same task.
            mDb.delete("rotate_tasks", "id=?", new String[]{c.getString(0)});
            // The four values are, in order, the mrl, outputdir, temporiginal and tempdestination
            // columns.
            return new String[]{c.getString(1), c.getString(2), c.getString(3), c.getString(4)};
        } finally {
            c.close();
        }
    }

    /**
     * Keeps only the latest report.
     */
    public synchronized void setCrashReport(String report) {
        // Delete and insert run under the same lock as getCrashReport, so a read never falls
        // between them.
        mDb.delete("crash_report", null, null);
        ContentValues values = new ContentValues();
        values.put("report", report);
        mDb.insert("crash_report", null, values);
    }

    /**
     * The stored report, or null. It is shown once: reading removes it.
     */
    public synchronized String getCrashReport(Context context) {
        Cursor c = mDb.query("crash_report", new String[]{"report"}, null, null, null, null, null);
        try {
            if (!c.moveToFirst())
                return null;
            // Removed before returning, so the report is given out once.
            mDb.delete("crash_report", null, null);
            return c.getString(0);
        } finally {
            c.close();
        }
    }
}
