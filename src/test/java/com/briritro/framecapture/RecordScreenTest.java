package com.briritro.framecapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ListView;

import com.briritro.framecapture.services.CaptureService;
import com.briritro.framecapture.services.RecordRequest;
import com.briritro.framecapture.services.RecordRequestTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import device.DeviceMedia;

/** The drawer's Record screen entry, consent, the notification's Cancel and Record, and the stop tap. */
@RunWith(RobolectricTestRunner.class)
public class RecordScreenTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private ServiceController<CaptureService> mService;

    @Before
    public void setUp() {
        FirstStart.fresh();
        // As on a device for the app's targetSdk 28: MediaProjection's callback rule (Android 14) is off.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("pf_destiny", new File(mFolder.getRoot(), "FrameCapture").getPath())
                .putString("set_scr_resolution", "3").putString("set_scr_bitrate", "4096").commit();
        DeviceMedia.install(mFolder.getRoot());
        newService();
    }

    /** The host binds the service the activity asks for; a service left unbound and stopped is gone. */
    private void newService() {
        if (mService != null)
            mService.destroy();
        mService = Robolectric.buildService(CaptureService.class).create();
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, CaptureService.class), mService.get().onBind(null));
    }

    @After
    public void tearDown() {
        if (mController != null)
            mController.pause().stop().destroy();
        mService.destroy();
        Compatibility.clearOverrides();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    /** Taps the drawer's fourth entry; once bound, the activity asks for screen-capture consent. */
    private ShadowActivity.IntentForResult recordScreen() {
        newService();
        ((ListView) mActivity.findViewById(R.id.left_drawer)).performItemClick(null, 3, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        return consent;
    }

    private int bindings() {
        return shadowOf(mApp).getBoundServiceConnections().size();
    }

    private void start(ActivityController<MainActivity> main) {
        mController = main;
        mActivity = main.get();
    }

    /** After the stop, the Video tab shows the screen-recordings group with the recording in it. */
    private void assertRecordingListed(File output) throws Exception {
        VideoGridTest.waitFor(() -> !MediaLibrary.getInstance(mApp).isInprogress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        VideoGridFragment fragment = (VideoGridFragment) mActivity.getSupportFragmentManager().findFragmentByTag("video");
        VideoGridTest.waitFor(() -> fragment.getGroup() != null && fragment.getListAdapter().getCount() == 1);
        assertTrue(fragment.getGroup().startsWith("SCRFrameCapture"));
        assertEquals(output.getName().replace(".mp4", ""), ((Media) fragment.getListAdapter().getItem(0)).getTitle());
    }

    private static File recording(File folder, String name) throws Exception {
        return MediaDatabaseTest.ffmpeg(folder, name, "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10", "-c:v", "mpeg4");
    }

    @Test
    public void recordsFromTheNotificationAndListsTheRecording() throws Exception {
        start(FirstStart.acceptTerms());

        // The microphone is asked for; a refusal offers the app's settings.
        ((ListView) mActivity.findViewById(R.id.left_drawer)).performItemClick(null, 3, 0);
        assertEquals(Util.REQUEST_AUDIO_RECORD, shadowOf(mActivity).getLastRequestedPermission().requestCode);
        shadowOf(mActivity).clearNextStartedActivities();
        mActivity.onRequestPermissionsResult(Util.REQUEST_AUDIO_RECORD, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(mActivity).getNextStartedActivity().getAction());

        // Granted: the service is bound and consent asked; refused consent unbinds.
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mActivity.onRequestPermissionsResult(Util.REQUEST_AUDIO_RECORD, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(mActivity).getNextStartedActivityForResult();
        shadowOf(mActivity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, bindings());

        // Consent given: the notification offers Cancel and Record; Cancel records nothing and unbinds.
        shadowOf(mActivity).receiveResult(recordScreen().intent, Activity.RESULT_OK, RecordRequestTest.consent());
        assertEquals(1, bindings());
        Notification.Action[] actions = notification().actions;
        assertEquals("Cancel", actions[0].title.toString());
        actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notification());
        assertNull(ReflectionHelpers.getField(mService.get(), "mMediaRecorder"));
        assertEquals(0, bindings());

        // Record: half the real screen size at 4096 kbit/s into <pf_destiny>/VideoFolder.
        shadowOf(mActivity).receiveResult(recordScreen().intent, Activity.RESULT_OK, RecordRequestTest.consent());
        actions = notification().actions;
        assertEquals("Record", actions[1].title.toString());
        mService.withIntent(shadowOf(actions[1].actionIntent).getSavedIntent()).startCommand(0, 1);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(mService.get(), "mMediaRecorder"));
        Point screen = new Point();
        ((WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(screen);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(101, shadowOf(mService.get()).getLastForegroundNotificationId());
        assertEquals(screen.x / 2, recorder.getVideoWidth());
        assertEquals(screen.y / 2, recorder.getVideoHeight());
        assertEquals(4096000, recorder.getVideoEncodingBitRate());
        File output = new File(recorder.getOutputPath());
        assertEquals(new File(mFolder.getRoot(), "FrameCapture/VideoFolder"), output.getParentFile());
        assertTrue(output.getName().matches("SCRFrameCapture_\\d{8}_\\d{6}\\.mp4"));
        assertTrue(output.getParentFile().isDirectory());
        // Each second the notification switches between its two looks.
        VideoGridTest.waitFor(() -> notification().getSmallIcon().getResId() == R.drawable.aux_ic_record);

        // The recorder's file (the shadow writes none); the stop tap lists it and opens its group.
        recording(output.getParentFile(), output.getName());
        mController.newIntent(shadowOf(notification().contentIntent).getSavedIntent());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertRecordingListed(output);
        assertNull(notification());
        assertEquals(0, bindings());
    }

    @Test
    public void aColdStartFromTheStopTapAddsTheRecording() throws Exception {
        FirstStart.acceptTerms().pause().stop().destroy();
        MediaLibrary library = MediaLibrary.getInstance(mApp);
        VideoGridTest.waitFor(() -> !library.isInprogress());
        // Made after the device's scan: only the stop tap's gallery insert makes it known.
        File output = recording(mFolder.newFolder("FrameCapture", "VideoFolder"), "SCRFrameCapture_20260101_120000.mp4");
        // A slow scan: it waits to write the library's list while this thread reads it; the stop tap returns meanwhile.
        ReentrantReadWriteLock list = ReflectionHelpers.getField(library, "mItemListLock");
        list.readLock().lock();
        // A stop tap that waited for the scan would never return: after 20 s the scan is forgotten.
        CountDownLatch returned = new CountDownLatch(1);
        new Thread(() -> {
            try {
                if (!returned.await(20, TimeUnit.SECONDS))
                    library.mLoadingThread = null;
            } catch (InterruptedException ignored) {
            }
        }).start();
        start(Robolectric.buildActivity(MainActivity.class, new Intent(mApp, MainActivity.class)
                .setAction(MainActivity.ACTION_STOP_RECORD).putExtra("OUTPUTFILE", output.getPath())).setup());
        returned.countDown();
        assertTrue(library.isInprogress());
        list.readLock().unlock();
        assertRecordingListed(output);
    }

    /** Consent answered after the screen was recreated is recorded; only the new screen holds the service. */
    @Test
    public void consentAfterARecreationRecords() throws Exception {
        start(FirstStart.acceptTerms());
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recordScreen();
        mController.recreate();
        mActivity = mController.get();
        mActivity.onActivityResult(1, Activity.RESULT_OK, RecordRequestTest.consent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Record", notification().actions[1].title.toString());
        assertEquals(1, bindings());
        assertEquals(Collections.singleton(mActivity), ReflectionHelpers.getField(mService.get(), "listeners"));
    }

    /** A timed request whose recording never started leaves the service waiting for the Record tap. */
    @Test
    public void aTimedRequestNeverRecordedStopsNothing() {
        mService.get().record(new RecordRequest.Builder(Activity.RESULT_OK, RecordRequestTest.consent()).durationMs(1000).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Record", notification().actions[1].title.toString());
    }
}
