/*
 * Makes three one-second videos and a one-second song with ffmpeg, installs them as device media
 * after a fresh start, opens SearchActivity from the action bar's search button and types into its
 * text field. Results match any title containing the typed text in any case. A video result starts
 * VideoPlayerActivity with a file URI, while an audio result sends an ACTION_PLAY_AUDIO Intent
 * back to MainActivity and finishes the search screen.
 */
package com.briritro.framecapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import device.DeviceMedia;

/** Typing filters the library by title; a video result opens the player, an audio one the Audio tab. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void findsHolidayVideosAndOpensTheResults() throws Exception {
        File dir = mFolder.getRoot();
        // Two titles contain "hol" in different case; Work contains it in neither.
        for (String title : new String[]{"Holiday beach", "Work", "holiday city"})
            MediaDatabaseTest.ffmpeg(dir, title + ".mp4", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10", "-c:v", "mpeg4");
        File song = MediaDatabaseTest.ffmpeg(dir, "Song.mp3", "-f", "lavfi", "-i", "sine=duration=1");
        FirstStart.fresh();
        DeviceMedia.install(dir);
        ActivityController<MainActivity> controller = FirstStart.acceptTerms();
        MainActivity main = controller.get();
        // Four items means the three videos and the song are all scanned before searching.
        VideoGridTest.waitFor(() -> !MediaLibrary.getInstance(main).isInprogress() && MediaLibrary.getInstance(main).getMediaItems().size() >= 4);
        // The search entry of the action bar is a button that calls MainActivity.searchClick.
        shadowOf(main).getOptionsMenu().findItem(R.id.ml_menu_search).getActionView().performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), opened.getComponent().getClassName());
        // The click only records the Intent, so SearchActivity is built from it.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, opened).setup().get();
        EditText text = search.findViewById(R.id.search_text);
        ListView results = search.findViewById(R.id.search_list);

        text.setText("hol");
        // "hol" matches only the two holiday titles, with Holiday beach first.
        assertEquals(2, results.getAdapter().getCount());
        assertEquals("Holiday beach", results.getAdapter().getItem(0));
        assertEquals("holiday city", results.getAdapter().getItem(1));
        results.performItemClick(null, 1, 1);
        Intent player = shadowOf(search).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player's extra is itemLocation, while the audio Intent below uses itemlocation in
        // lower case.
        assertEquals("file://" + new File(dir, "holiday city.mp4").getPath(), player.getStringExtra("itemLocation"));

        text.setText("SON");
        // "SON" leaves the song as the only match, at position 0.
        results.performItemClick(null, 0, 0);
        Intent audio = shadowOf(search).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_PLAY_AUDIO, audio.getAction());
        assertEquals("file://" + song.getPath(), audio.getStringExtra("itemlocation"));
        assertTrue(search.isFinishing());
        // The Intent reaches the running main screen through newIntent, which shows the Audio tab.
        controller.pause().newIntent(audio).resume();
        assertEquals("Audio", main.getSupportActionBar().getTitle().toString());
    }
}
