/*
 * Throws from a background thread so the app's uncaught-exception handling stores the trace. It
 * then starts the app through the terms screen and checks that MainActivity opens the crash report
 * activity with that trace. Sending starts a chooser around an ACTION_SEND intent carrying the
 * same text, finishes the report screen and shows a toast, and a later resume of MainActivity does
 * not show the report again.
 */
package com.briritro.framecapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** An uncaught exception is stored, shown once on the next start, and sent on request. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @Test
    public void theNextStartShowsTheTraceOnceAndSendsIt() throws Exception {
        FirstStart.fresh();
        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("crash for the report");
            }
        });
        crashing.start();
        // join makes sure the exception has been handled before the next start reads it.
        crashing.join();

        ActivityController<MainActivity> main = FirstStart.acceptTerms();
        Intent shown = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(FCCrashHandlerActivity.class.getName(), shown.getComponent().getClassName());
        // The recorded intent is replayed into a new FCCrashHandlerActivity, because Robolectric
        // records started activities without running them.
        FCCrashHandlerActivity crash = Robolectric.buildActivity(FCCrashHandlerActivity.class, shown).setup().get();
        String trace = ((TextView) crash.findViewById(R.id.crash_stacktrace)).getText().toString();
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: crash for the report"));
        // The trace must name this test class, where the exception was thrown.
        assertTrue(trace.contains("at com.briritro.framecapture.CrashReportTest"));

        crash.findViewById(R.id.crash_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = shadowOf(crash).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(trace, send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(crash.isFinishing());
        assertEquals(crash.getString(R.string.crash_dialog_ok_toast), ShadowToast.getTextOfLatestToast());

        main.pause().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }
}
