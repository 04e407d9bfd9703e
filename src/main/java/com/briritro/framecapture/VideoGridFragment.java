/*
 * Shows the library's video items in a grid and handles play, rename, delete and share for them.
 * With no group open and more than ten items, the entries are folded into groups, and a tapped
 * group shows only its own items. While resumed, the handler receives MEDIA_ITEMS_UPDATED from
 * MediaLibrary; each rebuild is posted to the main looper, and every shown entry is queued with
 * ThumbnailerManager. Scan start and stop broadcasts toggle the loading view. The grid's scroll
 * position is saved in onPause and restored in onResume.
 */
package com.briritro.framecapture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.briritro.framecapture.interfaces.ISortable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

/**
 * The video list: the video twin of AudioGridFragment. Thumbnails come from ThumbnailerManager one
 * item at a time through the barrier.
 */
public class VideoGridFragment extends GridFragment implements ISortable {

    /**
     * The switch in VideoListHandler also matches MediaLibrary.MEDIA_ITEMS_UPDATED, so the two
     * codes have to differ.
     */
    protected static final int UPDATE_ITEM = 0;
    public static final String TAG = "FC/VideoGridFragment";
    /**
     * Pairs the thumbnailer thread, which passes an item to setItemToUpdate() and then calls
     * await(), with updateItem() on the main thread. The thumbnailer goes on only after the adapter
     * has taken the item.
     */
    protected final CyclicBarrier mBarrier = new CyclicBarrier(2);
    private VideoListAdapter mVideoAdapter;
    protected TextView mTextViewNomedia;
    /**
     * Name of the open group, or null for the full list. updateListAux uses it to filter the items
     * and to set the activity title.
     */
    protected String mGroup;
    /**
     * Written by the thumbnailer thread and read by updateItem() on the main thread. The barrier
     * keeps the next write from coming before this one has been read.
     */
    protected Media mItemToUpdate;
    protected LinearLayout mLayoutFlipperLoading;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MediaLibrary mMediaLibrary;
    private ThumbnailerManager mThumbnailerManager;
    /**
     * It is added to MediaLibrary only between onResume and onPause, so library updates are not
     * delivered while the fragment is paused.
     */
    private Handler mHandler = new VideoListHandler(this);
    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so it only touches views that
     * exist.
     */
    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Actions are compared ignoring case, and any other action changes nothing.
            if (action.equalsIgnoreCase(AudioGridFragment.ACTION_SCAN_START)) {
                mLayoutFlipperLoading.setVisibility(View.VISIBLE);
                mTextViewNomedia.setVisibility(View.INVISIBLE);
                mSwipeRefreshLayout.setRefreshing(true);
            } else if (action.equalsIgnoreCase(AudioGridFragment.ACTION_SCAN_STOP)) {
                mLayoutFlipperLoading.setVisibility(View.INVISIBLE);
                mTextViewNomedia.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter, the library and the thumbnailer are created once per fragment, not once per
        // view.
        mVideoAdapter = new VideoListAdapter(getActivity(), this);
        mMediaLibrary = MediaLibrary.getInstance(getActivity());
        setListAdapter(mVideoAdapter);

        // Given the default display. It is started in onResume and stopped in onPause.
        mThumbnailerManager = new ThumbnailerManager(getActivity(), getActivity().getWindowManager().getDefaultDisplay());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_grid, container, false);

        mSwipeRefreshLayout = view.findViewById(R.id.video_grid_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.orange, R.color.red_notif);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The reload below runs only if isGrantedStoragePermissions reports permission at
                // that moment.
                if (Util.isMarshmallowOrLater()) {
                    Util.verifyStoragePermissions(getActivity());
                }

