package com.briritro.framecapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import device.DeviceMedia;

/** The player (play, step, scrub, resume), the frame capture, and a video opened from another app (ACTION_VIEW). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class VideoPlayerTest {
    /** testsrc's colour bars from left to right. */
    private static final int[] BARS = {Color.BLACK, Color.RED, Color.MAGENTA, Color.BLUE, Color.YELLOW, Color.GREEN, Color.CYAN, Color.WHITE};
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<VideoPlayerActivity> mController;
    private VideoPlayerActivity mPlayer;
    private VideoView mVideo;
    private CustomController mControls;
    private File mFile;

    @Before
    public void setUp() {
        FirstStart.fresh();
        // As MainActivity.onCreate does in the app's process before any video is opened.
        System.loadLibrary("enlace");
    }

    @After
    public void tearDown() {
        if (mController != null)
            leave();
    }

    /** Leaves the player; the host destroys the controller's surface as the window goes. */
    private void leave() {
        mController.pause().stop();
        if (mPlayer.prVideoRes != null)
            mControls.surfaceDestroyed(mControls.getHolder());
        mController.destroy();
        mController = null;
    }

    private File video(String title, int seconds, String size) throws Exception {
        return MediaDatabaseTest.ffmpeg(mFolder.getRoot(), title + ".mp4", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=" + size + ":rate=25", "-c:v", "libx264", "-pix_fmt", "yuv420p");
    }

    /** Opens the player as the video list does. */
    private void play(File video) {
        VideoPlayerActivity.start(mApp, Util.pathToUri(video.getPath()));
        open(shadowOf(mApp).getNextStartedActivity(), video);
    }

    /**
     * Starts the player, then does the host's part: the player reports the file's length, the
     * controller's surface comes up and is drawn once, which places the buttons.
     */
    private void open(Intent intent, File video) {
        mFile = video;
        mController = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        mPlayer = mController.get();
        shadowOf(Looper.getMainLooper()).idle();
        mVideo = mPlayer.findViewById(R.id.videoview1);
        mControls = mPlayer.findViewById(R.id.customController);
        if (mPlayer.prVideoRes == null)
            return;
        shadowOf(mVideo).setDuration((int) DeviceMedia.add(video).duration);
        mControls.surfaceCreated(mControls.getHolder());
        mControls.surfaceChanged(mControls.getHolder(), PixelFormat.TRANSLUCENT, mControls.getWidth(), mControls.getHeight());
        draw();
    }

    private void draw() {
        mControls.onDraw(new Canvas(Bitmap.createBitmap(mControls.getWidth(), mControls.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        mControls.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tap(float left, float top) {
        touch(MotionEvent.ACTION_DOWN, left + 2, top + 2);
        touch(MotionEvent.ACTION_UP, left + 2, top + 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the playback row, after which the frame at ms shows. */
    private void press(float left, int ms) throws Exception {
        tap(left, mControls.minY);
        assertEquals(ms, mControls.tSeek);
        assertShows(ms);
    }

    /** The frame shown is FFmpeg's own decoding of the video at ms, bar under 1 % of its pixels. */
    private void assertShows(int ms) throws Exception {
        File raw = MediaDatabaseTest.ffmpeg(mFolder.getRoot(), "frame.raw", "-ss", String.valueOf(ms / 1000.0), "-i",
                mFile.getPath(), "-frames:v", "1", "-sws_flags", "bilinear", "-f", "rawvideo", "-pix_fmt", "rgb565le");
        byte[] expected = Files.readAllBytes(raw.toPath());
        ByteBuffer shown = ByteBuffer.allocate(expected.length);
        mControls.mFrame.copyPixelsToBuffer(shown);
        int differ = 0;
        for (int i = 0; i < expected.length; i += 2)
            if (expected[i] != shown.get(i) || expected[i + 1] != shown.get(i + 1))
                differ++;
        assertTrue(differ + " pixels differ", differ < expected.length / 200);
    }

    /** The only image saved under folder/title, after checking the colour bars near its bottom edge. */
    private Bitmap savedImage(File folder, String title, String extension) {
        File[] files = new File(folder, title).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("\\d{13,14}\\." + extension));
        Bitmap image = BitmapFactory.decodeFile(files[0].getPath());
        for (int i = 0; i < BARS.length; i++) {
            int pixel = image.getPixel(image.getWidth() * (2 * i + 1) / 16, image.getHeight() - 10);
            assertTrue("bar " + i, Math.abs(Color.red(pixel) - Color.red(BARS[i])) + Math.abs(Color.green(pixel) - Color.green(BARS[i]))
                    + Math.abs(Color.blue(pixel) - Color.blue(BARS[i])) < 60);
        }
        return image;
    }

    /** Light pixels in the black bar's top left corner, where the time stamp goes. */
    private static int stampPixels(Bitmap image) {
        int light = 0;
        for (int x = 5; x < image.getWidth() / 8; x++)
            for (int y = 0; y < 14; y++)
                if (Color.green(image.getPixel(x, y)) > 128)
                    light++;
        return light;
    }

    @Test
    public void playsPausesStepsAndScrubs() throws Exception {
        play(video("Clip", 2, "320x240"));
        assertTrue(mVideo.isPlaying());
        mVideo.seekTo(600);
        press(mControls.minXpp, 600);
        assertFalse(mVideo.isPlaying());

        // One frame of a 25 fps video is 40 ms.
        press(mControls.minXforwd, 640);
        press(mControls.minXback, 600);
        // A tenth of 2 s is under the smallest jump, 500 ms; 1.1 s falls between frames.
        press(mControls.minXfastforwd, 1120);
        press(mControls.minXfastback, 640);

        // Dragging along the progress bar to 40 % shows the frame at 0.8 s; play goes on from there.
        float x = mControls.getWidth() * 0.4f, y = mControls.maxY + 5;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        assertEquals(800, mControls.tSeek);
        assertShows(800);
        tap(mControls.minXpp, mControls.minY);
        assertTrue(mVideo.isPlaying());
        assertEquals(800, mVideo.getCurrentPosition());
    }

    @Test
    public void stepsStopAtBothEndsAndJumpByATenth() throws Exception {
        play(video("Long", 10, "160x120"));
        press(mControls.minXpp, 0);
        // Nothing is held before the first frame, so back is off.
        assertEquals(1, mControls.heldFrames);
        press(mControls.minXback, 0);

        press(mControls.minXfastforwd, 1000);
        for (int i = 0; i < 8; i++)
            tap(mControls.minXfastforwd, mControls.minY);
        // Past the end is the last frame, and there forward stays.
        press(mControls.minXfastforwd, 9960);
        press(mControls.minXforwd, 9960);
        press(mControls.minXback, 9920);

        press(mControls.minXfastback, 8920);
        for (int i = 0; i < 8; i++)
            tap(mControls.minXfastback, mControls.minY);
        press(mControls.minXfastback, 0);
    }

    @Test
    public void resumesWhereItWasLeftUnlessNearTheEnd() throws Exception {
        File clip = video("Long", 10, "160x120");
        DeviceMedia.install(mFolder.getRoot());
        // Stored as the media scan stores it.
        new Media(Util.pathToUri(clip.getPath()), true);
        play(clip);
        mVideo.seekTo(5000);
        leave();
        play(clip);
        assertEquals(5000, mVideo.getCurrentPosition());

        mVideo.seekTo(8500);
        leave();
        play(clip);
        assertEquals(0, mVideo.getCurrentPosition());
    }

    @Test
    public void capturesTheShownFrameIntoTheCaptureFolder() throws Exception {
        play(video("Clip", 2, "320x240"));
        mVideo.seekTo(600);
        tap(mControls.minXpp, mControls.minY);
        tap(mControls.minXcapture, mControls.minYactions);

        Bitmap image = savedImage(new File(Environment.getExternalStorageDirectory(), "FrameCapture"), "Clip", "jpg");
        assertEquals(320, image.getWidth());
        assertEquals(240, image.getHeight());
        assertEquals(0, stampPixels(image));
        // The capture flies to the folder icon over the frames the surface draws.
        assertTrue(mControls.animationIsPlaying);
        for (int i = 0; i < 1000 && mControls.animationIsPlaying; i++)
            draw();
        assertFalse(mControls.animationIsPlaying);

        DirectoryAdapter captures = new DirectoryAdapter();
        assertEquals(1, captures.getCount());
        assertEquals("Clip", ((TextView) captures.getView(0, null, new FrameLayout(mApp)).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void captureFollowsTheSettings() throws Exception {
        File folder = mFolder.newFolder("Shots");
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("pf_destiny", folder.getPath())
                .putString("set_format", "2").putString("set_resolution", "4").putBoolean("pf_add_time", true)
                .putBoolean("pf_disable_animation", true).commit();
        play(video("Big", 2, "640x480"));
        // Captured while playing: the frame at the playing position.
        mVideo.seekTo(600);
        tap(mControls.minXcapture, mControls.minYactions);

        Bitmap image = savedImage(folder, "Big", "png");
        assertEquals(320, image.getWidth());
        assertEquals(240, image.getHeight());
        assertTrue(stampPixels(image) > 10);
        assertFalse(mControls.animationIsPlaying);
        assertEquals(mApp.getString(R.string.text_animation_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileThatIsNoVideoOrALinkToNoFileShowsTheErrorAndCloses() throws Exception {
        DeviceMedia.install(mFolder.getRoot());
        File text = mFolder.newFile("Notes.mp4");
        Files.writeString(text.toPath(), "not a video\n");
        VideoPlayerActivity.start(mApp, Util.pathToUri(text.getPath()));
        // Then a content link that the media provider has no row for.
        for (Intent intent : new Intent[]{shadowOf(mApp).getNextStartedActivity(),
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/video/media/9"))}) {
            open(intent, text);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(mPlayer.isFinishing());
            leave();
        }
    }

    @Test
    public void playsAVideoOpenedFromAnotherApp() throws Exception {
        File clip = video("Shared clip", 2, "320x240");
        DeviceMedia.install(mFolder.getRoot());
        for (Uri uri : new Uri[]{Uri.fromFile(clip), Uri.parse("content://media/external/video/media/1")}) {
            open(new Intent(Intent.ACTION_VIEW, uri), clip);
            assertEquals(clip.getPath(), shadowOf(mVideo).getVideoPath());
            assertTrue(mVideo.isPlaying());
            mVideo.seekTo(1000);
            tap(mControls.minXpp, mControls.minY);
            assertShows(1000);
            leave();
        }
    }
}
