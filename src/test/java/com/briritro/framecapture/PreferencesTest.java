/*
 * Opens PreferencesActivity from the main screen's menu after a fresh first start, clicks the
 * set_format row to open its choice dialog, picks the dialog's second entry and reads back the
 * stored value.
 */
package com.briritro.framecapture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A setting chosen in Preferences is stored under the key and value that the frame capture reads. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void choosingPngStoresTheFormatTheCaptureReads() {
        FirstStart.fresh();
        MainActivity main = FirstStart.acceptTerms().get();
        PreferencesActivity prefs = FirstStart.openFromMenu(main, R.id.ml_menu_preferences, PreferencesActivity.class);

        ListView list = prefs.getListView();
        // Scans every row because the position of the set_format row isn't fixed.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("set_format".equals(((Preference) list.getAdapter().getItem(i)).getKey()))
                list.performItemClick(null, i, i);
        // The dialog only shows once the main looper runs its posted work.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the label at index 1 ties the stored "2" to PNG.
        assertEquals("PNG", dialog.getListView().getAdapter().getItem(1).toString());
        dialog.getListView().performItemClick(null, 1, 1);
        // Idling lets the choice be written before the shared preferences are read.
        shadowOf(Looper.getMainLooper()).idle();

        // VideoPlayerActivity.saveVideoFrame writes .jpg for "1" and .png otherwise.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(main).getString("set_format", "1"));
    }
}
