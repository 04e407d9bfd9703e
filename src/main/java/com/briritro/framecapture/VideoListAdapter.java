/*
 * Adapts a list of Media to grid or list item views and sorts the list with itself as the
 * Comparator, by title, length or date, in either direction. Views are recycled through a
 * ViewHolder stored in each view's tag and are rebuilt when the mode changes. Group items
 * (MediaExtend) get a shortened title and a count subtitle in place of the usual length and size
 * text.
 */
package com.briritro.framecapture;

import android.content.Context;
import android.content.res.ColorStateList;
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

public class VideoListAdapter extends ArrayAdapter<Media> implements Comparator<Media>{
	public final static String TAG = "FC/VideoListAdapter";

	/**
	 * Either 1 or -1; it multiplies each comparison result, so -1 reverses the order.
	 */
	private int mSortDirection = 1;
	private int mSortBy = 0;
	private boolean mListMode = false;
	private VideoGridFragment mFragment;

	public VideoListAdapter(Context context, VideoGridFragment fragment) {
		super(context, 0);
		mFragment = fragment;
	}

	/**
	 * Removing the media and inserting it at its old index makes the adapter refresh that item; a
	 * media the adapter does not hold (position -1) is ignored.
	 */
	public synchronized void update(Media media) {
		final int position = this.getPosition(media);
		if(position != -1){
			this.remove(media);
			this.insert(media, position);
		}
	}

	static class ViewHolder {
		View layout;
		TextView title;
		TextView subtitle;
		ImageView thumbnail;
		ImageView type;
		boolean listmode;
	}

	/**
	 * Each item's location is looked up in videoTimes; items with no entry keep their current
	 * time.
	 */
	public void setLastMedia(String mrl, HashMap<String, Long> videoTimes) {
		for(int i=0; i<this.getCount(); ++i){
			Media media = this.getItem(i);
			Long lastTime = videoTimes.get(media.getLocation());
			if(lastTime != null)
				media.setTime(lastTime);
		}
	}

	/**
	 * Choosing the current key again flips the direction. Switching to title resets to ascending,
	 * but switching to length or date multiplies by 1, so the current direction carries over:
	 * descending title followed by length gives descending length. Any other id resets to
	 * ascending title.
	 */
	public void sortBy(int id) {
		switch (id) {
			case SORT_BY_TITLE:
				if(mSortBy == SORT_BY_TITLE)
					mSortDirection *= -1;
				else {
					mSortBy = SORT_BY_TITLE;
					mSortDirection = 1;
				}
				break;
			case SORT_BY_LENGTH:
				if(mSortBy == SORT_BY_LENGTH)
					mSortDirection *= -1;
				else {
					mSortBy = SORT_BY_LENGTH;
					mSortDirection *= 1;
				}
				break;
			case SORT_BY_DATE:
				if(mSortBy == SORT_BY_DATE)
					mSortDirection *= -1;
				else {
					mSortBy = SORT_BY_DATE;
					mSortDirection *= 1;
				}
				break;
			default:
				mSortBy = SORT_BY_TITLE;
				mSortDirection = 1;
				break;
		}
		sort();
	}

	public void sort() {
		super.sort(this);
	}

	/**
	 * Titles are compared in upper case with the English locale, so case is ignored; a null date
	 * counts as an empty string and so sorts first when ascending.
	 */
	@Override
	public int compare(Media lhs, Media rhs) {
		int bysort = 0;

		switch (mSortBy) {
			case SORT_BY_TITLE:
				String ml = lhs.getTitle().toUpperCase(Locale.ENGLISH);
				String mr = rhs.getTitle().toUpperCase(Locale.ENGLISH);
				bysort = ml.compareTo(mr);
				break;
			case SORT_BY_LENGTH:
				long tl = lhs.getLength();
				long tr = rhs.getLength();
				bysort = ((Long) tl).compareTo((Long) tr);
				break;
			case SORT_BY_DATE:
				String dl = lhs.getDate();
				String dr = rhs.getDate();
				if (dl == null)
					dl = "";
				if (dr == null)
					dr = "";
				bysort = dl.compareTo(dr);
				break;
		}
		return mSortDirection * bysort;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A new view is inflated when there is none to reuse or when the reused one was built for
		// the other mode, as recorded in holder.listmode.
		if (convertView == null || ((ViewHolder)convertView.getTag()).listmode != mListMode) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			if (!mListMode)
				convertView = inflater.inflate(R.layout.video_grid_item, parent, false);
			else
				convertView = inflater.inflate(R.layout.video_list_item, parent, false);
			holder = new ViewHolder();
			holder.layout = convertView.findViewById(R.id.layout_item);
			holder.thumbnail = convertView.findViewById(R.id.ml_item_thumbnail);
			holder.type = convertView.findViewById(R.id.dvi_subicon);
			holder.title = convertView.findViewById(R.id.ml_item_title);
			holder.subtitle = convertView.findViewById(R.id.ml_item_subtitle);
			holder.listmode = mListMode;
			convertView.setTag(holder);
			// The inflated view's width and height are rewrapped as AbsListView.LayoutParams, the
			// type that list children use.
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					convertView.getLayoutParams().width,
					convertView.getLayoutParams().height));
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Media media = getItem(position);
		// Both a missing cached picture and a 1x1 bitmap fall back to the app icon.
		Bitmap thumbnail = Util.getPictureFromCache(media);
		if (thumbnail == null)
			thumbnail = BitmapCache.GetFromResource(convertView, R.drawable.icon);
		else if (thumbnail.getWidth() == 1 && thumbnail.getHeight() == 1)
			thumbnail = BitmapCache.GetFromResource(convertView, R.drawable.icon);

		holder.thumbnail.setImageBitmap(thumbnail);
		ColorStateList stateList = convertView.getResources().getColorStateList(R.color.list_title);
		holder.title.setTextColor(stateList);

		media.getTime();

		// The length is shown alone, or with its size when the width is positive, such as the
		// length string followed by " | 1280x720".
		String subtitle = String.format("%s", Util.millisToString(media.getLength()));
		if (media.getWidth() > 0)
			subtitle = subtitle + " | " + String.valueOf(media.getWidth()) + "x"
					+ String.valueOf(media.getHeight());
		holder.subtitle.setText(subtitle);
		holder.title.setText(media.getTitle());

		// For group items, the title and subtitle set above are overwritten.
		if (media instanceof MediaExtend)
			fillExtendView(holder, media);
		else
			fillVideoView(holder, media);
		return convertView;
	}

	private void fillVideoView(ViewHolder holder, Media item) {

	}

	/**
	 * getMediaTitleLength must not exceed the title's length, or substring throws; the subtitle is
	 * the plural videos string filled with the group size.
	 */
	private void fillExtendView(ViewHolder holder, Media extend) {
		int size = ((MediaExtend) extend).size();
		String subtitle = getContext().getResources().getQuantityString(
				R.plurals.videos_quantity, size, size);
		holder.title.setText(extend.getTitle().substring(0,
				((MediaExtend) extend).getMediaTitleLength()));
		holder.subtitle.setText(subtitle);
	}

	public static final int SORT_BY_TITLE = 0;
	public static final int SORT_BY_LENGTH = 1;
	public static final int SORT_BY_DATE = 2;

	/**
	 * The change shows up at the next getView, where recycled views of the other mode are inflated
	 * again.
	 */
	public void setListMode(boolean value){
		mListMode = value;
	}

	public boolean isListMode(){
		return mListMode;
	}
}
