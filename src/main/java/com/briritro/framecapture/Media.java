/*
 * Holds one file's metadata, either parsed through LibFC by the public constructor, which can also
 * store it, or copied from a database row by the package-private constructor that DatabaseManager
 * uses. Static sets give the recognised extensions and the folders to skip, and EXTENSIONS_REGEX
 * joins the extensions into one file name pattern. The picture and its parsed flag live only in
 * memory and are not part of the database row.
 */
package com.briritro.framecapture;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;

/**
 * One video or audio file. The location is "file://" plus the plain path, not percent-encoded; it
 * is the key of the database row.
 */
public class Media {
    public final static String TAG = "FC/Media";

    public final static int TYPE_VIDEO = 0;
    public final static int TYPE_AUDIO = 1;

    /**
     * Entries are lowercase and keep the leading dot, so a caller comparing a file's extension
     * must match both.
     */
    public final static HashSet<String> VIDEO_EXTENSIONS = new HashSet<String>(Arrays.asList(
            ".3g2", ".3gp", ".asf", ".avi", ".flv", ".m4v", ".mkv", ".mov", ".mp4", ".mpeg", ".mpg",
            ".ogv", ".ts", ".vob", ".webm", ".wmv"));
    public final static HashSet<String> AUDIO_EXTENSIONS = new HashSet<String>(Arrays.asList(
            ".aac", ".amr", ".flac", ".m4a", ".mid", ".mka", ".mp3", ".oga", ".ogg", ".opus", ".wav",
            ".wma"));
    // Matches a whole file name with any of the extensions above, e.g. "clip.mp4".
    public final static String EXTENSIONS_REGEX = ".+\\.(" + (TextUtils.join("|", VIDEO_EXTENSIONS)
            + "|" + TextUtils.join("|", AUDIO_EXTENSIONS)).replace(".", "") + ")";
    /**
     * Read once when the class loads and then lowercased, so every blacklist entry is lowercase
     * and must be compared with a lowercased path; for example, a path ending in /Ringtones
     * matches only after lowercasing.
     */
    private final static String STORAGE = Environment.getExternalStorageDirectory().getPath().toLowerCase();
    public final static HashSet<String> FOLDER_BLACKLIST = new HashSet<String>(Arrays.asList(
            STORAGE + "/alarms", STORAGE + "/notifications", STORAGE + "/ringtones",
            STORAGE + "/media/audio/alarms", STORAGE + "/media/audio/notifications",
            STORAGE + "/media/audio/ringtones", STORAGE + "/android/data"));

    private final String mLocation;
    private String mTitle;
    private String mArtist;
    private String mGenre;
    private String mAlbum;
    private String mDate;
    private String mArtworkURL;
    private long mLength;
    private long mTime;
    private int mType;
    private int mWidth;
    private int mHeight;
    private Bitmap mPicture;
    private boolean mIsPictureParsed;

    /**
     * Reads the file's metadata through LibFC; addToDb stores the new media in the database.
     */
    public Media(String location, boolean addToDb) {
        mLocation = location;
        try {
            // Only the first track's info is used.
            TrackInfo track = LibFC.getInstance().readTracksInfo(location)[0];
            // TrackInfo counts video as 1 and audio as 0; Media uses the opposite values.
            mType = track.Type == TrackInfo.TYPE_VIDEO ? TYPE_VIDEO : TYPE_AUDIO;
            mTitle = track.Title;
            mArtist = track.Artist;
            mGenre = track.Genre;
            mAlbum = track.Album;
            mDate = track.Date;
            mArtworkURL = track.ArtworkURL;
            mLength = track.Length;
            mWidth = track.Width;
            mHeight = track.Height;
        } catch (LibFCException e) {
            // The fields keep their defaults (type 0, which is TYPE_VIDEO, length 0 and title
            // null), and the next step replaces the null title.
            Log.e(TAG, "LibFC not available", e);
        }
        // LibFC stops before the title when a tag it parses is missing.
        if (mTitle == null || mTitle.length() == 0) {
            String name = getFileName();
            // The extension is cut at the last dot, so clip.final.mp4 gives clip.final; a name
            // whose only dot is its first character, such as .hidden, is kept whole.
            mTitle = name.lastIndexOf(".") > 0 ? name.substring(0, name.lastIndexOf(".")) : name;
        }
        // Runs after every field is set, since addMedia reads them through the getters; time is
        // still 0 here.
        if (addToDb)
            DatabaseManager.getInstance(FCApplication.getAppContext()).addMedia(this);
    }

    /**
     * Makes no LibFC call and no database write; the picture stays unset.
     */
    Media(String location, long time, long length, int type, String title, String artist,
          String genre, String album, int width, int height, String artworkURL, String date) {
        mLocation = location;
        mTime = time;
        mLength = length;
        mType = type;
        mTitle = title;
        mArtist = artist;
        mGenre = genre;
        mAlbum = album;
        mWidth = width;
        mHeight = height;
        mArtworkURL = artworkURL;
        mDate = date;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getFileName() {
        return Util.getFileNameFromPath(mLocation);
    }

    /**
     * The plain file system path, without "file://".
     */
    public String getAbsolutePath() {
        return mLocation.substring(7);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getGenre() {
        return mGenre;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getDate() {
        return mDate;
    }

    public String getArtworkURL() {
        return mArtworkURL;
    }

    public void setArtWorkUrl(String artworkURL) {
        mArtworkURL = artworkURL;
    }

    public long getLength() {
        return mLength;
    }

    public long getTime() {
        return mTime;
    }

    /**
     * Changes only this object; the database row keeps its time.
     */
    public void setTime(long time) {
        mTime = time;
    }

    public int getType() {
        return mType;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public Bitmap getPicture() {
        return mPicture;
    }

    /**
     * Leaves the parsed flag as it is.
     */
    public void setNullPicture() {
        mPicture = null;
    }

    public boolean isPictureParsed() {
        return mIsPictureParsed;
    }

    public void setPictureParsed(boolean isParsed) {
        mIsPictureParsed = isParsed;
    }
}
