/*
 * Resets the singletons before each test and exercises Media, MediaExtend and DatabaseManager
 * directly, without any activity. The ffmpeg helper writes real media files so Media reads actual
 * metadata, while the media helper builds entries in memory for the grouping and database tests.
 * The tests cover the type, title, length and size read from a file and which media get stored,
 * prefix grouping of titles, pictures, times and removal, and tasks and crash reports that each
 * read hands out once.
 */
package com.briritro.framecapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import device.DeviceMedia;

/** Media's metadata rules, MediaExtend's grouping and DatabaseManager's rules. */
@RunWith(RobolectricTestRunner.class)
public class MediaDatabaseTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private DatabaseManager mDb;

    @Before
    public void setUp() {
        FirstStart.fresh();
        mDb = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs ffmpeg in a child process with -y to overwrite, only errors logged, the given input
     * arguments, and the output path last; a non-zero exit fails the test. For example, input "-f
     * lavfi -i sine=duration=2" with name tone.mp3 writes tone.mp3 into dir.
     */
    static File ffmpeg(File dir, String name, String... input) throws Exception {
        File file = new File(dir, name);
        String[] head = {"ffmpeg", "-hide_banner", "-loglevel", "error", "-y"};
        // copyOf pads with nulls, leaving room for the input arguments plus one slot for the
        // output path, filled below.
        String[] command = Arrays.copyOf(head, head.length + input.length + 1);
        System.arraycopy(input, 0, command, head.length, input.length);
        command[command.length - 1] = file.getPath();
        // inheritIO sends ffmpeg's messages to the test's console, and ffmpeg must be found on the
        // PATH.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return file;
    }

    private static Media media(String title) {
        // A 1000 ms video located under /m/ with every other field null or zero; no file exists
        // there.
        return new Media("file:///m/" + title + ".mp4", 0, 1000, Media.TYPE_VIDEO, title, null, null, null, 0, 0, null, null);
    }

    @Test
    public void mediaReadsTheFileAndIsStored() throws Exception {
        File video = ffmpeg(mFolder.getRoot(), "Clip one.mp4", "-f", "lavfi", "-i", "testsrc=duration=3:size=176x144:rate=25", "-c:v", "mpeg4");
        File audio = ffmpeg(mFolder.getRoot(), "tone.mp3", "-f", "lavfi", "-i", "sine=duration=2");
        // Never written, so it has no metadata.
        File unknown = new File(mFolder.getRoot(), "unknown.mp4");
        DeviceMedia.install(mFolder.getRoot());

        // The boolean decides whether the media is stored: the video created with true is found in
        // the database below, and the audio created with false is not.
        Media v = new Media("file://" + video.getPath(), true);
        assertEquals(Media.TYPE_VIDEO, v.getType());
        assertEquals("Clip one", v.getTitle());
        assertEquals(3000, v.getLength());
        assertEquals(176, v.getWidth());
        assertEquals(144, v.getHeight());
        Media a = new Media("file://" + audio.getPath(), false);
        assertEquals(Media.TYPE_AUDIO, a.getType());
        // Allows 50 ms either way around the 2 s tone's encoded length.
        assertEquals(2000, a.getLength(), 50);
        // Without metadata LibFC stops before the title: the file name stands in.
        assertEquals("unknown", new Media("file://" + unknown.getPath(), false).getTitle());

        assertTrue(mDb.mediaItemExists(v.getLocation()));
        assertFalse(mDb.mediaItemExists(a.getLocation()));
        assertEquals(176, mDb.getMedias(null).get(v.getLocation()).getWidth());
        assertEquals(v.getLocation(), mDb.getMediaByTitle(null, "Clip one").getLocation());
    }

    @Test
    public void groupsShareAPrefixOfSixCharacters() {
        List<Media> medias = Arrays.asList(media("HolidayBeach"), media("Work"), media("HolidayCity"),
                media("Holidays"), media("Party"), media("Office 1"));
        List<MediaExtend> groups = MediaExtend.group(medias);
        // Six titles give four groups: HolidayBeach, HolidayCity and Holidays share "Holida",
        // while Work, Party and Office 1 each stand alone, in order of first appearance.
        assertEquals(4, groups.size());
        MediaExtend holiday = groups.get(0);
        assertEquals(3, holiday.size());
        // A group of several items returns itself from getMedia, while a one-item group returns
        // its single Media, as checked below.
        assertSame(holiday, holiday.getMedia());
        // getMediaTitleLength marks the shared part of the title, and the group's location is that
        // of its first member.
        assertEquals("Holiday", holiday.getTitle().substring(0, holiday.getMediaTitleLength()));
        assertEquals(medias.get(0).getLocation(), holiday.getLocation());
        assertSame(medias.get(1), groups.get(1).getMedia());
        assertSame(medias.get(5), groups.get(3).getMedia());
        assertEquals(1, groups.get(3).size());
    }

    @Test
    public void picturesTimesAndRemovals() {
        Media m = media("Clip");
        mDb.addMedia(m);
        assertNull(mDb.getPicture(null, m.getLocation()));
        Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // Stores a 4x3 red bitmap and clears the group picture; the pixel at (3, 2), the
        // bottom-right corner, must come back red.
        mDb.updateMedia(m.getLocation(), DatabaseManager.mediaColumn.MEDIA_PICTURE, picture);
        mDb.updateMedia(m.getLocation(), DatabaseManager.mediaColumn.MEDIA_PICTURE_GROUP, null);
        mDb.updateMedia(m.getLocation(), DatabaseManager.mediaColumn.MEDIA_TIME, 1234L);
        assertEquals(Color.RED, mDb.getPicture(null, m.getLocation()).getPixel(3, 2));
        assertNull(mDb.getPictureGroup(null, m.getLocation()));
        assertEquals(1234L, (long) mDb.getVideoTimes(null).get(m.getLocation()));
        assertEquals(1234L, mDb.getMedia(null, m.getLocation()).getTime());

        mDb.removeMedias(Collections.singleton(m.getLocation()));
        assertNull(mDb.getMedia(null, m.getLocation()));
    }

    @Test
    public void tasksAndCrashReportsAreHandedOutOnce() {
        assertNull(mDb.getActionRotateTask(null));
        // Two queued tasks come back oldest first, each read removing one, then null once the
        // queue is empty.
        mDb.addTaskRotate("/v/a.mp4", "1", "ROTATE", "");
        mDb.addTaskRotate("/v/b.mp4", "2", "AUDIO", "/FCtemp.m4a");
        assertEquals(Arrays.asList("/v/a.mp4", "1", "ROTATE", ""), Arrays.asList(mDb.getActionRotateTask(null)));
        assertEquals("/v/b.mp4", mDb.getActionRotateTask(null)[0]);
        assertNull(mDb.getActionRotateTask(null));

        assertNull(mDb.getCrashReport(null));
        // Only the last report is kept, and reading it clears it, so the second read returns null.
        mDb.setCrashReport("first");
        mDb.setCrashReport("trace");
        assertEquals("trace", mDb.getCrashReport(null));
        assertNull(mDb.getCrashReport(null));
    }
}
