// Device stand-in (stubs/device, test path only): what a phone gives and Robolectric lacks.
package device;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Points the device at a folder of media: the MediaStore provider (MediaStoreProvider) lists its
 * files, and each file's real facts, read with Debian's ffprobe and ffmpeg (length, size, tags and
 * the middle frame), go to Robolectric's MediaMetadataRetriever shadow; MediaPlayer plays any
 * existing file for its real length. Robolectric resets its shadows after each test, so each test
 * calls install.
 */
public final class DeviceMedia {
    private static final HashMap<String, Facts> sFacts = new HashMap<String, Facts>();

    /** What ffprobe tells of one file. kind is the MediaStore table: video, audio, images or null. */
    public static final class Facts {
        public String kind;
        public long duration;
        public int width;
        public int height;
        final HashMap<String, String> tags = new HashMap<String, String>();
    }

    private DeviceMedia() {
    }

    /**
     * Registers the MediaStore provider and the player, then adds every media file under folder
     * to MediaStore, as the phone's scanner does.
     */
    public static void install(File folder) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String s = ReflectionHelpers.getField(source, "dataSource");
            File file = new File(s.startsWith("file:") ? Uri.parse(s).getPath() : s);
            return file.isFile() ? new ShadowMediaPlayer.MediaInfo((int) probe(file).duration, 0) : null;
        });
        scan(folder);
    }

    private static void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        for (File file : files) {
            String kind = file.isDirectory() ? null : probe(file).kind;
            if (file.isDirectory())
                scan(file);
            else if (kind != null) {
                ContentValues values = new ContentValues();
                values.put("_data", file.getPath());
                RuntimeEnvironment.getApplication().getContentResolver()
                        .insert(Uri.parse("content://media/external/" + kind + "/media"), values);
            }
        }
    }

    /**
     * Makes a file known to MediaMetadataRetriever, by path and by file URI. MediaStore inserts
     * call it, so a capture, rename or recording added to the gallery is known; a test calls it
     * for a file it makes after install.
     */
    public static Facts add(File file) {
        Facts facts = probe(file);
        String[] tags = {"artist", "album", "genre", "title", "date", "creation_time"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_GENRE, MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_DATE, MediaMetadataRetriever.METADATA_KEY_DATE};
        for (String source : new String[]{file.getAbsolutePath(), Uri.fromFile(file).toString()}) {
            for (int i = 0; i < tags.length; i++)
                if (facts.tags.containsKey(tags[i]))
                    ShadowMediaMetadataRetriever.addMetadata(source, keys[i], facts.tags.get(tags[i]));
            if (facts.kind == null || facts.kind.equals("images"))
                continue;
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(facts.duration));
            if (facts.width > 0) {
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(facts.width));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(facts.height));
                // ThumbnailUtils asks for the frame at half the length, in microseconds.
                Bitmap frame = frame(file, facts.duration / 2);
                if (frame != null)
                    ShadowMediaMetadataRetriever.addFrame(source, facts.duration * 1000 / 2, frame);
            }
        }
        return facts;
    }

    private static Facts probe(File file) {
        String key = file.getAbsolutePath() + ":" + file.lastModified() + ":" + file.length();
        Facts facts = sFacts.get(key);
        if (facts != null)
            return facts;
        facts = new Facts();
        String type = null;
        int width = 0, height = 0;
        String format = "";
        for (String line : run("ffprobe", "-v", "error", "-show_entries", "format=duration,format_name:format_tags"
                + ":stream=codec_type,width,height:stream_disposition=attached_pic", "-of", "default=noprint_wrappers=1",
                file.getAbsolutePath()).split("\n")) {
            int eq = line.indexOf('=');
            String name = eq < 0 ? "" : line.substring(0, eq), value = line.substring(eq + 1);
            if (name.equals("codec_type"))
                type = value;
            else if (name.equals("width"))
                width = Integer.parseInt(value);
            else if (name.equals("height"))
                height = Integer.parseInt(value);
            else if (name.equals("DISPOSITION:attached_pic") && value.equals("0") && "video".equals(type) && facts.width == 0) {
                facts.width = width;
                facts.height = height;
            } else if (name.equals("format_name"))
                format = value;
            else if (name.equals("duration") && !value.equals("N/A"))
                facts.duration = Math.round(Double.parseDouble(value) * 1000);
            else if (name.startsWith("TAG:"))
                facts.tags.put(name.substring(4).toLowerCase(), value);
            if ("audio".equals(type) && facts.kind == null)
                facts.kind = "audio";
        }
        if (format.endsWith("_pipe") || format.equals("image2"))
            facts.kind = "images";
        else if (facts.width > 0)
            facts.kind = "video";
        sFacts.put(key, facts);
        return facts;
    }

    private static Bitmap frame(File file, long millis) {
        try {
            File png = File.createTempFile("frame", ".png");
            run("ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-ss", String.valueOf(millis / 1000.0),
                    "-i", file.getAbsolutePath(), "-frames:v", "1", png.getAbsolutePath());
            byte[] bytes = Files.readAllBytes(png.toPath());
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            png.delete();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    private static String run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return out;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cannot run " + command[0], e);
        }
    }
}
