/*
 * Builds a Holiday capture folder of three PNGs beside an empty VideoFolder, points DeviceMedia at
 * their parent and opens the Captures drawer entry. Only the folder holding images is listed, with
 * its count of three files. Tapping it sends its path to GalleryActivity, and the share entry
 * sends every file. The delete entry, once confirmed, removes the folder from disk and from the
 * grid.
 */
package com.briritro.framecapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.briritro.framecapture.gallery.GalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import device.DeviceMedia;

@RunWith(RobolectricTestRunner.class)
public class DirectoryGridFragmentTest {

    /**
     * A long press opens the row's context menu as a dialog whose list entries are clicked by
     * index; here 2 shares and 1 deletes.
     */
    private void contextMenu(View row, int item) {
        row.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void capturesTabListsOpensSharesAndDeletesAFolder() throws Exception {
        File dir = CaptureImages.holiday();
        // The empty sibling folder must not be listed, so the grid count below is 1.
        new File(dir.getParentFile(), "VideoFolder").mkdirs();
        DeviceMedia.install(dir.getParentFile());
        Application app = RuntimeEnvironment.getApplication();
        FirstStart.fresh();
        MainActivity main = FirstStart.acceptTerms().get();
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(1);
        // One second of looper time lets the folder scan and grid fill finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        GridView grid = main.findViewById(android.R.id.list);
        assertEquals(1, grid.getCount());
        View row = grid.getChildAt(0);
        assertEquals("Holiday", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // trim allows padding around the count text.
        assertEquals("3", ((TextView) row.findViewById(R.id.n_files)).getText().toString().trim());

        shadowOf(grid).performItemClick(0);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), open.getComponent().getClassName());
        // The folder path travels in the "parameters" extra.
        assertEquals(dir.getPath(), open.getStringExtra("parameters"));

        contextMenu(row, 2);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(3, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        contextMenu(row, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dir.exists());
        assertEquals(0, grid.getCount());
    }
}
