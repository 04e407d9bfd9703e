/*
 * Keeps one shared list of media items and rebuilds it on a background thread. loadMediaItems
 * starts GetMediaItemsRunnable, which first loads the stored items from DatabaseManager. It then
 * queries the MediaStore video table and then the audio table, reusing the stored Media for each
 * path already in the database and creating a new one otherwise. Once both queries are done it
 * sends MEDIA_ITEMS_UPDATED to every registered Handler. When external storage is mounted, it then
 * prunes database entries and media folders that the scan no longer finds. The getters filter or
 * search the list under the read lock, so UI code can read it while a scan adds items one at a
 * time.
 */
package com.briritro.framecapture;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.ArrayMap;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Process-wide list of media items, rebuilt by a background scan and merged with entries already
 * stored in the database. Writes to mItemList take mItemListLock's write lock; the getters below
 * take its read lock, except getMediaItems(), which returns the list itself.
 */
public class MediaLibrary {

    /**
     * Message code sent through sendEmptyMessage to each registered Handler once a scan has filled
     * the list.
     */
    public static final int MEDIA_ITEMS_UPDATED = 100;
    public static final String TAG = "FC/MediaLibrary";

    /**
     * Values for the mode argument of getAudioItems(String, String, int); MODE_SONG matches no
     * item there.
     */
    public static final int MODE_ARTIST = 0;
    public static final int MODE_ALBUM = 1;
    public static final int MODE_SONG = 2;
    public static final int MODE_GENRE = 3;

    /**
     * Also set by the constructor itself, so getInstance() returns this same object on later
     * calls.
     */
    private static MediaLibrary mInstance;

    private final ArrayList<Media> mItemList;
    /**
     * Scan thread; loadMediaItems() replaces it only when it is null or TERMINATED, so a call made
     * while a scan is still running does nothing.
     */
    protected Thread mLoadingThread;

    private final DatabaseManager mDBManager;

    /**
     * Handlers told of each finished scan; guarded by this object's monitor, which
     * addUpdateHandler, removeUpdateHandler and notifyMediaUpdated all take.
     */
    private final ArrayList<Handler> mUpdateHandler;

    /**
     * Writers hold the write lock for a single clear or add at a time, so readers may see a list
     * that a running scan has only partly filled.
     */
    private final ReadWriteLock mItemListLock;


    /**
     * The context is used only to fetch the DatabaseManager.
     */
    private MediaLibrary(Context context) {
        mInstance = this;

        mItemList = new ArrayList<>();
        mUpdateHandler = new ArrayList<>();
        mItemListLock = new ReentrantReadWriteLock();


        mDBManager = DatabaseManager.getInstance(context);
    }

    public void loadMediaItems(Context context) {
        // The runnable gets the application context rather than the caller's, and clears its
        // reference when the scan finishes.
        if (mLoadingThread == null
                || mLoadingThread.getState() == Thread.State.TERMINATED) {
            mLoadingThread = new Thread(
                    new GetMediaItemsRunnable(context.getApplicationContext())
            );
            mLoadingThread.start();
        }
    }

    /**
     * The context matters only on the first call, which builds the instance; later calls ignore
     * it.
     */
    public static MediaLibrary getInstance(Context context) {
        if (mInstance == null)
            mInstance = new MediaLibrary(context);
        return mInstance;
    }

    public synchronized void addUpdateHandler(Handler handler) {
        mUpdateHandler.add(handler);
    }
    public synchronized void removeUpdateHandler(Handler handler) {
        mUpdateHandler.remove(handler);
    }

    /**
     * True only while the scan thread has been started and has not yet finished; with no thread,
     * or one created but not started, the result is false.
     */
    public boolean isInprogress() {
        if (mLoadingThread != null && mLoadingThread.isAlive() && mLoadingThread.getState() != Thread.State.TERMINATED
                && mLoadingThread.getState() != Thread.State.NEW)
            return true;
        else
            return false;
    }

    /**
     * One scan: empties the list, fills it from MediaStore video rows and then audio rows,
     * notifies the handlers, then prunes the database.
     */
    private class GetMediaItemsRunnable implements Runnable {
        private final Stack<File> directories = new Stack<File>();
        private final HashSet<String> directoriesScanned = new HashSet<String>();

        private Context mContext;

        public GetMediaItemsRunnable(Context context) {
            mContext = context;
        }

