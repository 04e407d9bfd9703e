// Device stand-in (stubs/device, test path only): the phone's MediaStore content provider, which
// Robolectric lacks.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Authority "media". One in-memory SQLite table of files whose media_type is the
 * kind in the URI, content://media/external/{video,audio,images}/media[/id]; the kind "file"
 * (MediaStore.Files) reaches them all. Queries, selections and sort orders go to SQLite as given.
 * An insert fills title, display name, byte size, length and width/height from the file, as the
 * phone's scanner does, and makes the file known to the media shadows (DeviceMedia).
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, media_type TEXT, "
                + "title TEXT, _display_name TEXT, _size INTEGER, duration INTEGER, width INTEGER, height INTEGER, "
                + "datetaken INTEGER, date_added INTEGER)");
        return true;
    }

    private static String kind(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    private static boolean hasId(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }

    // The URI's kind and id come first, as parameters; args() gives their values in that order.
    private static String where(Uri uri, String selection) {
        if (hasId(uri))
            selection = DatabaseUtils.concatenateWhere("_id=?", selection);
        if (!kind(uri).equals("file"))
            selection = DatabaseUtils.concatenateWhere("media_type=?", selection);
        return selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        ArrayList<String> args = new ArrayList<String>();
        if (!kind(uri).equals("file"))
            args.add(kind(uri));
        if (hasId(uri))
            args.add(uri.getLastPathSegment());
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[args.size()]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query("files", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(values.getAsString("_data"));
        DeviceMedia.Facts facts = DeviceMedia.add(file);
        ContentValues row = new ContentValues(values);
        String name = file.getName();
        if (!row.containsKey("title"))
            row.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        row.put("media_type", kind(uri));
        row.put("_display_name", name);
        row.put("_size", file.length());
        row.put("duration", facts.duration);
        row.put("width", facts.width);
        row.put("height", facts.height);
        long id = mDb.insertWithOnConflict("files", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("files", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("files", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
