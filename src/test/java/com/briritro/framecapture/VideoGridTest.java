/*
 * Drives MainActivity's video list under Robolectric against real MP4 files that FFmpeg writes
 * into a temporary folder, which DeviceMedia then serves as the device's media. Each test makes
 * its videos before start(), so the first scan finds them. The helpers reach the list through the
 * fragment tagged "video" and its VideoListAdapter, building row views to read titles, subtitles
 * and thumbnails. waitFor runs the main looper while it polls, because the scan and the thumbnails
 * finish asynchronously; it is public and the gallery test uses it too.
 */
package com.briritro.framecapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import device.DeviceMedia;

/** The video list, and its rename, delete and share, run from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class VideoGridTest {
    /**
     * A fresh folder for each test's videos, removed by JUnit afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @After
    public void tearDown() {
        // Null when a test failed before start(); otherwise the activity is taken through pause,
        // stop and destroy.
        if (mController != null)
            mController.pause().stop().destroy();
    }

    /**
     * title.mp4 made from FFmpeg's lavfi testsrc, seconds long at 10 fps, size given as "WxH",
     * encoded as MPEG-4.
     */
    private File video(String title, int seconds, String size) throws Exception {
        return MediaDatabaseTest.ffmpeg(mFolder.getRoot(), title + ".mp4", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=" + size + ":rate=10", "-c:v", "mpeg4");
    }

    /**
     * Up to 400 tries, each running the main looper's pending work before checking, with 50 ms
     * sleeps between, so about 20 s plus the work. On timeout the condition is asserted once more
     * so the test fails there.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return;
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    private VideoGridFragment fragment() {
        return (VideoGridFragment) mActivity.getSupportFragmentManager().findFragmentByTag("video");
    }

    private VideoListAdapter adapter() {
        return (VideoListAdapter) fragment().getListAdapter();
    }

    /** Each row of main's video list as "title subtitle", once the scan is done and every row has its thumbnail. */
    static List<String> rows(MainActivity main) throws Exception {
        VideoGridFragment fragment = (VideoGridFragment) main.getSupportFragmentManager().findFragmentByTag("video");
        VideoListAdapter adapter = (VideoListAdapter) fragment.getListAdapter();
        // A scan that finds nothing never satisfies this, so an empty folder times out here.
        waitFor(() -> !MediaLibrary.getInstance(main).isInprogress() && adapter.getCount() > 0);
        // Waits until every item has a cached picture, so the rows built below carry their
        // thumbnails.
        waitFor(() -> {
            for (int i = 0; i < adapter.getCount(); i++)
                if (Util.getPictureFromCache(adapter.getItem(i)) == null)
                    return false;
            return true;
        });
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A new row view for each position, with no view to reuse.
            View row = adapter.getView(i, null, fragment.getGridView());
            rows.add(((TextView) row.findViewById(R.id.ml_item_title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.ml_item_subtitle)).getText());
        }
        return rows;
    }

    /**
     * The cast to BitmapDrawable fails if the row's thumbnail is not a bitmap.
     */
    private Bitmap thumbnail(int position) {
        View row = adapter().getView(position, null, fragment().getGridView());
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.ml_item_thumbnail)).getDrawable()).getBitmap();
    }

    /**
     * The media folder is installed before first start and the terms, so the scan that follows
     * sees it.
     */
    private void start() throws Exception {
        DeviceMedia.install(mFolder.getRoot());
        FirstStart.fresh();
        mController = FirstStart.acceptTerms();
        mActivity = mController.get();
    }

    /**
     * Selects an options menu item as if the user had picked it.
     */
    private void menu(int id) {
        shadowOf(mActivity).clickMenuItem(id);
    }

    @Test
    public void listsSortsGroupsAndRescansTheVideos() throws Exception {
        video("Beach", 3, "320x240");
        video("City", 1, "176x144");
        video("Zoo", 2, "640x360");
        start();
        // Initially sorted by title; each subtitle is the length as mm:ss, then "|" and the frame
        // size.
        assertEquals(List.of("Beach 00:03 | 320x240", "City 00:01 | 176x144", "Zoo 00:02 | 640x360"), rows(mActivity));
        // Each thumbnail is the file's own frame, 80 px high at the file's aspect.
        assertEquals(List.of(107, 98, 142), List.of(thumbnail(0).getWidth(), thumbnail(1).getWidth(), thumbnail(2).getWidth()));
        // The widths above follow from 80 px height: 320/240×80 ≈ 106.7 → 107, 176/144×80 ≈ 97.8 →
        // 98, 640/360×80 ≈ 142.2 → 142.
        assertEquals(80, thumbnail(0).getHeight());

        // By length the order is City (1 s), Zoo (2 s), Beach (3 s); picking the same sort again
        // reverses it.
        menu(R.id.ml_menu_sortby_length);
        assertEquals("City", adapter().getItem(0).getTitle());
        assertEquals("Beach", adapter().getItem(2).getTitle());
        menu(R.id.ml_menu_sortby_length);
        assertEquals("Beach", adapter().getItem(0).getTitle());

        // Seven titles share the prefix Holiday; Market and Park stand alone.
        for (String title : new String[]{"HolidayA", "HolidayB", "HolidayC", "HolidayD", "HolidayE", "HolidayF", "HolidayG", "Market"})
            video(title, 1, "160x120");
        video("Park", 1, "160x120");
        // The player stores where playback stopped; a rescan keeps it.
        String beach = Util.pathToUri(new File(mFolder.getRoot(), "Beach.mp4").getPath());
        // The stored position is keyed by the file's URI, the same key the library lookup below
        // uses.
        DatabaseManager.getInstance(mActivity).updateMedia(beach, DatabaseManager.mediaColumn.MEDIA_TIME, 1500L);
        // Installed again so the new files are visible before the refresh.
        DeviceMedia.install(mFolder.getRoot());
        menu(R.id.ml_menu_refresh);
        menu(R.id.ml_menu_sortby_name);
        // Six entries: Beach, City, one Holiday group for the seven HolidayX files, Market, Park
        // and Zoo. By name the group is at index 2.
        waitFor(() -> adapter().getCount() == 6);
        List<String> rows = rows(mActivity);
        assertEquals("Holiday 7 videos", rows.get(2));
        assertEquals(1500L, MediaLibrary.getInstance(mActivity).getMediaItem(beach).getTime());
        assertEquals(6, rows.size());

        GridView grid = fragment().getGridView();
        // Opening the group lists its seven videos and titles the action bar with the group name;
        // back returns to the six entries and the "Video" title.
        grid.performItemClick(null, 2, 0);
        waitFor(() -> adapter().getCount() == 7);
        assertEquals("Holiday", mActivity.getSupportActionBar().getTitle().toString());
        assertEquals("HolidayA 00:01 | 160x120", rows(mActivity).get(0));
        mActivity.onBackPressed();
        waitFor(() -> adapter().getCount() == 6);
        assertEquals("Video", mActivity.getSupportActionBar().getTitle().toString());
        // Position 0 is a single video, so the click starts the player with that item's location
        // in the "itemLocation" extra.
        grid.performItemClick(null, 0, 0);
        Intent play = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(adapter().getItem(0).getLocation(), play.getStringExtra("itemLocation"));
    }

    /**
     * Delivers a context menu choice for a list position straight to the activity, without opening
     * a menu: the item's menu info carries the position.
     */
    private void contextItem(int id, int position) {
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        mActivity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /**
     * A non-null name is typed into the rename dialog's field; null only confirms, as for delete.
     * The looper runs so the action completes before returning.
     */
    private void confirm(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (name != null)
            ((EditText) dialog.findViewById(R.id.video_name_edit)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renamesDeletesAndSharesAVideo() throws Exception {
        File alpha = video("Alpha", 1, "160x120");
        File beta = video("Beta", 2, "160x120");
        start();
        assertEquals(2, rows(mActivity).size());

        contextItem(R.id.video_list_rename, 0);
        // Renaming moves the file on disk, so Alpha.mp4 is gone.
        confirm("Gamma");
        assertFalse(alpha.exists());
        assertEquals("Gamma 00:01 | 160x120", rows(mActivity).get(0));

        contextItem(R.id.video_list_delete, 1);
        confirm(null);
        assertFalse(beta.exists());
        // Pausing and resuming lists the videos again, and the refresh rescans them; neither
        // brings the deleted Beta back.
        mController.pause().resume();
        assertEquals(List.of("Gamma 00:01 | 160x120"), rows(mActivity));
        menu(R.id.ml_menu_refresh);
        assertEquals(List.of("Gamma 00:01 | 160x120"), rows(mActivity));

        // Sharing starts a chooser around a send intent whose stream is a content URI for the
        // renamed file, typed video/mp4.
        contextItem(R.id.video_list_share, 0);
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue(uri.getPath().endsWith("/Gamma.mp4"));
    }
}