        @Override
        public void run() {

            // Show progress bar
            MainActivity.showProgressBar(mContext);

            // Stored items keyed by location; each key is compared with Util.pathToUri of a row's
            // file path.
            ArrayMap<String, Media> storedMedias = mDBManager
                    .getMedias(mContext);
            // Every location seen by either query; subtracted from storedMedias later to find the
            // entries that are no longer present.
            final HashSet<String> mediasTreated = new HashSet<String>();
            // The list is emptied before the queries run, so the getters return nothing or a
            // partial list until the scan ends.
            mItemListLock.writeLock().lock();
            mItemList.clear();
            mItemListLock.writeLock().unlock();

            // Restrict the MediaStore queries to the configured media folders, if any
            Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] videoProjection = {"_id", "title", "_data"};
            // Folders configured in the database; an empty list means no folder filter is applied.
            List<File> dirs = mDBManager.getMediaDirs();
            String[] selectionArgs;
            String selection;
            // Builds one LIKE clause per configured folder, joined by OR. For example, folders
            // /sdcard/Movies and /sdcard/Music give "_data like? OR _data like?" with args
            // "%/sdcard/Movies%" and "%/sdcard/Music%", so any path containing either string
            // matches.
            if (dirs.size() != 0) {
                selectionArgs = new String[dirs.size()];
                Iterator<File> iterator = dirs.iterator();
                selection = "";
                int i = 0;
                while (iterator.hasNext()) {
                    selectionArgs[i] = "%" + iterator.next().getAbsolutePath() + "%";
                    if (i != 0) {
                        selection = selection + " OR ";
                    }
                    selection = selection + "_data like?";
                    i++;
                }
            } else {
                // With no folders configured, a null selection lets the query return every row of
                // the table.
                selection = null;
                selectionArgs = null;
            }

            // Rows come back sorted by title; a null cursor or an empty result skips the loop.
            Cursor videoCursor = FCApplication.getAppContext().getContentResolver()
                    .query(videoUri, videoProjection, selection, selectionArgs, "title ASC");
            if (videoCursor != null && videoCursor.moveToFirst()) {
                int i = 0;
                do {
                    // These calls only check that the columns exist; getColumnIndexOrThrow throws
                    // IllegalArgumentException otherwise.
                    videoCursor.getColumnIndexOrThrow("title");
                    videoCursor.getColumnIndexOrThrow("_id");
                    int dataColumn = videoCursor.getColumnIndexOrThrow("_data");
                    // _data holds the file path; the file name feeds the progress text and the
                    // path becomes the lookup key.
                    File file = new File(videoCursor.getString(dataColumn));
                    String filepath = Util.pathToUri(file.getPath());
                    // Reports the file name with its zero-based row index and the row count, e.g.
                    // 0 and 12 for the first of twelve rows.
                    MainActivity.sendTextInfo(mContext, file.getName(), i, videoCursor.getCount());
                    i++;
                    // A stored item is reused as is; otherwise a new Media is built from the URI,
                    // with true as its second argument.
                    if (storedMedias.containsKey(filepath)) {
                        mItemListLock.writeLock().lock();
                        mItemList.add(storedMedias.get(filepath));
                        mItemListLock.writeLock().unlock();
                    } else {
                        Media mediaItem = new Media(filepath, true);
                        mItemListLock.writeLock().lock();
                        mItemList.add(mediaItem);
                        mItemListLock.writeLock().unlock();
                    }
                    // Recorded for new items too, so the pruning below never removes a path that
                    // this scan found.
                    mediasTreated.add(filepath);
                } while (videoCursor.moveToNext());
            }
            if (videoCursor != null) {
                videoCursor.close();
            }

            // Uses the same selection and arguments as the video query, so the folder filter
            // applies to audio too.
            Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] audioProjection = {"_id", "title", "_data"};
            Cursor audioCursor = FCApplication.getAppContext().getContentResolver()
                    .query(audioUri, audioProjection, selection, selectionArgs, "title ASC");
            if (audioCursor != null && audioCursor.moveToFirst()) {
                int i = 0;
                do {
                    audioCursor.getColumnIndexOrThrow("title");
                    audioCursor.getColumnIndexOrThrow("_id");
                    int dataColumn = audioCursor.getColumnIndexOrThrow("_data");
                    File file = new File(audioCursor.getString(dataColumn));
                    String filepath = Util.pathToUri(file.getPath());
                    MainActivity.sendTextInfo(mContext, file.getName(), i, audioCursor.getCount());
                    i++;
                    if (storedMedias.containsKey(filepath)) {
                        mItemListLock.writeLock().lock();
                        mItemList.add(storedMedias.get(filepath));
                        mItemListLock.writeLock().unlock();
                    } else {
                        Media mediaItem = new Media(filepath, true);
                        mItemListLock.writeLock().lock();
                        mItemList.add(mediaItem);
                        mItemListLock.writeLock().unlock();
                    }
                    mediasTreated.add(filepath);
                } while (audioCursor.moveToNext());
            }
            if (audioCursor != null) {
                audioCursor.close();
            }

