/*
 * Backs a list of audio items by holding Media entries and building a row for each. Grouped
 * MediaExtend entries show a count instead of a duration. The adapter is its own Comparator:
 * sortBy sets mSortBy and mSortDirection, then sort() reorders the list through compare().
 * setLastMedia copies saved playback times onto matching items by location.
 */
package com.briritro.framecapture;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class AudioListAdapter extends ArrayAdapter<Media> implements Comparator<Media> {
    @SuppressWarnings("unused")
    public static final String TAG = "FC/AudioListAdapter";

    public static final int SORT_BY_TITLE = 0;
    public static final int SORT_BY_LENGTH = 1;
    public static final int SORT_BY_DATE = 2;

    /**
     * Multiplier applied to each compare result: 1 sorts ascending, -1 descending.
     */
    private int mSortDirection = 1;
    private int mSortBy = SORT_BY_TITLE;

    private AudioGridFragment mFragment;


    public AudioListAdapter(Context context, AudioGridFragment fragment) {
        super(context, 0);
        mFragment = fragment;
    }

    /**
     * getPosition matches by equals, so the equal entry is removed and the given instance is put
     * back at the same index, refreshing its row. Items not in the adapter are ignored.
     */
    public synchronized void update(Media item) {
        int position = getPosition(item);
        if (position != -1) {
            remove(item);
            insert(item, position);
        }
    }

    /**
     * Each item's location is looked up in times, and the stored time is set only when an entry
     * exists; other items keep their current time.
     */
    public void setLastMedia(String mrl, HashMap<String, Long> times) {
        Media item;
        Long time;
        for (int i = 0; i < getCount(); i++) {
            item = getItem(i);
            time = times.get(item.getLocation());
            if (time != null)
                item.setTime(time);
        }
    }

    /**
     * Choosing the current key again flips the direction; for example, title then title again
     * gives -1, while a new key resets it to 1. Date only shows a toast and returns without
     * re-sorting, and unknown values fall back to title ascending.
     */
    public void sortBy(int sort_order) {
        switch (sort_order) {
            case SORT_BY_TITLE:
                if (mSortBy == SORT_BY_TITLE)
                    mSortDirection *= -1;
                else {
                    mSortBy = SORT_BY_TITLE;
                    mSortDirection = 1;
                }
                break;
            case SORT_BY_LENGTH:
                if (mSortBy == SORT_BY_LENGTH)
                    mSortDirection *= -1;
                else {
                    mSortBy = SORT_BY_LENGTH;
                    mSortDirection = 1;
                }
                break;
            case SORT_BY_DATE:
                Util.toaster(FCApplication.getAppContext(), R.string.notavailable);
                return;
            default:
                mSortBy = SORT_BY_TITLE;
                mSortDirection = 1;
                break;
        }
        sort();
    }

    @SuppressWarnings("unchecked")
    public void sort() {
        super.sort(this);
    }

    @Override
    public int compare(Media lhs, Media rhs) {
        int result = 0;
        switch (mSortBy) {
            case SORT_BY_TITLE:
                // Both titles are uppercased with a fixed English locale, so letter case does not
                // affect the order and results do not change with the device locale.
                result = lhs.getTitle().toUpperCase(Locale.ENGLISH).compareTo(rhs.getTitle().toUpperCase(Locale.ENGLISH));
                break;
            case SORT_BY_LENGTH:
                // Boxing the length lets Long.compareTo order it, which avoids the overflow that
                // subtracting two longs could cause.
                result = ((Long) lhs.getLength()).compareTo(rhs.getLength());
                break;
            // Any other key yields 0, so every pair compares equal and the stable sort keeps the
            // current order.
            default:
                break;
        }
        return result * mSortDirection;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered. Its child views are looked up
        // once and stored as the tag, so reused rows skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.audio_list_item, parent, false);
            holder = new ViewHolder();
            holder.layout = convertView.findViewById(R.id.layout_item);
            holder.thumbnail = convertView.findViewById(R.id.ml_item_thumbnail);
            holder.type = convertView.findViewById(R.id.dvi_subicon);
            holder.title = convertView.findViewById(R.id.ml_item_title);
            holder.subtitle = convertView.findViewById(R.id.ml_item_subtitle);

            // Copies the inflated width and height into AbsListView.LayoutParams, the type a list
            // child needs.
            final AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    convertView.getLayoutParams().width, convertView
                    .getLayoutParams().height);
            convertView.setTag(holder);
            convertView.setLayoutParams(lp);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Media item = getItem(position);

        Bitmap thumb = BitmapCache.GetFromResource(convertView, R.drawable.icon_audio);
        holder.thumbnail.setImageBitmap(thumb);

        final Resources res = convertView.getResources();
        final ColorStateList stateList = res.getColorStateList(R.color.list_title);
        holder.title.setTextColor(stateList);

        // The default subtitle is the length formatted by Util.millisToString; fillExtendView
        // overwrites it for grouped entries.
        String subtitle = String.format("%s", Util.millisToString(item.getLength()));

        holder.subtitle.setText(subtitle);
        holder.title.setText(item.getTitle());

        if (item instanceof MediaExtend) {
            fillExtendView(holder, item);
        } else {
            fillAudioView(holder, item);
        }

        return convertView;
    }

    private void fillExtendView(ViewHolder holder, Media item) {
        MediaExtend extend = (MediaExtend) item;
        int quantity = extend.size();
        // quantity is passed twice, once to choose the plural form and once as the format
        // argument.
        String textSub = getContext().getResources().getQuantityString(R.plurals.audios_quantity, quantity, quantity);
        // The title is cut to its first getMediaTitleLength() characters; a value larger than the
        // title length throws StringIndexOutOfBoundsException.
        holder.title.setText(item.getTitle().substring(0,extend.getMediaTitleLength()));
        holder.subtitle.setText(textSub);
    }

    private void fillAudioView(ViewHolder holder, Media item) {

    }

    /**
     * Caches a row's child views so recycled rows reuse them.
     */
    static class ViewHolder {
        View layout;
        ImageView thumbnail;
        ImageView type;
        TextView title;
        TextView subtitle;
    }
}
