/*
 * Shows each bitmap held by the adapter's own list as one row, sized from EditionActivity.mHeight
 * and the current screen orientation.
 */
package com.briritro.framecapture.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.briritro.framecapture.R;
import com.briritro.framecapture.gallery.EditionActivity;

public class ImageEditAdapter extends ArrayAdapter<Bitmap> {
	public static final String TAG = "ImageEditAdapter";
	private Context mContext;
	public ImageEditAdapter(Context context) {
    	// Resource id 0 is passed because getView inflates its own layout and never uses
    	// ArrayAdapter's default view creation.
    	super(context, 0);
    	mContext=context;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bitmap b=getItem(position);
        LayoutInflater inflater = (LayoutInflater) getContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh view is inflated on every call, so convertView is never reused; attachToRoot
        // false leaves adding the view to the list.
        convertView = inflater.inflate(R.layout.image_edit_item, parent,false);
        ImageView imageView=convertView.findViewById(R.id.image_edit);
        int orientation = mContext.getResources().getConfiguration().orientation;
        // In portrait, each item takes half the height less 150.
        // With mHeight 1920 that is 810, against 1720 in landscape.
        if(orientation==Configuration.ORIENTATION_PORTRAIT){
        	convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,EditionActivity.mHeight/2-150));
        }else{
        	// In landscape each row is full height less 200.
        	convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,EditionActivity.mHeight-200));
        }
        imageView.setImageBitmap(b);
        return convertView;
    }
}