            // Handlers are notified once both queries are done, before any database pruning.
            notifyMediaUpdated();

            // remove no more existing medias from the DB
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                // After this loop, storedMedias holds only the stored items that neither query
                // returned. Each one is passed with the list to Util.resetPictureParentGroup, and
                // then all their keys are removed from the database.
                for (String key : mediasTreated) {
                    storedMedias.remove(key);
                }
                for (String key : storedMedias.keySet()) {
                    Util.resetPictureParentGroup(FCApplication.getAppContext(), mItemList,
                            storedMedias.get(key));
                }
                mDBManager.removeMedias(storedMedias.keySet());
                // remove unexisting directories
                List<File> dirsList = mDBManager.getMediaDirs();

                // Configured folders that are no longer directories are removed from the database.
                for (File file : dirsList) {
                    if (!file.isDirectory()) {
                        mDBManager.removeDir(file.getAbsolutePath());
                    }
                }
            }
            // Runs after pruning, so the progress bar stays up for the whole scan.
            MainActivity.clearTextInfo(mContext);
            // Hide progress bar
            MainActivity.hideProgressBar(mContext);
            // Drops the context reference once the scan has ended.
            mContext = null;
        }
    }

    /**
     * Scan that walks folders on disk instead of querying MediaStore; its finally block notifies
     * handlers and prunes even if the walk throws.
     */
    private class GetMediaItemsRunnableOLD implements Runnable {
        private final Stack<File> directories = new Stack<File>();
        private final HashSet<String> directoriesScanned = new HashSet<String>();

        private Context mContext;

        public GetMediaItemsRunnableOLD(Context context) {
            mContext = context;
        }

        @Override
        public void run() {

            // Show progress bar
            MainActivity.showProgressBar(mContext);

            List<File> dirs = mDBManager.getMediaDirs();
            // With no configured folders, the Util.getMediaDirectories() entries that exist are
            // used, added into the list that getMediaDirs() returned.
            if(dirs.size() == 0){
                for (String dir : Util.getMediaDirectories()) {
                    File dirFile = new File(dir);
                    if(dirFile.exists()){
                        dirs.add(dirFile);
                    }
                }

            }
            directories.addAll(dirs);

            ArrayMap<String, Media> storedMedias = mDBManager
                    .getMedias(mContext);
            final HashSet<String> mediasTreated = new HashSet<String>();
            mItemListLock.writeLock().lock();
            mItemList.clear();
            mItemListLock.writeLock().unlock();

            MediaItemFilter mediaItemFilter = new MediaItemFilter();
            LinkedList<File> mediaFiles = new LinkedList<File>();
            try {
                // Performs a depth-first search of all media (including non-indexed ones).
                LinkedList<String> nomedias = new LinkedList<String>();

                // The stack gives depth-first order: the last folder pushed is the next one
                // scanned.
                while (!directories.isEmpty()) {
                    File node = directories.pop();
                    // Skip virtual file systems

                    String path = node.getAbsolutePath();
                    // Checked on the absolute path, before canonicalization.
                    if (path.startsWith("/proc/") || path.startsWith("/sys/")
                            || path.startsWith("/dev/")) {
                        continue;
                    }
                    // The canonical path resolves symbolic links, so a folder reached twice
                    // through links is scanned once; if it cannot be resolved, the absolute path
                    // is kept.
                    try {
                        path = node.getCanonicalPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (directoriesScanned.contains(path))
                        continue;
                    directoriesScanned.add(path);

                    // Check if a .nomedia file is present. If so, we must not scan this folder.
                    File nomediafile = new File(path + "/.nomedia");
                    if (nomediafile.exists()) {
                        nomedias.add("file://" + path);
                    } else {
                        try {
                            String names[] = node.list();
                            // if names is null, we might have a permission problem or an IO error
                            if (names != null) {
                                for (String filename : names) {
                                    File f = new File(path, filename);
                                    // Rejected files and folders are neither collected nor
                                    // descended into.
                                    if (!mediaItemFilter.accept(f)) {
                                        continue;
                                    }
                                    if (f.isFile()) {
                                        mediaFiles.add(f);
                                    } else if (f.isDirectory()) {
                                        directories.push(f);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Errors while listing a folder are ignored
                        }
                    }
                }

                // Remove medias that could lie under a nomedia folder
                HashSet<String> toRemove = new HashSet<String>();
                // Any stored item whose key starts with a .nomedia prefix is removed from the list
                // and queued for database removal; break stops at the first matching prefix, so
                // each item is handled once.
                for (Map.Entry<String, Media> item : storedMedias
                        .entrySet()) {
                    String key = item.getKey();
                    for (String path : nomedias) {
                        if (key.startsWith(path)) {
                            toRemove.add(item.getValue().getLocation());
                            mItemListLock.writeLock().lock();
                            mItemList.remove(storedMedias.get(key));
                            mItemListLock.writeLock().unlock();
                            break;
                        }
                    }
                }
                // toRemove holds getLocation() values, which are passed to removeMedias as keys.
                mDBManager.removeMedias(toRemove);

                int i = 0;
                for (File file : mediaFiles) {
                    String filepath = Util.pathToUri(file.getPath());
                    MainActivity.sendTextInfo(mContext, file.getName(), i, mediaFiles.size());
                    i++;
                    // A stored file is added to the list at most once, guarded by mediasTreated.
                    if (storedMedias.containsKey(filepath)) {
                        if (!mediasTreated.contains(filepath)) {
                            mItemListLock.writeLock().lock();
                            mItemList.add(storedMedias.get(filepath));
                            mItemListLock.writeLock().unlock();
                            mediasTreated.add(filepath);
                        }

                    } else {
                        new Media(filepath, true);
                    }
                }
            } finally {
                notifyMediaUpdated();

                // remove no more existing medias from the DB
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    // Same pruning as in GetMediaItemsRunnable, but without the
                    // resetPictureParentGroup step.
                    for (String key : mediasTreated) {
                        storedMedias.remove(key);
                    }
                    mDBManager.removeMedias(storedMedias.keySet());
                    // remove unexisting directories
                    List<File> dirsList = mDBManager.getMediaDirs();

                    for (File file : dirsList) {
                        if (!file.isDirectory()) {
                            mDBManager.removeDir(file.getAbsolutePath());
                        }
                    }
                }
                MainActivity.clearTextInfo(mContext);
                // Hide progress bar
                MainActivity.hideProgressBar(mContext);
                mContext = null;
            }
        }
    }

    /**
     * Filter out file based on name or if it's a folder (should not be scanned)
     */
    private class MediaItemFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            // Hidden files and folders are rejected first.
            if (file.isHidden()) {
                return false;
            }
            // Folders pass unless their lowercased full path is in FOLDER_BLACKLIST; a blacklisted
            // folder then falls through to the extension test like a file.
            if (file.isDirectory() && !Media.FOLDER_BLACKLIST.contains(file.getPath()
                    .toLowerCase())) {
                return true;
            }
            // The extension test uses the lowercased suffix from the last dot, e.g. "Song.MP3"
            // gives ".mp3"; a name with no dot is rejected.
            String name = file.getName().toLowerCase();
            int idx = name.lastIndexOf(".");
            if (idx != -1) {
                name = name.substring(idx);
                if (Media.AUDIO_EXTENSIONS.contains(name))
                    return true;
                if (Media.VIDEO_EXTENSIONS.contains(name))
                    return true;
            }
            return false;
        }
    }

    /**
     * This method returns a list of only video items from media library
     *
     * @return videoItems
     */
    public ArrayList<Media> getVideoItems() {
        // Copies matching items into a new list under the read lock, in list order; null entries
        // are skipped.
        ArrayList<Media> videoItems = new ArrayList<Media>();

        mItemListLock.readLock().lock();
        for (int i = 0; i < mItemList.size(); i++) {
            Media mediaItem = mItemList.get(i);
            if (mediaItem != null && mediaItem.getType() == Media.TYPE_VIDEO)
                videoItems.add(mediaItem);
        }
        mItemListLock.readLock().unlock();
        return videoItems;
    }

    /**
     * This method returns a list of only audio items from media library
     *
     * @return audioItems
     */
    public ArrayList<Media> getAudioItems() {
        // New list, built under the read lock, holding every TYPE_AUDIO item in list order.
        ArrayList<Media> audioItems = new ArrayList<Media>();

        mItemListLock.readLock().lock();
        for (int i = 0; i < mItemList.size(); i++) {
            Media mediaItem = mItemList.get(i);
            if (mediaItem.getType() == Media.TYPE_AUDIO)
                audioItems.add(mediaItem);
        }
        mItemListLock.readLock().unlock();
        return audioItems;
    }




    /**
     * Get list of audio items from media library based on provided criteria
     *
     * @param artistOrGenre Name of artist, album or genre for which list of items are needed
     * @param album Name of album. Use NULL if all albums are needed
     * @param mode 0: songs of an artist, 1: All songs of an album, 3: All songs of genre; any other value matches nothing
     * @return matching audio items
     */
    public ArrayList<Media> getAudioItems(String artistOrGenre, String album, int mode) {
        boolean addSong=true;
        ArrayList<Media> audioItems = new ArrayList<Media>();

        mItemListLock.readLock().lock();
        try {
            for (int i = 0; i < mItemList.size(); i++) {
                Media mediaItem = mItemList.get(i);
                // Reset for each item, then cleared by the test for the chosen mode; only audio
                // items reach the test.
                addSong=true;
                if (mediaItem.getType() == Media.TYPE_AUDIO) {
                    // artistOrGenre must be non-null for MODE_ARTIST, MODE_ALBUM and MODE_GENRE,
                    // since equals is called on it. For example, MODE_ARTIST with "A" and album
                    // null returns every song by A; with album "B" it returns only A's songs whose
                    // album is B.
                    switch (mode){
                        //Songs of artist
                    case MODE_ARTIST:
                                if (!(artistOrGenre.equals(mediaItem.getArtist()) && (album == null || album.equals(mediaItem.getAlbum())))) addSong= false;
                                break;
                                //All songs of an album
                    case MODE_ALBUM:    if (!artistOrGenre.equals(mediaItem.getAlbum())) addSong=false;
                                break;
                    case MODE_SONG:
                                addSong=false;
                                break;
                    case MODE_GENRE:
                                if (!(artistOrGenre.equals(mediaItem.getGenre()) && (album==null || album.equals(mediaItem.getAlbum())))) addSong=false;
                                break;
                    default:
                                addSong=false;
                                break;
                        }
                    if (addSong) audioItems.add(mediaItem);
                }
            }
        } finally {
            // Unlocked in finally, so an exception from a null argument still releases the read
            // lock.
            mItemListLock.readLock().unlock();
        }
        return audioItems;
    }

    /**
     * Returns mItemList itself, so callers read it without the lock and see the changes made by
     * later scans.
     */
    public ArrayList<Media> getMediaItems() {
        return mItemList;
    }

    /**
     * Linear search comparing getLocation() with equals; returns the first match, or null if there
     * is none.
     */
    public Media getMediaItem(String location) {
        mItemListLock.readLock().lock();
        try {
            // Returning inside try still runs finally, so the read lock is released on every path.
            for (int i = 0; i < mItemList.size(); i++) {
                Media mi = mItemList.get(i);
                if (mi.getLocation().equals(location))
                    return mi;
            }
        } finally {
            mItemListLock.readLock().unlock();
        }
        return null;
    }

    /**
     * The result has one entry per location, in the same order, with null wherever no item
     * matches; each lookup takes the read lock separately.
     */
    public ArrayList<Media> getMediaItems(List<String> locations) {
        ArrayList<Media> media = new ArrayList<Media>();
        for (int i=0; i<locations.size(); ++i) {
            media.add(getMediaItem(locations.get(i)));
        }
        return media;
    }

    /**
     * Synchronized with addUpdateHandler and removeUpdateHandler, so the handler list cannot
     * change during the loop; each Handler receives an empty message with code
     * MEDIA_ITEMS_UPDATED.
     */
    private synchronized void notifyMediaUpdated() {
        for (int i = 0; i < mUpdateHandler.size(); i++) {
            mUpdateHandler.get(i).sendEmptyMessage(MEDIA_ITEMS_UPDATED);
        }
    }
}
