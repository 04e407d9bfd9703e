/*
 * Before each test, writes three sine-tone m4a files of 2, 4 and 6 seconds into a temporary
 * folder, points DeviceMedia at it, and starts MainActivity through the terms screen. It then
 * waits for MediaLibrary's loading thread so the list is filled. The helpers switch to the audio
 * drawer entry, read the grid rows as "title subtitle;" text, reach the audio fragment's
 * MediaPlayer by reflection and pick context menu entries by index. Each test drives the list, its
 * player bar, rename, delete, share, the sort menu or the play-audio intent, and checks the files,
 * rows and player state that result.
 */
package com.briritro.framecapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import device.DeviceMedia;

/** The audio list, its player bar, rename, delete, share and sort, and the PlayAudio intent, from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AudioGridTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private File mFolder;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mFolder = mTemp.getRoot();
        String[] names = {"alpha_tone", "beta_tone", "gamma_tone"};
        // Durations are 2*i+2 seconds, so alpha, beta and gamma last 2, 4 and 6 s, shown as 00:02,
        // 00:04 and 00:06, which makes length order match name order.
        for (int i = 0; i < 3; i++)
            MediaDatabaseTest.ffmpeg(mFolder, names[i] + ".m4a", "-f", "lavfi", "-i", "sine=duration=" + (2 * i + 2));
        DeviceMedia.install(mFolder);
        FirstStart.fresh();
        mController = FirstStart.acceptTerms();
        mActivity = mController.get();
        // join waits for the library's background load, so every row exists when the tab is shown.
        MediaLibrary.getInstance(mActivity).mLoadingThread.join();
        idle(0);
    }

    @After
    public void tearDown() {
        // Runs the activity through pause, stop and destroy so each test ends with it torn down.
        mController.pause().stop().destroy();
    }

    private void idle(long millis) {
        // idleFor advances the main looper's clock by the given time and runs every task that
        // falls due in that span; 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void showAudioTab() {
        ((ListView) mActivity.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        idle(0);
    }

    private GridView grid() {
        return mActivity.findViewById(android.R.id.list);
    }

    /**
     * Builds one "title subtitle;" piece per laid-out child in grid order, so one string
     * comparison checks both order and durations.
     */
    private String rows() {
        String rows = "";
        for (int i = 0; i < grid().getChildCount(); i++) {
            View row = grid().getChildAt(i);
            rows += ((TextView) row.findViewById(R.id.ml_item_title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.ml_item_subtitle)).getText() + ";";
        }
        return rows;
    }

    private MediaPlayer player() {
        // The fragment tagged "audio" holds its player in the private field mMediaPlayer, read by
        // reflection so the tests see the same object the screen uses.
        return ReflectionHelpers.getField(mActivity.getSupportFragmentManager().findFragmentByTag("audio"), "mMediaPlayer");
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private void sortBy(int item) {
        // clickMenuItem delivers the options menu item to the activity as a tap would.
        shadowOf(mActivity).clickMenuItem(item);
        idle(0);
    }

    private void contextMenu(int position, int item) {
        // The context menu shows as an AlertDialog whose list items are clicked by index; these
        // tests use 0 for rename, 1 for delete and 2 for share.
        grid().showContextMenuForChild(grid().getChildAt(position));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(0);
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void listsAudioAndSorts() {
        showAudioTab();
        assertEquals("alpha_tone 00:02;beta_tone 00:04;gamma_tone 00:06;", rows());
        // The first tap on length sorts ascending, which here equals name order; the second tap
        // reverses it.
        sortBy(R.id.ml_menu_sortby_length);
        assertEquals("alpha_tone 00:02;beta_tone 00:04;gamma_tone 00:06;", rows());
        sortBy(R.id.ml_menu_sortby_length);
        assertEquals("gamma_tone 00:06;beta_tone 00:04;alpha_tone 00:02;", rows());
        // Name order toggles the same way: ascending, then descending on the second tap.
        sortBy(R.id.ml_menu_sortby_name);
        assertEquals("alpha_tone 00:02;beta_tone 00:04;gamma_tone 00:06;", rows());
        sortBy(R.id.ml_menu_sortby_name);
        assertEquals("gamma_tone 00:06;beta_tone 00:04;alpha_tone 00:02;", rows());
        sortBy(R.id.ml_menu_sortby_date);
        // Date sort is not available for audio and only shows a toast.
        assertEquals(mActivity.getString(R.string.notavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsPausesSeeksAndResumes() {
        showAudioTab();
        // Taps the second row, beta_tone, the 4 s track.
        grid().performItemClick(grid().getChildAt(1), 1, 1);
        // Advances the clock so playback starts and the player bar is shown and updated.
        idle(1500);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.l_layout_audio_play).getVisibility());
        assertEquals("beta_tone", text(R.id.audio_player_title));
        assertEquals("00:01", text(R.id.audio_player_time_down));
        ImageView play = mActivity.findViewById(R.id.audio_player_image_play);
        play.performClick();
        // The first tap pauses the playing track and the icon then offers play; the second resumes
        // it and shows pause.
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_action_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.ic_action_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        SeekBar seek = mActivity.findViewById(R.id.audio_player_seek);
        // Tapping the middle of the bar seeks to half of the 4 s track, so the position is 2000 ms
        // within 200 ms.
        float x = seek.getWidth() / 2f, y = seek.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
        assertEquals(2000, player().getCurrentPosition(), 200);
        // Pausing the activity pauses playback, and resuming restarts it because it was playing
        // when left.
        mController.pause();
        assertFalse(player().isPlaying());
        mController.resume();
        assertTrue(player().isPlaying());
        mActivity.findViewById(R.id.audio_player_image_stop).performClick();
        assertEquals(View.GONE, mActivity.findViewById(R.id.l_layout_audio_play).getVisibility());
    }

    @Test
    public void pausedOrStoppedAudioStaysSoOnReturnAndLeavingReleasesIt() {
        showAudioTab();
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        idle(500);
        mActivity.findViewById(R.id.audio_player_image_play).performClick();
        mController.pause().resume();
        assertFalse(player().isPlaying());
        mActivity.findViewById(R.id.audio_player_image_stop).performClick();
        mController.pause().resume();
        assertEquals(View.GONE, mActivity.findViewById(R.id.l_layout_audio_play).getVisibility());
        // The player is kept before leaving the tab, because the fragment it is read from is about
        // to be replaced.
        MediaPlayer played = player();
        ((ListView) mActivity.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
        idle(0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
    }

    @Test
    public void renamesFileAndRow() {
        showAudioTab();
        // Renaming beta_tone to a name already in use is refused with a toast and leaves the file
        // in place.
        contextMenu(1, 0);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.video_name_edit)).setText("alpha_tone");
        confirm();
        assertEquals(mActivity.getString(R.string.already_use), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(mFolder, "beta_tone.m4a").exists());
        // A free name renames the file, and in name order delta_tone still falls between alpha and
        // gamma.
        contextMenu(1, 0);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.video_name_edit)).setText("delta_tone");
        confirm();
        assertFalse(new File(mFolder, "beta_tone.m4a").exists());
        assertTrue(new File(mFolder, "delta_tone.m4a").exists());
        assertEquals("alpha_tone 00:02;delta_tone 00:04;gamma_tone 00:06;", rows());
    }

    @Test
    public void renamedFileNamedAfterItsFolderKeepsTheFolder() throws Exception {
        // Adds a 1 s file whose base name equals the temporary folder's own name, then reloads the
        // library; contextMenu(3, 0) expects it as the fourth row.
        MediaDatabaseTest.ffmpeg(mFolder, mFolder.getName() + ".m4a", "-f", "lavfi", "-i", "sine=duration=1");
        DeviceMedia.install(mFolder);
        MediaLibrary.getInstance(mActivity).loadMediaItems(mActivity);
        MediaLibrary.getInstance(mActivity).mLoadingThread.join();
        showAudioTab();
        contextMenu(3, 0);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.video_name_edit)).setText("song");
        confirm();
        // The new location must keep the folder part of the path and change only the file name,
        // giving song.m4a in the same folder.
        assertEquals("file://" + new File(mFolder, "song.m4a").getPath(), ((Media) grid().getItemAtPosition(3)).getLocation());
    }

    @Test
    public void deletesFileAndRowForGood() {
        showAudioTab();
        // Delete first asks for confirmation, and the file stays until the positive button is
        // pressed.
        contextMenu(1, 1);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(new File(mFolder, "beta_tone.m4a").exists());
        confirm();
        assertFalse(new File(mFolder, "beta_tone.m4a").exists());
        assertEquals("alpha_tone 00:02;gamma_tone 00:06;", rows());
        // A pause and resume cycle must not bring the deleted row back.
        mController.pause().resume();
        idle(0);
        assertEquals("alpha_tone 00:02;gamma_tone 00:06;", rows());
    }

    @Test
    public void sharesContentUri() {
        showAudioTab();
        // Share on gamma_tone starts a chooser whose wrapped intent carries a stream with the
        // content scheme, not a file path, ending in the file name.
        contextMenu(2, 2);
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue(uri.getPath().endsWith("/gamma_tone.m4a"));
    }

    @Test
    public void playAudioIntentShowsAudioTabAndPlays() {
        String location = "file://" + new File(mFolder, "gamma_tone.m4a").getPath();
        // Delivers ACTION_PLAY_AUDIO with the file location in the itemlocation extra to the
        // running activity between pause and resume, the order in which an intent reaches an
        // existing activity.
        mController.pause().newIntent(new Intent(MainActivity.ACTION_PLAY_AUDIO).putExtra("itemlocation", location)).resume();
        idle(0);
        // The intent selects the audio drawer entry, loads gamma_tone into the player and starts
        // it.
        assertTrue(((ListView) mActivity.findViewById(R.id.left_drawer)).isItemChecked(2));
        assertEquals("gamma_tone", text(R.id.audio_player_title));
        assertTrue(player().isPlaying());
    }
}