                if (Util.isGrantedStoragePermissions(getActivity())) {
                    // Nothing here clears the spinner. In this class only the ACTION_SCAN_STOP
                    // branch of mScanReceiver sets refreshing to false.
                    MediaLibrary.getInstance(getActivity()).loadMediaItems(getActivity());
                }
            }
        });

        mLayoutFlipperLoading = view.findViewById(R.id.layout_flipper_loading);
        mTextViewNomedia = view.findViewById(R.id.textview_nomedia);

        FrameLayout frameLayout = view.findViewById(R.id.f_layout_video_list);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(FCApplication.getAppContext());
        // A custom background path. "default" or an empty value keeps the layout's own background.
        String imageLocation = sharedPref.getString("pf_background", "default");

        if (!imageLocation.equalsIgnoreCase("default") && !imageLocation.equalsIgnoreCase("")) {
            Util.setFrameLayoutBackGround(frameLayout, imageLocation);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A long press on a grid item opens the menu built in onCreateContextMenu.
        registerForContextMenu(getGridView());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioGridFragment.ACTION_SCAN_START);
        intentFilter.addAction(AudioGridFragment.ACTION_SCAN_STOP);

        getActivity().registerReceiver(
                mScanReceiver,
                intentFilter);

        // A scan already running missed this view; its start is sent again.
        if (mMediaLibrary.isInprogress())
            actionScanStart(getActivity().getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();

        // LastMedia is the location of the last video opened from the grid, written in
        // onGridItemClick.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("FcSharedPreferences", Context.MODE_PRIVATE);

        String location = sharedPreferences.getString("LastMedia", null);

        // Stored play positions by location. They go to the adapter together with LastMedia before
        // the list is rebuilt.
        HashMap<String, Long> videotimes = DatabaseManager.getInstance(getActivity()).getVideoTimes(getActivity());

        mVideoAdapter.setLastMedia(location, videotimes);
        mVideoAdapter.notifyDataSetChanged();

        // Reads the library again, so items added while the fragment was paused appear without a
        // MEDIA_ITEMS_UPDATED message.
        updateList();

        mMediaLibrary.addUpdateHandler(mHandler);
        mThumbnailerManager.start(this);

        SharedPreferences settings = getActivity().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // Restores the first visible position saved in onPause. onDestroy sets it back to 0, so a
        // new fragment starts at the top.
        getGridView().setSelection(settings.getInt("videogridscroll", 0));
    }

    @Override
    public void onPause() {
        super.onPause();

        mMediaLibrary.removeUpdateHandler(mHandler);
        // The thumbnailer is stopped and its queue emptied. After onResume restarts it,
        // updateListAux fills the queue again.
        mThumbnailerManager.requestStop();
        mThumbnailerManager.clearJobs();

        SharedPreferences settings = getActivity().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("videogridscroll", getGridView().getFirstVisiblePosition());
        // commit writes synchronously, so the position is stored before the fragment can be
        // destroyed.
        editor.commit();
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the view goes, because the receiver writes to views found in
        // onCreateView.
        getActivity().unregisterReceiver(mScanReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Breaks the barrier, so a thumbnailer still waiting in await() does not hang.
        mBarrier.reset();

        // Empties the adapter, and resets the stored scroll position to the top.
        mVideoAdapter.clear();
        SharedPreferences settings = getActivity().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("videogridscroll", 0);
        editor.commit();
    }

    @Override
    public void onGridItemClick(GridView gridView, View view, int position, long id) {
        // A group entry is a MediaExtend. It opens that group in place instead of starting the
        // player.
        Media item = (Media) getListAdapter().getItem(position);
        if (item instanceof MediaExtend) {
            openGroup((MediaExtend) item);
        } else {
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("FcSharedPreferences", Context.MODE_PRIVATE).edit();
            // Stored before the player starts, so the next onResume can mark this item as the last
            // one played.
            editor.putString("LastMedia", item.getLocation());
            editor.commit();
            VideoPlayerActivity.start(getActivity(), item.getLocation());
        }
        super.onGridItemClick(gridView, view, position, id);
    }

    /**
     * The first getMediaTitleLength() characters of the group's title become the group name, which
     * updateListAux() filters on.
     */
    private void openGroup(MediaExtend mediaExtend) {
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
        Util.AnimateView(getView(), false);
        // Example: a title "Holiday_clip" with a media title length of 7 gives the group
        // "Holiday".
        setGroup(mediaExtend.getTitle().substring(0, mediaExtend.getMediaTitleLength()));
        // Shows the group's own items rather than the library list. updateListAux still filters
        // them by the group's first six characters.
        updateList(mediaExtend.getMedias());
    }

    /**
     * Opens the group of screen recordings, whose files are named SCRFrameCapture_<date>.mp4.
     */
    public void openGroupMediaSCRFrameCapture() {
        // Groups are rebuilt from the current video items. If no group title starts with the
        // prefix, nothing happens.
        for (MediaExtend mediaExtend : MediaExtend.group(mMediaLibrary.getVideoItems())) {
            if (mediaExtend.getTitle().startsWith("SCRFrameCapture")) {
                openGroup(mediaExtend);
                return;
            }
        }
    }

    private boolean handleContextItemSelected(MenuItem item, final int position) {

        switch (item.getItemId()) {

            case R.id.video_list_rename:

                renameVideo(position);
                return true;

            case R.id.video_list_delete:

                // The callback reads the adapter at position when it runs, so the list must not
                // change between opening the menu and confirming.
                CommonDialogs.deleteMedia(getActivity(), mVideoAdapter.getItem(position).getLocation(), new FCRunnable() {

                    @Override
                    public void run(Object param) {

                        // The library list is changed before the adapter, while the position
                        // still points at the item.
                        mMediaLibrary.getMediaItems().remove(mVideoAdapter.getItem(position));
                        mVideoAdapter.remove(mVideoAdapter.getItem(position));
                        mVideoAdapter.notifyDataSetChanged();
                    }
                }).show();
                return true;

            case R.id.video_list_share:

                shareVideo(position);
                return true;

            default:
                break;
        }
        return false;
    }

    private void renameVideo(final int position) {
        LayoutInflater inflater = LayoutInflater.from(FCApplication.getAppContext());
        View view = inflater.inflate(R.layout.alert_dialog_rename, null);
        final EditText editTextRename = view.findViewById(R.id.video_name_edit);

        final Media videoItem = mVideoAdapter.getItem(position);
        final File file = new File(videoItem.getAbsolutePath());
        // The extension is what follows the last dot.
        int extensionStart = file.getName().lastIndexOf(".") + 1;
        final String extension = file.getName().substring(extensionStart);
        // For "clip.mp4" the last dot is at 4, so extensionStart is 5, the extension is "mp4" and
        // the base name is "clip".
        final String baseName = file.getName().substring(0, extensionStart - 1);

        editTextRename.setText(baseName);

        CommonDialogs.renameFile(getActivity(), file, view, new FCRunnable() {

            @Override
            public void run(Object param) {
                // Only the base name is replaced. The old extension is kept and the file stays in
                // its folder.
                File newfile = new File(file.getParent() + "/" + editTextRename.getText() + "." + extension);

                // An existing target is never overwritten, and a failed renameTo changes nothing
                // else.
                if (newfile.exists()) {
                    Toast.makeText(FCApplication.getAppContext(), getResources().getString(R.string.already_use), Toast.LENGTH_LONG).show();
                } else if (!file.renameTo(newfile)) {
                    Toast.makeText(FCApplication.getAppContext(), getResources().getString(R.string.no_rename), Toast.LENGTH_LONG).show();
                } else {
                    CommonDialogs.removeFromGallery(file);
                    Util.addToGallery(newfile, "Video");

                    // A new Media is built for the new path. It takes the old item's place in the
                    // adapter and goes to the front of the library list.
                    Media item = new Media(Util.pathToUri(newfile.getPath()), true);

                    mMediaLibrary.getMediaItems().remove(videoItem);
                    mVideoAdapter.remove(videoItem);
                    mVideoAdapter.insert(item, position);
                    mMediaLibrary.getMediaItems().add(0, item);

                    // The captures of the video live in a folder named after it.
                    String captures = PreferenceManager.getDefaultSharedPreferences(FCApplication.getAppContext())
                            .getString("pf_destiny", Environment.getExternalStorageDirectory().getPath() + "/FrameCapture");
                    // If no capture folder exists under the old name, renameTo returns false and
                    // nothing else changes.
                    new File(captures, baseName).renameTo(new File(captures, editTextRename.getText().toString()));

                    mVideoAdapter.notifyDataSetChanged();
                    // Only the renamed item is queued for a new thumbnail; the other entries keep
                    // theirs.
                    mThumbnailerManager.addJob(item);

                    MainActivity.itemRenamed(FCApplication.getAppContext());
                }
            }
        }).show();
    }

    private void shareVideo(int position) {
        final File file = new File(mVideoAdapter.getItem(position).getAbsolutePath());
        // Lower-cased so MimeTypeMap can find the type: "Clip.MP4" gives "mp4".
        final String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The file is shared as a content Uri from the app's FileProvider authority, with read
        // access granted to the receiving app.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(FCApplication.getAppContext(), "com.briritro.framecapture.provider", file));

        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_with)));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Group entries get no context menu.
        if (mVideoAdapter.getItem(info.position) instanceof MediaExtend) {
            return;
        }
        getActivity().getMenuInflater().inflate(R.menu.video_list, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // info is null when the menu did not come from an adapter view. Unhandled items go on to
        // super.
        if (info != null && handleContextItemSelected(item, info.position))
            return true;

        return super.onContextItemSelected(item);
    }

    /**
     * Runs on the main thread for UPDATE_ITEM. An interrupt, or a barrier broken by reset(), ends
     * the wait without any further action.
     */
    private void updateItem() {

        // The adapter takes the item before the barrier releases the thumbnailer.
        mVideoAdapter.update(mItemToUpdate);

        try {

            mBarrier.await();

        } catch (InterruptedException e) {

        } catch (BrokenBarrierException e) {

        }
    }

    /**
     * Exceptions raised while scheduling the rebuild are printed and not rethrown, so the grid
     * keeps what it showed.
     */
    public void updateList() {

        ArrayList<Media> itemList = mMediaLibrary.getVideoItems();
        try {
            updateListAux(itemList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as updateList(), but for a given list, such as the items of an opened group.
     */
    private void updateList(List<Media> itemList) {
        try {
            updateListAux(itemList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateListAux(final List<Media> itemList) {

        // While a group is open, the activity title shows its name.
        if (mGroup != null)
            ((MainActivity) getActivity()).setTitle(mGroup);
        // An empty list posts nothing, so the adapter keeps what it showed.
        if (itemList.size() > 0)

            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {

                    mVideoAdapter.clear();
                    // Old thumbnail jobs are dropped, because they belong to entries that are no
                    // longer shown.
                    mThumbnailerManager.clearJobs();
                    // The adds below make no change notice; sortAndNotify sends a single notice
                    // after sorting.
                    mVideoAdapter.setNotifyOnChange(false);

                    try {
                        // With no group open and more than 10 items, the list collapses into
                        // groups.
                        if (mGroup == null && itemList.size() > 10) {
                            for (MediaExtend media : MediaExtend.group(itemList)) {
                                // Each group adds one entry, the one returned by getMedia().
                                mVideoAdapter.add(media.getMedia());
                            }
                        } else {
                            // Inside a group only titles starting with the group's first six
                            // characters are shown.
                            for (Media media : itemList) {
                                // Example: the group "Holiday" keeps titles that start with
                                // "Holida". The group name needs at least six characters.
                                if (mGroup == null || media.getTitle().startsWith(mGroup.substring(0, 6))) {
                                    mVideoAdapter.add(media);
                                }
                            }
                        }
                    } catch (java.util.ConcurrentModificationException e) {
                        // A library list changed during the loop ends the fill. The entries added
                        // so far are kept and are still sorted.
                        Log.i(TAG, "Concurrent exception");
                    }

                    // Every shown entry, whether a group or a single item, is queued for a
                    // thumbnail.
                    for (int i = 0; i < mVideoAdapter.getCount(); i++)
                        mThumbnailerManager.addJob(mVideoAdapter.getItem(i));

                    // The sort runs after all adds, through a further runOnUiThread hop.
                    sortAndNotify();
                }
            });
    }

    @Override
    public void sortBy(int option) {
        mVideoAdapter.sortBy(option);
    }

    public void setGroup(String group) {
        // A null group brings back the full list on the next updateList().
        this.mGroup = group;
    }

    public String getGroup() {
        return mGroup;
    }

    /**
     * Only one item is held, so the caller has to await() before it passes the next one.
     */
    public void setItemToUpdate(Media item) {

        mItemToUpdate = item;
        mHandler.sendEmptyMessage(UPDATE_ITEM);
    }

    /**
     * The thumbnailer's side of the barrier. It returns once updateItem() has also awaited, and
     * throws after a reset.
     */
    public void await() throws InterruptedException, BrokenBarrierException {
        mBarrier.await();
    }

    /**
     * Any party waiting in await() gets BrokenBarrierException, and the barrier can then be used
     * for new rounds.
     */
    public void resetBarrier() {
        mBarrier.reset();
    }

    /**
     * The scan broadcasts are the ones AudioGridFragment sends; both fragments listen for them.
     */
    public static void actionScanStart(Context context) {
        AudioGridFragment.actionScanStart(context);
    }

    public static void actionScanStop(Context context) {
        // Sends the same stop broadcast that the receiver here uses to hide the loading view.
        AudioGridFragment.actionScanStop(context);
    }

    /**
     * Holds the fragment weakly; messages for a fragment that is gone are dropped.
     */
    private static class VideoListHandler extends WeakHandler<VideoGridFragment> {

        public VideoListHandler(VideoGridFragment owner) {

            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {

            VideoGridFragment listFragment = getOwner();

            if (listFragment == null) {

                return;
            }

            switch (msg.what) {

                case UPDATE_ITEM:

                    // updateItem() blocks on the barrier until the thumbnailer awaits too.
                    listFragment.updateItem();
                    break;

                // list update message sent by the media library
                case MediaLibrary.MEDIA_ITEMS_UPDATED:

                    // A library change rebuilds from the full video list even while a group is
                    // open; the group filter in updateListAux still applies.
                    listFragment.updateList();
                    break;

                default:

                    break;
            }
        }
    }

    /**
     * Sorts once and sends the change notification held back while filling.
     */
    private void sortAndNotify() {

        // A detached fragment skips both the sort and the notice.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Sorting comes before the notice, so the grid draws only the final order.
                    mVideoAdapter.sort();
                    mVideoAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
