package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

/**
 * Device stand-in (stubs/device, test path only): the phone's MediaStore content provider, authority
 * "media", which Robolectric lacks. Tables video, audio and images in an in-memory SQLite database,
 * under content://media/external/{video,audio,images}/media[/id]. Queries, selections and sort
 * orders go to SQLite as given. An insert fills title, name, size and the file's real length and
 * size, as the phone's scanner does, and makes the file known to the media shadows (DeviceMedia).
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String table : new String[]{"video", "audio", "images"})
            mDb.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, "
                    + "title TEXT, _display_name TEXT, _size INTEGER, duration INTEGER, width INTEGER, "
                    + "height INTEGER, datetaken INTEGER, date_added INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 4)
            return selection;
        return DatabaseUtils.concatenateWhere("_id=" + ContentUris.parseId(uri), selection);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(values.getAsString("_data"));
        DeviceMedia.Facts facts = DeviceMedia.add(file);
        ContentValues row = new ContentValues(values);
        String name = file.getName();
        if (!row.containsKey("title"))
            row.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        row.put("_display_name", name);
        row.put("_size", file.length());
        row.put("duration", facts.duration);
        row.put("width", facts.width);
        row.put("height", facts.height);
        long id = mDb.insertWithOnConflict(table(uri), null, row, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
