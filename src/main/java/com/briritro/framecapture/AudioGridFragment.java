/*
 * Lists the library's audio items in a one-column grid and plays a chosen track in a player bar
 * with play/pause, stop and a seek bar. Tapping a group entry filters the list to that group.
 * Picking a track inside AudioSelectActivity hands it to RotateActivity instead of playing it.
 * Scan start and stop broadcasts switch the loading view and the refresh spinner. MediaLibrary
 * posts list updates to a handler that is registered only between onResume and onPause. For
 * playback, loadAudio prepares the player, onPrepared starts it and begins a one-second progress
 * loop, and onPause/onResume pause and resume only a track that was playing. setItemToUpdate and
 * await meet at a two-party barrier, so a caller can block until the adapter has applied an item.
 */
package com.briritro.framecapture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.briritro.framecapture.interfaces.ISortable;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

public class AudioGridFragment extends GridFragment implements ISortable, View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Message code handled by AudioListHandler. It shares that switch with
     * MediaLibrary.MEDIA_ITEMS_UPDATED, so the two values are distinct or the switch would not
     * compile.
     */
    protected static final int UPDATE_ITEM = 0;
    /**
     * Sent by actionScanStart and actionScanStop as broadcasts and received by mScanReceiver,
     * whose filter holds exactly these two actions.
     */
    protected static final String ACTION_SCAN_START = "com.briritro.framecapture.ScanStart";
    protected static final String ACTION_SCAN_STOP = "com.briritro.framecapture.ScanStop";
    public static final String TAG = "FC/AudioGridFragment";
    /**
     * Title of the track last loaded by loadAudio, shown by updatePlayer from onPrepared and from
     * the play button.
     */
    private String mTitle;
    /**
     * Two parties: updateItem on the handler side and an outside caller of await(). Neither goes
     * on until both arrive, and reset() in onDestroy makes a waiting party throw
     * BrokenBarrierException instead of blocking.
     */
    protected final CyclicBarrier mBarrier = new CyclicBarrier(2);
    private AudioListAdapter mAudioAdapter;
    protected TextView mTextViewNomedia;
    /**
     * Null while the whole list is shown. Otherwise it is a title prefix taken from a tapped
     * MediaExtend, used by updateListAux both as the activity title and as the item filter.
     */
    protected String mGroup;
    /**
     * Item handed over by setItemToUpdate and applied to the adapter in updateItem.
     */
    protected Media mItemToUpdate;
    protected LinearLayout mLayoutFlipperLoading;
    private GridView gridView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MediaLibrary mMediaLibrary;
    private ImageView mPlay;
    private ImageView mStop;
    private SeekBar mSeekBar;
    private TextView mTime;
    private TextView mSong;
    private Intent mIntentService = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Set only when onPause paused a player that was playing, so onResume never restarts a track
     * the user had paused or stopped.
     */
    private boolean mPausedOnPause = false;
    private PowerManager.WakeLock mWakeLock;
    private LinearLayout lAudioplayer;
    private LinearLayout layout;
    private com.google.android.gms.ads.AdView adView;
    private int bannerHeight;
    /**
     * Registered with MediaLibrary in onResume and removed in onPause. The handler reaches the
     * fragment through getOwner() and drops messages once that returns null.
     */
    private Handler mHandler = new AudioListHandler(this);
    /**
     * Switches between the loading layout and the "no media" text and drives the pull-to-refresh
     * spinner. It is registered in onViewCreated and unregistered in onDestroyView.
     */
    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (action.equalsIgnoreCase(ACTION_SCAN_START)) {
                mLayoutFlipperLoading.setVisibility(View.VISIBLE);
                mTextViewNomedia.setVisibility(View.INVISIBLE);
                mSwipeRefreshLayout.setRefreshing(true);
            } else if (action.equalsIgnoreCase(ACTION_SCAN_STOP)) {
                mLayoutFlipperLoading.setVisibility(View.INVISIBLE);
                mTextViewNomedia.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    };
    /**
     * Pixel height of the AdSize chosen in createAdView, used as the list's bottom margin once an
     * ad has loaded.
     */
    private int bannerHeightPixels;
    /**
     * Handler on the main looper that runs every tick of the progress loop, so the seek bar and
     * time text are touched only on the UI thread.
     */
    private final Handler mProgressHandler = new Handler(Looper.getMainLooper());

    /**
     * One tick reports position divided by duration plus the formatted time to updateProgress,
     * which reposts this runnable only while playing. Example: 30000 ms of 120000 ms gives 0.25,
     * and the seek bar shows 25.
     */
    private Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {

            if (mMediaPlayer != null) {

                // At position 0 the fraction is reported as 0 without reading the duration at all.
                if (mMediaPlayer.getCurrentPosition() == 0) {
                    updateProgress(0.0f, Util.millisToString(0));
                } else {
                    updateProgress(
                            (float) mMediaPlayer.getCurrentPosition()
                                    / (float) mMediaPlayer.getDuration(),
                            Util.millisToString(mMediaPlayer
                                    .getCurrentPosition()));
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter gets this fragment as its second argument, and setLastMedia in onResume
        // feeds it playback state.
        mAudioAdapter = new AudioListAdapter(getActivity(),this);
        mMediaLibrary = MediaLibrary.getInstance(getActivity());
        setListAdapter(mAudioAdapter);

        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // Partial wake lock tagged with TAG, so the CPU may stay on while the screen is off for as
        // long as it is held.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_grid, container, false);

        mSwipeRefreshLayout = view.findViewById(R.id.audio_grid_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.orange, R.color.red_notif);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Pull to refresh first asks for storage permission on Marshmallow and later. It
                // reloads only when permission is already granted; the new items then arrive
                // through mHandler's MEDIA_ITEMS_UPDATED case.
                if (Util.isMarshmallowOrLater()) {
                    Util.verifyStoragePermissions(getActivity());
                }

                if (Util.isGrantedStoragePermissions(getActivity())) {
                    MediaLibrary.getInstance(getActivity()).loadMediaItems(getActivity());
                }
            }
        });


        mLayoutFlipperLoading = view.findViewById(R.id.layout_flipper_loading);
        mTextViewNomedia = view.findViewById(R.id.textview_nomedia);
        gridView = view.findViewById(android.R.id.list);

        FrameLayout frameLayout = view.findViewById(R.id.f_layout_video_list);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(FCApplication.getAppContext());
        String imageLocation = sharedPref.getString("pf_background", "default");

        // A stored image path replaces the background; "default" or an empty value keeps the
        // layout's own background.
        if (!imageLocation.equalsIgnoreCase("default") && !imageLocation.equalsIgnoreCase("")) {
            Util.setFrameLayoutBackGround(frameLayout, imageLocation);
        }

        lAudioplayer = view.findViewById(R.id.l_layout_audio_play);
        mSeekBar = view.findViewById(R.id.audio_player_seek);
        mSong = view.findViewById(R.id.audio_player_title);
        mTime = view.findViewById(R.id.audio_player_time_down);
        mPlay = view.findViewById(R.id.audio_player_image_play);
        mStop = view.findViewById(R.id.audio_player_image_stop);

        mPlay.setOnClickListener(this);
        mStop.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
        // The seek bar works in percent, 0 to 100, the same scale used by updateProgress and
        // onStopTrackingTouch.
        mSeekBar.setMax(100);
        mSeekBar.setProgress(0);


        layout = view.findViewById(R.id.l_layout_vlist);


        // The banner is added to the layout here and rebuilt on every orientation change in
        // onConfigurationChanged.
        createAdView();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Long presses on grid items open a context menu; onCreateContextMenu leaves it empty for
        // group entries.
        registerForContextMenu(getGridView());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SCAN_START);
        intentFilter.addAction(ACTION_SCAN_STOP);

        getActivity().registerReceiver(
                mScanReceiver,
                intentFilter);

        Log.i(TAG, "mMediaLibrary.isInprogress() " + Boolean.toString(mMediaLibrary.isInprogress()));
        // If a scan was already running before this view existed, the start broadcast is sent
        // again so the receiver registered just above shows the loading state.
        if (mMediaLibrary.isInprogress())
            actionScanStart(getActivity().getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();


        if (adView != null)
            adView.resume();

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("FcSharedPreferences", Context.MODE_PRIVATE);

        String location = sharedPreferences.getString("LastMedia", null);

        HashMap<String, Long> videotimes = DatabaseManager.getInstance(getActivity()).getVideoTimes(getActivity());

        // The adapter gets the last played location and the per-media times from the database, so
        // it can mark them in its rows.
        mAudioAdapter.setLastMedia(location, videotimes);
        mAudioAdapter.notifyDataSetChanged();

        // Rebuilds the list from the library's audio items. If mGroup is still set, updateListAux
        // filters by it.
        updateList();

        mMediaLibrary.addUpdateHandler(mHandler);
        // A single stretched column with 5 dp between rows makes the grid behave like a list.
        gridView.setNumColumns(1);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        gridView.setHorizontalSpacing(0);
        gridView.setVerticalSpacing(Util.convertDpToPx(5));
		
		/*
		 * Restore last visible position in the audio list
		 */
        SharedPreferences settings = getActivity().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // Scroll position saved by onPause under "audiogridscroll". onDestroy writes 0 there, so a
        // new fragment starts at the top.
        gridView.setSelection(settings.getInt("audiogridscroll", 0));

        // MainActivity can carry a pending audio location. It is played once and cleared, so a
        // later resume does not play it again.
        if (getActivity().getClass().getName().equalsIgnoreCase("com.briritro.framecapture.MainActivity")) {
            MainActivity mainActivity = ((MainActivity) getActivity());
            if (mainActivity.mAudiolocation != null) {
                playAudio(mainActivity.mAudiolocation);
                mainActivity.mAudiolocation = null;
            }
        }

        // This resumes a player that onPause() paused, and only that one. The progress loop is
        // posted again because updateProgress() let it lapse while paused.
        if (mMediaPlayer != null && mPausedOnPause) {

            mPausedOnPause = false;
            mMediaPlayer.start();

            showHideAudioPlayer(true);

            mProgressHandler.removeCallbacks(mProgressRunnable);
            mProgressHandler.postDelayed(mProgressRunnable, 1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (adView != null)
            adView.pause();

        // Library updates stop while paused, matching the addUpdateHandler call in onResume.
        mMediaLibrary.removeUpdateHandler(mHandler);
        SharedPreferences settings = getActivity().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("audiogridscroll", gridView.getFirstVisiblePosition());
        // commit() writes synchronously, so the position is stored before the fragment goes any
        // further.
        editor.commit();

        if (mMediaPlayer != null)
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mPausedOnPause = true;
            }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The receiver is registered in onViewCreated(), so it is paired with the view lifecycle
        // here. The player is released too, and loadAudio() creates a new one on next use.
        getActivity().unregisterReceiver(mScanReceiver);
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null)
            adView.destroy();
        // Releases any thread blocked in await() with a BrokenBarrierException, so it does not
        // wait forever on a gone fragment.
        mBarrier.reset();

        mAudioAdapter.clear();
        SharedPreferences settings = getActivity().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("audiogridscroll", 0);
        editor.commit();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.audio_player_image_play:
                // The play button toggles. After either branch the progress loop is restarted, and
                // updateProgress ends it at once if the player is now paused.
                if (mMediaPlayer.isPlaying()) {

                    mMediaPlayer.pause();
                    updatePlayer(false, mTitle, true);
                } else {
                    mMediaPlayer.start();

                    updatePlayer(true, mTitle, true);
                }

                mProgressHandler.removeCallbacks(mProgressRunnable);
                mProgressHandler.postDelayed(mProgressRunnable, 1);
                break;

            case R.id.audio_player_image_stop:

                // stop() and reset() return the player to idle, which lets the next loadAudio set
                // a new data source on the same instance.
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                showHideAudioPlayer(false);
                break;

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only landscape or portrait changes rebuild the banner. The old ad view is removed and
        // destroyed, and the list gets a zero bottom margin until onAdLoaded of the new one
        // restores it. The top margin is the player bar's measured height while it is visible.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            layout.removeView(adView);
            adView.destroy();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            layoutParams.setMargins(0, lAudioplayer.getVisibility() == View.VISIBLE ? lAudioplayer.getHeight() : 0, 0, 0);
            mSwipeRefreshLayout.setLayoutParams(layoutParams);
            createAdView();
        }
    }


    @Override
    public void onGridItemClick(GridView gridView, View view, int position, long id) {
        Media item = (Media) getListAdapter().getItem(position);
        if (item instanceof MediaExtend) {
            ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
            Util.AnimateView(getView(), false);
            MediaExtend mediaExtend = (MediaExtend) item;
            // Entering a group keeps the first getMediaTitleLength() characters of the group title
            // as mGroup, then shows only that group's medias.
            setGroup(mediaExtend.getTitle().substring(0, mediaExtend.getMediaTitleLength()));
            updateList(mediaExtend.getMedias());
        } else if (getActivity().getClass().getName().equalsIgnoreCase("com.briritro.framecapture.AudioSelectActivity")) {

            Intent intent = new Intent(getActivity(), RotateActivity.class);
            intent.putExtra("parameters", Uri.encode(((AudioSelectActivity) getActivity()).getVideoLocation().substring(7)) + " " + "1" + " " + "AUDIO" + " " + Uri.encode(item.getLocation().substring(7)));
            startActivity(intent);
            getActivity().finish();
        } else {

            // In every other activity the tapped track plays in the embedded player.
            playAudio(position);
        }
        super.onGridItemClick(gridView, view, position, id);
    }

    /**
     * Collects the location of every row, but loadAudio reads only the entry at position.
     */
    protected void playAudio(int position) {

        List<String> list = new ArrayList<String>();

        for (int i = 0; i < getListAdapter().getCount(); i++) {

            list.add(((Media) getListAdapter().getItem(i)).getLocation());
        }

        try {

            loadAudio(list, position, false);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays a single location as a one-item list at index 0; onResume uses it for MainActivity's
     * pending audio.
     */
    public void playAudio(String name) {

        List<String> list = new ArrayList<String>();
        list.add(name);
        try {

            loadAudio(list, 0, false);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the item was handled, so onContextItemSelected skips the superclass.
     */
    private boolean handleContextItemSelected(MenuItem item,
                                              final int position) {

        switch (item.getItemId()) {

            case R.id.video_list_rename:

                renameAudio(position);

                return true;

            case R.id.video_list_delete:

                // Shows a delete dialog. On confirmation the runnable removes the same row from
                // both the library list and the adapter.
                CommonDialogs.deleteMedia(getActivity(), mAudioAdapter.getItem(position).getLocation(), new FCRunnable() {

                    @Override
                    public void run(Object param) {

                        // The library is updated first because getItem(position) returns a
                        // different row once the adapter has removed this one.
                        mMediaLibrary.getMediaItems()
                                .remove(mAudioAdapter
                                        .getItem(position));
                        mAudioAdapter.remove(mAudioAdapter
                                .getItem(position));
                        mAudioAdapter.notifyDataSetChanged();
                    }
                }).show();

                return true;

            case R.id.video_list_share:

                shareAudio(position);
                return true;

            default:
                break;
        }
        return false;
    }

    private void renameAudio(final int position) {
        final EditText editTextRename;

        LayoutInflater inflater = LayoutInflater
                .from(FCApplication.getAppContext());
        View view = inflater.inflate(R.layout.alert_dialog_rename, null);
        editTextRename = view.findViewById(R.id.video_name_edit);

        final Media media = (Media) getListAdapter().getItem(position);

        final File file = new File(
                Uri.parse(media.getLocation()).getPath());
        String extension;
        // The extension is whatever follows the last dot. The name must contain a dot, or extensionStart
        // is 0 and the substring below gets an end index of -1.
        int extensionStart = file.getName().lastIndexOf(".") + 1;
        extension = file.getName().substring(extensionStart).toLowerCase();

        final String baseName = file.getName().substring(0, extensionStart - 1);

        editTextRename.setText(baseName);

        CommonDialogs.renameFile(getActivity(), file, view, new FCRunnable() {

            @Override
            public void run(Object param) {
                // The new name is the typed text plus the original extension, in the same folder.
                File newfile = new File(file.getParent().toString() + "/"
                        + editTextRename.getText() + "." + extension);

                // An existing target name is refused, and a failed renameTo only shows a toast, so
                // in both cases the list is left untouched.
                if (newfile.exists()) {

                    Toast.makeText(FCApplication.getAppContext(),getResources().getString(R.string.already_use),Toast.LENGTH_LONG).show();
                } else if (!file.renameTo(newfile)) {

                    Toast.makeText(FCApplication.getAppContext(),getResources().getString(R.string.no_rename),Toast.LENGTH_LONG).show();
                } else {

                    // The old path leaves the gallery and the new one is added. A failure to add
                    // is only logged.
                    CommonDialogs.removeFromGallery(file);
                    try {
                        Util.addToGallery(newfile, "Video");

                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }

                    // The replacement Media takes the old row's position in the adapter but is put
                    // at the front of the library list.
                    Media item = new Media(Util.pathToUri(newfile.getPath()), true);

                    // Library before adapter, for the same reason as in delete: getItem(position)
                    // must still return the old row.
                    mMediaLibrary.getMediaItems().remove(mAudioAdapter.getItem(position));
                    mAudioAdapter.remove(mAudioAdapter.getItem(position));

                    mAudioAdapter.insert(item, position);
                    mMediaLibrary.getMediaItems().add(0, item);

                    // The capture folder named after the old base name, under the "pf_destiny"
                    // folder (default: external storage plus "/FrameCapture"), is renamed to
                    // follow the new name.
                    String captures = PreferenceManager.getDefaultSharedPreferences(FCApplication.getAppContext()).getString("pf_destiny", Environment.getExternalStorageDirectory().getPath() + "/FrameCapture");
                    File captureFolder = new File(captures + "/" + baseName);
                    captureFolder.renameTo(new File(captures + "/" + editTextRename.getText()));

                    mAudioAdapter.notifyDataSetChanged();

                    MainActivity.itemRenamed(FCApplication.getAppContext());
                }
            }
        }).show();
    }

    private void shareAudio(int position) {

        Media media = (Media) getListAdapter().getItem(position);
        final Uri audioUri;
        try {
            // The stored location is URL-decoded before its path is used, so encoded characters
            // such as "%20" match the file on disk.
            audioUri = Uri.parse(URLDecoder.decode(media.getLocation(), "UTF-8"));
            final File file = new File(audioUri.getPath());

            int extensionStart = file.getName().lastIndexOf(".") + 1;
            final String extension = file.getName().substring(extensionStart).toLowerCase();

            // The MIME type comes from the lowercased extension after the last dot.
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType(mimeType);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The file is exposed through the app's FileProvider authority, and
            // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read it.
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(FCApplication.getAppContext(), "com.briritro.framecapture.provider", file));

            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_with)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        Media item = mAudioAdapter.getItem(info.position);
        // Group entries get no menu, so handleContextItemSelected only ever sees plain Media rows.
        if (item instanceof MediaExtend) {
            return;
        }
        getActivity().getMenuInflater().inflate(R.menu.audio_list, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        // The menu info is null when the menu did not come from the adapter; such items fall
        // through to the superclass.
        if (info != null)
            if (handleContextItemSelected(item, info.position))
                return true;

        return super.onContextItemSelected(item);
    }

    /**
     * Applies the handed-over item, then waits at the barrier for the caller's await(). An
     * interruption or a broken barrier simply ends the wait.
     */
    private void updateItem() {

        mAudioAdapter.update(mItemToUpdate);

        try {

            mBarrier.await();

        } catch (InterruptedException e) {

        } catch (BrokenBarrierException e) {

        }
    }

    /**
     * Rebuilds from the full set of library audio items; exceptions thrown while posting are
     * printed and the list stays as it was.
     */
    public void updateList() {

        ArrayList<Media> itemList = mMediaLibrary.getAudioItems();
        try {
            updateListAux(itemList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateList(List<Media> itemList) {
        try {
            updateListAux(itemList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a set group changes the activity title. An empty list posts nothing, so the adapter
     * keeps the rows it already had.
     */
    private void updateListAux(List<Media> itemList) {

        if (mGroup != null)
            ((MainActivity) getActivity()).setTitle(mGroup);
        if (itemList.size() > 0)


            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {

                    mAudioAdapter.clear();

                    try {
                        if (getActivity().getClass() != null) {
                            // Grouping needs no group selected, more than ten items and an
                            // activity other than AudioSelectActivity. For example, 11 items are
                            // grouped and 10 are shown flat.
                            if (mGroup == null && itemList.size() > 10
                                    && !getActivity().getClass().getName().equalsIgnoreCase("com.briritro.framecapture.AudioSelectActivity")) {
                                //Agrupar
                                List<MediaExtend> list = MediaExtend.group(itemList);
                                // Per-item change notifications are off while filling. sortAndNotify()
                                // sorts and notifies once at the end.
                                mAudioAdapter.setNotifyOnChange(false);
                                for (MediaExtend media : list) {
                                    // Each group adds its representative media, a MediaExtend
                                    // according to onGridItemClick, which opens the group when
                                    // tapped.
                                    mAudioAdapter.add(media.getMedia());
                                }
                            } else {
                                //No agrupar
                                mAudioAdapter.setNotifyOnChange(false);
                                for (Media media : itemList) {
                                    // Inside a group, only titles starting with the first six
                                    // characters of mGroup are kept, so mGroup must have at least
                                    // six characters here.
                                    if (mGroup == null || media.getTitle().startsWith(mGroup.substring(0, 6))) {
                                        mAudioAdapter.add(media);
                                    }
                                }
                            }
                        }
                    } catch (java.util.ConcurrentModificationException e) {
                        // If the source list changes during iteration, the rows added so far stay
                        // and are still sorted below.
                        Log.i(TAG, "Concurrent exception");
                    }

                    // Sorts and notifies once, after the fill with notifications off.
                    sortAndNotify();
                }
            });
    }

    @Override
    public void sortBy(int option) {
        // The adapter holds the sort option and applies it.
        mAudioAdapter.sortBy(option);
    }

    public void setGroup(String group) {
        mGroup = group;
    }

    public String getGroup() {
        return mGroup;
    }

    /**
     * May be called from any thread. The caller then calls await() and stays blocked until
     * updateItem on the handler side has applied the item and reached the barrier.
     */
    public void setItemToUpdate(Media item) {

        mItemToUpdate = item;
        mHandler.sendEmptyMessage(UPDATE_ITEM);
    }

    public void await() throws InterruptedException, BrokenBarrierException {
        mBarrier.await();
    }

    public void resetBarrier() {
        mBarrier.reset();
    }

    /**
     * A null context is ignored. The broadcast goes through the application context and reaches
     * every receiver registered for ACTION_SCAN_START, including this fragment's.
     */
    public static void actionScanStart(Context context) {
        if (context == null) {

            return;
        }

        final Intent intent = new Intent();
        intent.setAction(ACTION_SCAN_START);
        context.getApplicationContext().sendBroadcast(intent);
    }

    public static void actionScanStop(Context context) {
        if (context == null) {

            return;
        }

        final Intent intent = new Intent();
        intent.setAction(ACTION_SCAN_STOP);
        context.getApplicationContext().sendBroadcast(intent);
    }

    private static class AudioListHandler extends WeakHandler<AudioGridFragment> {

        public AudioListHandler(AudioGridFragment owner) {

            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {

            // Messages that arrive after the fragment is gone are dropped.
            AudioGridFragment listFragment = getOwner();

            if (listFragment == null) {

                return;
            }

            switch (msg.what) {

                case UPDATE_ITEM:

                    listFragment.updateItem();
                    break;

                // list update message sent by the media library
                case MediaLibrary.MEDIA_ITEMS_UPDATED:

                    listFragment.updateList();
                    break;

                default:

                    break;
            }
        }
    }

    private void sortAndNotify() {

        // Skipped when the fragment is detached, because getActivity() is null and runOnUiThread
        // could not be reached.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    mAudioAdapter.sort();
                    mAudioAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The list's top margin is the player bar's layout height while the bar is shown and 0 when it
     * is hidden. The bottom margin is Util's banner height converted from dp to px.
     */
    private void showHideAudioPlayer(boolean show) {
        bannerHeight = Util.getBannerHeightdp();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int bannerHeightPx = Util.convertDpToPx(bannerHeight);
        if (show) {
            lAudioplayer.setVisibility(View.VISIBLE);
        } else {
            lAudioplayer.setVisibility(View.GONE);
        }
        layoutParams.setMargins(0,  show ? lAudioplayer.getLayoutParams().height : 0, 0, bannerHeightPx);
        mSwipeRefreshLayout.setLayoutParams(layoutParams);

    }


    private void createAdView() {

        bannerHeight = Util.getBannerHeightdp();

        adView = new com.google.android.gms.ads.AdView(getActivity());
        adView.setAdUnitId(getResources().getString(R.string.my_ad_unit_id));


        // Banner height in dp selects the size: 90 gives LEADERBOARD, 60 gives FULL_BANNER and any
        // other value SMART_BANNER. The matching pixel height is stored for onAdLoaded.
        if (bannerHeight == 90) {
            adView.setAdSize(AdSize.LEADERBOARD);
            bannerHeightPixels = AdSize.LEADERBOARD.getHeightInPixels(getActivity());
        } else if (bannerHeight == 60) {
            adView.setAdSize(AdSize.FULL_BANNER);
            bannerHeightPixels = AdSize.FULL_BANNER.getHeightInPixels(getActivity());
        } else {
            adView.setAdSize(AdSize.SMART_BANNER);
            bannerHeightPixels = AdSize.SMART_BANNER.getHeightInPixels(getActivity());
        }


        adView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                Log.i("MAINACTIVITY", "onAdOpened");
            }

            @Override
            public void onAdLoaded() {
                // Once an ad loads, the list leaves room for the banner at the bottom and for the
                // player bar at the top if it is visible. A hidden ad layout is made visible.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(0, lAudioplayer.getVisibility() == View.VISIBLE ? lAudioplayer.getHeight() : 0, 0, bannerHeightPixels);
                mSwipeRefreshLayout.setLayoutParams(layoutParams);

                if (layout.getVisibility() == View.GONE) {
                    layout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.d("Error", "Error");
            }
        });


        // Requests from the listed device IDs are served test ads by the ads library.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("6F768FBED9D4CD9F6E07AF2BA7719E93")
                .addTestDevice("33CD2FE254A5ADE96B5D3B812DD96109")
                .addTestDevice("404ABCF71AA27D4D538568E2A52CE9BC")
                .addTestDevice("D8D1BF61022B5A54DE27613987C74C53")
                .addTestDevice("BAB9863766845F908E1440A319A40F45")
                .addTestDevice("FBDD634DBF8A2CB265D39929438ED1D5")
                .addTestDevice("B2EAC628D0CBBF9C16AD36812EE9C7A0")
                .build();

        // Added to the layout before loading, so a loaded ad appears in place.
        layout.addView(adView);


        adView.loadAd(adRequest);
    }


    public void updatePlayer(boolean isPlaying, String title,
                             boolean isAudio) {


        mSong.setText(title);
        if (isPlaying) {
            // The button shows the pause icon while playing and the play icon otherwise.
            mPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_pause));
        } else {
            mPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play));
        }
    }

    public void updateProgress(float progress, String time) {

        // Every call cancels the pending tick. Only while the player is playing does it update the
        // UI and schedule the next tick a second later, so pausing or stopping ends the loop by
        // itself. Example: 0.257 becomes seek bar value 25.
        mProgressHandler.removeCallbacks(mProgressRunnable);

        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {

            mSeekBar.setProgress((int) (progress * 100.0f));
            mTime.setText(time);
            mProgressHandler.postDelayed(mProgressRunnable, 1000);
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int position = 0;


        // Converts percent to milliseconds: progress 40 with a 200000 ms duration seeks to 80000.
        // Progress 0 seeks to the start.
        if (seekBar.getProgress() != 0) {
            position = (int) (mMediaPlayer.getDuration() * ((float) seekBar
                    .getProgress() / 100.0f));
        }

        mMediaPlayer.seekTo(position);
    }

    /**
     * Resets an existing player to idle and looks up the title in the database. It then
     * URL-decodes the location to a file, sets the data source and prepares synchronously;
     * playback itself starts in onPrepared.
     */
    public void loadAudio(List<String> list, int position, boolean autoplay) throws RemoteException {

        Log.v(TAG,
                "Loading position "
                        + Integer.valueOf(position).toString() + " in "
                        + list.toString());

        if (mMediaPlayer != null)
            mMediaPlayer.reset();


        // Only the entry at position is read; the title stored here is what updatePlayer shows.
        final Media item = DatabaseManager.getInstance(getActivity()).getMedia(getActivity(),list.get(position));
        mTitle = item.getTitle();



        File file = null;
        try {
            // The decoded path is turned back into a file URI for setDataSource, so "%20" in the
            // stored location becomes a real space.
            file = new File(Uri.parse(URLDecoder.decode(list.get(position), "UTF-8")).getPath());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }



        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }

        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);

        try {
            // A failed data source is only printed; prepare() below then fails and shows the "not
            // available" toast.
            mMediaPlayer.setDataSource(getActivity(), Uri.fromFile(file));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            mMediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Util.toaster(getActivity(), R.string.notavailable);
        } catch (IOException e) {
            e.printStackTrace();
            Util.toaster(getActivity(), R.string.notavailable);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        // Starts playback, shows the bar with the pause icon and starts the progress loop at 0.
        mMediaPlayer.start();

        updatePlayer(true, mTitle, true);
        showHideAudioPlayer(true);
        updateProgress(0.0f, Util.millisToString(0));

    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        if (mMediaPlayer != null) {
            // At the end of a track the player is stopped and the bar hidden; the next loadAudio
            // resets it before reuse.
            mMediaPlayer.stop();
            showHideAudioPlayer(false);
        }
    }
}
