package com.briritro.framecapture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A group of media whose titles start with the same six characters. It stands in the list as its
 * first member, whose title and location it takes; its picture is the group mosaic.
 */
public class MediaExtend extends Media {
    public final static String TAG = "FC/MediaExtend";

    private static final int GROUP_PREFIX = 6;

    private final ArrayList<Media> mMedias = new ArrayList<Media>();
    private int mMediaTitleLength;

    private MediaExtend(Media first) {
        super(first.getLocation(), first.getTime(), first.getLength(), first.getType(), first.getTitle(),
                first.getArtist(), first.getGenre(), first.getAlbum(), first.getWidth(), first.getHeight(),
                first.getArtworkURL(), first.getDate());
        mMedias.add(first);
        mMediaTitleLength = first.getTitle().length();
    }

    /**
     * Groups keep the order in which their first member appears. A title shorter than six
     * characters stays alone.
     */
    public static List<MediaExtend> group(List<Media> medias) {
        LinkedHashMap<Object, MediaExtend> groups = new LinkedHashMap<Object, MediaExtend>();
        for (Media media : medias) {
            String title = media.getTitle();
            Object key = title.length() >= GROUP_PREFIX ? title.substring(0, GROUP_PREFIX) : media;
            MediaExtend group = groups.get(key);
            if (group == null)
                groups.put(key, new MediaExtend(media));
            else
                group.add(media);
        }
        return new ArrayList<MediaExtend>(groups.values());
    }

    // The shared prefix shrinks to what the new title has in common with it.
    private void add(Media media) {
        String title = getTitle(), other = media.getTitle();
        int n = 0;
        while (n < mMediaTitleLength && n < other.length() && title.charAt(n) == other.charAt(n))
            n++;
        mMediaTitleLength = n;
        mMedias.add(media);
    }

    /**
     * The single member of a group of one, else the group itself.
     */
    public Media getMedia() {
        return mMedias.size() == 1 ? mMedias.get(0) : this;
    }

    public ArrayList<Media> getMedias() {
        return mMedias;
    }

    public int size() {
        return mMedias.size();
    }

    /**
     * Length of the prefix that all member titles share.
     */
    public int getMediaTitleLength() {
        return mMediaTitleLength;
    }
}
