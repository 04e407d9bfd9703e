/*
 * Builds real media with ffmpeg in a temporary folder: a ten-second 320x240 clip with sine audio,
 * and a three-second 880 Hz tone. It installs that folder as the device's media and drives the
 * player's rotate and audio options through their list and confirm dialogs. Each option ends in an
 * Intent for RotateActivity. remux runs that activity until it finishes, checks that exactly one
 * file landed in the video result folder, and rebuilds the main screen from the reload Intent it
 * starts, so the library lists the new file. The output is then checked with ffprobe and with raw
 * first-frame bytes from ffmpeg.
 */
package com.briritro.framecapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import device.DeviceMedia;

/** Rotating a video, changing its audio, and the queued tasks of a video opened from another app, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class RotateTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    /**
     * The clip with mpeg4 video and AAC audio; being the library's only video, it is the one the
     * player opens.
     */
    private File mClip;
    /**
     * The tone serves as the replacement audio and, lacking a video stream, as an input
     * RotateActivity reports an error for.
     */
    private File mTone;
    /**
     * Holds the current main screen; remux swaps it and mMain for the reloaded one.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        FirstStart.fresh(Manifest.permission.RECORD_AUDIO);
        mClip = MediaDatabaseTest.ffmpeg(mFolder.getRoot(), "My clip.mp4", "-f", "lavfi", "-i",
                "testsrc=duration=10:size=320x240:rate=25", "-f", "lavfi", "-i", "sine=duration=10", "-c:v", "mpeg4", "-c:a", "aac");
        mTone = MediaDatabaseTest.ffmpeg(mFolder.getRoot(), "Sea tone.mp3", "-f", "lavfi", "-i", "sine=frequency=880:duration=3");
        DeviceMedia.install(mFolder.getRoot());
    }

    @After
    public void tearDown() {
        // Stays null when a test never opens the main screen, as in
        // aFailureSaysSoAndWritesNothing.
        if (mController != null)
            mController.pause().stop().destroy();
    }

    private void main(Intent intent) throws Exception {
        // A null intent means a normal first start through the terms; any other Intent builds
        // MainActivity from it directly.
        mController = intent == null ? FirstStart.acceptTerms() : Robolectric.buildActivity(MainActivity.class, intent).setup();
        mMain = mController.get();
        // Waiting for the library scan to finish lets lists and queued tasks see the installed
        // files.
        VideoGridTest.waitFor(() -> !MediaLibrary.getInstance(mMain).isInprogress());
    }

    /** The player on the clip, opened from the video list. */
    private VideoPlayerActivity player() throws Exception {
        main(null);
        VideoGridFragment grid = (VideoGridFragment) mMain.getSupportFragmentManager().findFragmentByTag("video");
        // The tone is audio, so the video grid holds one item once the scan is in.
        VideoGridTest.waitFor(() -> grid.getListAdapter().getCount() == 1);
        grid.getGridView().performItemClick(null, 0, 0);
        // The click only records the started Intent, so the player is built from it by hand.
        return Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
    }

    /** Picks a position in the list dialog shown, then OK in the confirm dialog it opens. */
    private static void choose(int position) {
        // The list is the first child of the dialog's custom view; clicking it opens a confirm
        // dialog, which becomes the latest dialog for the OK click.
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(android.R.id.custom);
        ((ListView) custom.getChildAt(0)).performItemClick(null, position, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the OK click posted before callers read started Intents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the RotateActivity that intent starts; returns the new file, listed after the main screen's reload. */
    private File remux(Intent intent) throws Exception {
        assertEquals(RotateActivity.class.getName(), intent.getComponent().getClassName());
        RotateActivity rotate = Robolectric.buildActivity(RotateActivity.class, intent).setup().get();
        // RotateActivity finishes itself when its work ends, so isFinishing marks completion.
        VideoGridTest.waitFor(rotate::isFinishing);
        File[] results = new File(Util.videoResultPath()).listFiles();
        // Exactly one output is expected; rotation deletes each extra file it makes so this stays
        // true.
        assertEquals(1, results.length);
        // The main screen finishes and starts a reload Intent, which is then used to build the new
        // screen.
        VideoGridTest.waitFor(mMain::isFinishing);
        Intent reload = shadowOf(mMain).getNextStartedActivity();
        // The old controller is destroyed here because tearDown only destroys the latest one.
        mController.pause().stop().destroy();
        main(reload);
        String title = results[0].getName().replace(".mp4", "");
        // Output names are the source title, an underscore and a suffix; the reloaded library must
        // list that exact title.
        assertTrue(title.startsWith("My clip_"));
        assertTrue(MediaLibrary.getInstance(mMain).getVideoItems().stream().anyMatch(m -> m.getTitle().equals(title)));
        return results[0];
    }

    private static String probe(File file, String entries) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", file.getPath()).start();
        // Uses CSV without section names, then trims and folds each whitespace run to one space,
        // so streams on separate lines compare as one string such as "video,10.000000
        // audio,10.000000"; ffprobe must be on the PATH.
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim().replaceAll("\\s+", " ");
    }

    /** The first frame as ffmpeg shows it (turned as the file says), through filter, in raw RGB. */
    private byte[] frame(File file, String filter) throws Exception {
        // Reuses the same frame.rgb path on every call, so each call's bytes are read into memory
        // before the next call runs.
        return Files.readAllBytes(MediaDatabaseTest.ffmpeg(mFolder.getRoot(), "frame.rgb", "-i", file.getPath(), "-vf", filter,
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24").toPath());
    }

    /** Rotates file as a queued task does, by choice (0: 90, 1: 180 degrees); ffprobe's rotation of the new file. */
    private static String rotation(File file, int choice) throws Exception {
        // Uri.encode turns the spaces in "My clip" into %20, so the only spaces in parameters
        // separate the path, the choice and ROTATE.
        RotateActivity rotate = Robolectric.buildActivity(RotateActivity.class, new Intent()
                .putExtra("parameters", Uri.encode(file.getPath()) + " " + choice + " ROTATE ")).setup().get();
        VideoGridTest.waitFor(rotate::isFinishing);
        // For an input "My clip_X.mp4" the base is "My clip_X_", which the input itself doesn't
        // match, so only the new result is found.
        String base = file.getName().replace(".mp4", "_");
        File result = Arrays.stream(new File(Util.videoResultPath()).listFiles()).filter(f -> f.getName().startsWith(base)).findFirst().get();
        String rotation = probe(result, "stream_side_data=rotation");
        // Deleting the result keeps the next call's findFirst from picking this file.
        result.delete();
        return rotation;
    }

    @Test
    public void rotatesTheVideoClockwiseOnTopOfItsOwnRotation() throws Exception {
        VideoPlayerActivity player = player();
        player.rotate();
        choose(0);
        // The player starts RotateActivity; remux runs it and returns the file.
        File rotated = remux(shadowOf(player).getNextStartedActivity());
        // ffprobe tells the counter-clockwise angle.
        assertEquals("video,10.000000,-90 audio,10.000000", probe(rotated, "stream=codec_type,duration:stream_side_data=rotation"));
        // Shown portrait, with the clip's left column on top.
        assertArrayEquals(frame(mClip, "transpose=clock"), frame(rotated, "null"));
        // Rotating writes a new file and leaves the source clip in place.
        assertTrue(mClip.isFile());
        // 90 more make 180; 180 more make 270.
        assertEquals("-180", rotation(rotated, 0));
        // Clockwise 90 plus 180 is 270; written as a counter-clockwise -270, ffprobe shows it as
        // 90.
        assertEquals("90", rotation(rotated, 1));
    }

    @Test
    public void removesTheAudio() throws Exception {
        VideoPlayerActivity player = player();
        player.audioOption();
        choose(0);
        // Choice 0 drops the audio, leaving a single video stream.
        assertEquals("video", probe(remux(shadowOf(player).getNextStartedActivity()), "stream=codec_type"));
    }

    @Test
    public void replacesTheAudioWithAFileChosenInTheAudioList() throws Exception {
        VideoPlayerActivity player = player();
        player.audioOption();
        // Choice 1 asks for an audio file for a result instead of starting RotateActivity straight
        // away.
        choose(1);
        AudioSelectActivity select = Robolectric.buildActivity(AudioSelectActivity.class,
                shadowOf(player).getNextStartedActivityForResult().intent).setup().get();
        AudioGridFragment audio = (AudioGridFragment) select.getSupportFragmentManager().findFragmentByTag("audio");
        // The tone is the only audio item, so the audio grid holds one entry.
        VideoGridTest.waitFor(() -> audio.getListAdapter().getCount() == 1);
        audio.getGridView().performItemClick(null, 0, 0);
        // Picking the tone starts RotateActivity from the audio screen, not from the player.
        File result = remux(shadowOf(select).getNextStartedActivity());
        // The video stays mpeg4 at ten seconds, while the audio stream's codec, type and duration
        // equal the tone's.
        assertEquals("mpeg4,video,10.000000 " + probe(mTone, "stream=codec_name,codec_type,duration"), probe(result, "stream=codec_name,codec_type,duration"));
    }

    @Test
    public void dubsTheVideoWithTheMicrophone() throws Exception {
        VideoPlayerActivity player = player();
        VideoView video = player.findViewById(R.id.videoview1);
        // The host's player: the video is prepared, dubbing restarts it, it is prepared again.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        // Without the microphone, the choice asks for it and records nothing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        player.audioOption();
        choose(2);
        // With the permission denied, the choice requests RECORD_AUDIO instead of recording.
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, shadowOf(player).getLastRequestedPermission().requestedPermissions);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        shadowOf(Looper.getMainLooper()).idle();
        // The second prepare made no recorder, since the permission was still missing.
        assertNull(ReflectionHelpers.getField(player, "mRecord"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        player.audioOption();
        choose(2);
        // The recording icon pulses until the recording stops: frames only come as the clock moves.
        ShadowChoreographer.setPaused(true);
        // With the permission granted, this prepare starts the dub and mRecord holds a
        // MediaRecorder.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        shadowOf(Looper.getMainLooper()).idle();
        MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "mRecord"), "mRecorder");
        File recording = new File(Environment.getExternalStorageDirectory(), "FCtemp.m4a");
        // The microphone track goes to FCtemp.m4a at the external storage root, AAC from the MIC
        // source.
        assertEquals(recording.getPath(), shadowOf(recorder).getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        assertEquals(MediaRecorder.AudioEncoder.AAC, shadowOf(recorder).getAudioEncoder());
        // What the microphone gives while the video plays, then the video ends.
        MediaDatabaseTest.ffmpeg(recording.getParentFile(), recording.getName(), "-f", "lavfi", "-i", "sine=frequency=660:duration=4", "-c:a", "aac");
        // Video completion ends the dub; a second of clock lets the posted stop and remux start
        // run.
        shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The player finished; on a phone its pulsing record icon goes with its window.
        player.findViewById(R.id.vp_rel_layout_record).getAnimation().setAnimationListener(null);
        // Unpausing lets the animation run out now that its listener is gone.
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        File result = remux(shadowOf(player).getNextStartedActivity());
        // The new file keeps the ten-second video and takes the four-second recording as its
        // audio.
        assertEquals("video,10.000000 audio,4.000000", probe(result, "stream=codec_type,duration"));
    }

    @Test
    public void runsAQueuedTaskOnceWhenTheMainScreenResumes() throws Exception {
        // As the player does when another app opened the video.
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).addTaskRotate(mClip.getPath(), "1", "ROTATE", "");
        // Opening the main screen finds the queued task and starts RotateActivity for it.
        main(null);
        File rotated = remux(shadowOf(mMain).getNextStartedActivity());
        // The task's choice "1" is 180 degrees, and either sign accepts it since 180 and -180 are
        // the same turn.
        assertTrue(probe(rotated, "stream_side_data=rotation").matches("-?180"));
        // remux resumed the reloaded main screen: the task is gone.
        assertNull(shadowOf(mMain).getNextStartedActivity());
    }

    @Test
    public void aFailureSaysSoAndWritesNothing() throws Exception {
        long length = mTone.length();
        // Choice 0 on an mp3 that has no video stream drives RotateActivity into its error path.
        RotateActivity rotate = Robolectric.buildActivity(RotateActivity.class, new Intent()
                .putExtra("parameters", Uri.encode(mTone.getPath()) + " 0 ROTATE ")).setup().get();
        VideoGridTest.waitFor(rotate::isFinishing);
        assertEquals(rotate.getString(R.string.rotate_error), ShadowToast.getTextOfLatestToast());
        // The result folder exists, since list() returns an array, but holds no file.
        assertEquals(0, new File(Util.videoResultPath()).list().length);
        // An unchanged length shows the input was not rewritten.
        assertEquals(length, mTone.length());
    }
}
