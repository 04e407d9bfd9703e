/*
 * Starts MainActivity on a fresh install, which opens the terms instead, and leaves them with
 * Back; the next start shows the terms again, and Accept leads to the main screen. The test then
 * checks the Video title and fragment, the four drawer entries in order, and that a later start of
 * MainActivity neither finishes nor opens the terms.
 */
package com.briritro.framecapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The terms come first until the user accepts them, then the main screen opens on the Video tab. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTermsTest {
    @Test
    public void termsUntilAcceptedThenTheVideoTab() {
        Application app = RuntimeEnvironment.getApplication();
        FirstStart.fresh();
        ActivityController<FCLicenceAndTermActivity> left =
                Robolectric.buildActivity(FCLicenceAndTermActivity.class, FirstStart.startUnaccepted()).setup();
        // Back finishes the terms screen without accepting.
        left.get().onBackPressed();
        assertTrue(left.get().isFinishing());

        // Left without accepting, so the next start shows the terms again before the main screen.
        MainActivity main = FirstStart.acceptTerms().get();
        assertEquals("Video", main.getSupportActionBar().getTitle().toString());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("video"));
        ListAdapter drawer = ((ListView) main.findViewById(R.id.left_drawer)).getAdapter();
        String[] entries = {"Video", "Captures", "Audio", "Record screen"};
        assertEquals(entries.length, drawer.getCount());
        for (int i = 0; i < entries.length; i++)
            assertEquals(entries[i], ((MenuDrawerItem) drawer.getItem(i)).getTitle());
        // An empty queue shows that opening the main screen started nothing further, such as the
        // terms.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A plain launch after acceptance stays open, so the acceptance is remembered.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(next.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
