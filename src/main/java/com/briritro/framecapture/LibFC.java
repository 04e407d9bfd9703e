package com.briritro.framecapture;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

/**
 * Singleton that reads track information of media files
 *
 */
public class LibFC {
    private static final String TAG = "FC/LibFC";

    private static LibFC sInstance;

    private long mLibFCInstance = 0;

    private boolean mIsInitialized = false;

    private Context mContext;

    private LibFC() {}

    /**
     * The instance is created and initialized on the first call only. Later calls return it as is,
     * even if init() returned early without initializing.
     */
    public static LibFC getInstance() throws LibFCException {
        if (sInstance == null) {
            sInstance = new LibFC();
            sInstance.init();
        }
        return sInstance;
    }

    /**
     * Returns null until getInstance() has run once.
     */
    public static LibFC getExistingInstance() {
        return sInstance;
    }

    @Override
    public void finalize() {
        if (mLibFCInstance != 0) {
            Log.d(TAG, "LibFC is was destroyed yet before finalize()");
            destroy();
        }
    }

    /**
     * When the CPU check fails, this logs and returns without setting mIsInitialized. No
     * LibFCException is thrown in that case.
     */
    private void init() throws LibFCException {
        Log.v(TAG, "Initializing LibFC");
        if (mIsInitialized) {
            return;
        }

        if (!Util.hasCompatibleCPU()) {
            Log.e(TAG, Util.getErrorMsg());
            return;
        }

        mContext = FCApplication.getAppContext();

        // Called only for its side effect; the returned preferences object is not kept.
        PreferenceManager.getDefaultSharedPreferences(mContext);

        mIsInitialized = true;
    }

    /**
     * Only clears the initialized flag; sInstance keeps pointing at this object.
     */
    public void destroy() {
        Log.v(TAG, "Destroying LibFC instance");
        mIsInitialized = false;
    }


    /**
     * This method reads the metadata of a media file
     *
     * @param fileName file:// URI of the media file that needs to be read
     * @return TrackInfo
     */
    public TrackInfo[] readTracksInfo(String fileName) {
        // Any exception below is logged and swallowed. The caller always gets a one-element array
        // holding whatever fields were filled before the failure.
        TrackInfo trackInfo = new TrackInfo();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            File mediaFile = new File(fileName.substring(7));
            retriever.setDataSource(mediaFile.getAbsolutePath());

            // Lowercased extension including the dot, e.g. "Clip.MP4" gives ".mp4". The video
            // check runs second, so an extension in both sets ends as TYPE_VIDEO.
            String name = mediaFile.getName().toLowerCase();
            int idx = name.lastIndexOf(".");
            if (idx != -1) {
                name = name.substring(idx);
                if (Media.AUDIO_EXTENSIONS.contains(name))
                    trackInfo.Type = TrackInfo.TYPE_AUDIO;
                if (Media.VIDEO_EXTENSIONS.contains(name))
                    trackInfo.Type = TrackInfo.TYPE_VIDEO;
            }

            // Missing tags come back as null.
            trackInfo.Artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.Genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            trackInfo.Album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.Date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);

            if (trackInfo.Type == TrackInfo.TYPE_VIDEO){
                // A null value makes parseInt throw, leaving Title and Length unset.
                trackInfo.Height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                trackInfo.Width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            }
            // Title is the name without its last extension, e.g. "clip.v2.mp4" gives "clip.v2". A
            // name whose only dot is at index 0 is kept whole.
            if (mediaFile.getName().lastIndexOf(".")>0)
                trackInfo.Title = mediaFile.getName().substring(0, mediaFile.getName().lastIndexOf("."));
            else
                trackInfo.Title = mediaFile.getName();
            // The duration is in milliseconds.
            trackInfo.Length = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            trackInfo.ArtworkURL = "SI";
        }
        catch(Exception e){
            Log.e("LibFC", e.toString());
        }
        finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.e("LibFC", e.toString());
            }
        }

        return new TrackInfo[]{trackInfo};
    }
}
