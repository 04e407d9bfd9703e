/*
 * Opens the About screen from the main screen's menu after a first start, then switches between
 * its version view and its licence view with the two buttons. Each switch must replace the other
 * view's widgets, so a lookup of the view just left returns null.
 */
package com.briritro.framecapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** About shows the version, and its licence page, one at a time. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void showsTheVersionAndTheLicencesWithLinks() {
        FirstStart.fresh();
        MainActivity main = FirstStart.acceptTerms().get();
        AboutActivity about = FirstStart.openFromMenu(main, R.id.ml_menu_about, AboutActivity.class);
        // versionName of the manifest is 1.0.
        assertEquals("v1.0", ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString());

        about.findViewById(R.id.about_button_licence).performClick();
        // Idling runs whatever the click queued on the main looper before the lookups below.
        shadowOf(Looper.getMainLooper()).idle();
        // A null lookup shows the version view has left the hierarchy, not merely been hidden.
        assertNull(about.findViewById(R.id.textViewVersion));
        TextView licence = about.findViewById(R.id.licensetextview);
        assertTrue(licence.getMovementMethod() instanceof LinkMovementMethod);
        // Indexes 0 and 1 assume at least two URL spans in the licence text; fewer would throw
        // ArrayIndexOutOfBoundsException before the assertions.
        URLSpan[] links = ((Spanned) licence.getText()).getSpans(0, licence.length(), URLSpan.class);
        assertEquals("https://ffmpeg.org/legal.html", links[0].getURL());
        assertEquals("https://www.apache.org/licenses/LICENSE-2.0", links[1].getURL());

        // The main button returns to the version view, checked the same way as at the start.
        about.findViewById(R.id.about_button_main).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(about.findViewById(R.id.licensetextview));
        assertEquals("v1.0", ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString());
    }
}
