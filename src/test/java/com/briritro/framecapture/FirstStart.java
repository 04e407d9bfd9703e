package com.briritro.framecapture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the launcher activity as a first-time user does: the terms come first, Accept opens the main screen. */
final class FirstStart {
    private FirstStart() {
    }

    /** A new install: the singletons forget the previous test's database; storage and the given permissions are granted. */
    static void fresh(String... granted) {
        ReflectionHelpers.setStaticField(DatabaseManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MediaLibrary.class, "mInstance", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
    }

    /** The start that finds the terms unaccepted: MainActivity finishes in onCreate, as a device destroys it unresumed. */
    static Intent startUnaccepted() {
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FCLicenceAndTermActivity.class.getName(), terms.getComponent().getClassName());
        return terms;
    }

    static ActivityController<MainActivity> acceptTerms() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(FCLicenceAndTermActivity.class, startUnaccepted()).setup().get()
                .findViewById(R.id.licence_accept).performClick();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** Taps a menu entry of the main screen and starts the activity it asks for. */
    static <T extends Activity> T openFromMenu(MainActivity main, int menuId, Class<T> activity) {
        shadowOf(main).clickMenuItem(menuId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }
}
