package com.briritro.framecapture;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * This class is mapping model with view of each drawer items
 */
public class MenuDrawerAdapter extends ArrayAdapter<MenuDrawerItem> {

    public static final String TAG = "FC/MenuDrawerAdapter";
    private Context mContext;

    /**
     * Starts empty; rows come from ArrayAdapter's add methods.
     */
    public MenuDrawerAdapter(Context context) {
        super(context,0);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Views are inflated and looked up once, then cached in the holder stored as the tag of
        // the recycled view.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.drawer_list_item, parent, false);
            holder = new ViewHolder();
            holder.layout = convertView.findViewById(R.id.layout_item);
            holder.thumbnail = convertView.findViewById(R.id.menu_drawer_icon);
            holder.title = convertView.findViewById(R.id.menu_drawer_text);

            convertView.setTag(holder);
            // Rewraps the inflated params as AbsListView.LayoutParams, keeping width and height,
            // since list children use that params type.
            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    convertView.getLayoutParams().width,
                    convertView.getLayoutParams().height));
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MenuDrawerItem item = getItem(position);
        // Icon, color and typeface are reset on every call because a recycled row may still carry
        // the highlighted state.
        holder.thumbnail.setImageBitmap(BitmapFactory.decodeResource(
                convertView.getResources(), item.getIcon()));

        // set the default font color for all the menu items - normal
        ColorStateList normalcolor = convertView.getResources().getColorStateList(R.color.list_title);
        holder.title.setTextColor(normalcolor);


        holder.title.setText(item.getTitle());
        holder.title.setTypeface(null, Typeface.NORMAL);


        SharedPreferences prefs = FCApplication.getAppContext().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // The "fragment" preference picks the highlighted row: video is 0, captures is 1, audio is
        // 2. With no stored value the video row is highlighted, as MainActivity then shows video.
        if ((prefs.getString("fragment", "video").equalsIgnoreCase("video") && position == 0)
                || (prefs.getString("fragment", "video").equalsIgnoreCase("captures") && position == 1)
                || (prefs.getString("fragment", "video").equalsIgnoreCase("audio") && position == 2) ) {

            // make list item bold if it's opened
            holder.title.setTypeface(null, Typeface.BOLD);

            // set blue font for selected menu item
            ColorStateList bluecolor = convertView.getResources().getColorStateList(R.color.blue);
            holder.title.setTextColor(bluecolor);

            holder.thumbnail.setImageBitmap(BitmapFactory.decodeResource(
                    convertView.getResources(), item.getIconBlue()));
        }
        return convertView;
    }

    static class ViewHolder {
        View layout;
        ImageView thumbnail;
        TextView title;
    }

}
