package com.briritro.framecapture;

import android.os.Environment;

import java.io.File;

/** Capture images made with ffmpeg's test pattern in a folder of the default capture folder. */
public class CaptureImages {

    public static File folder(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "FrameCapture/" + name);
        dir.mkdirs();
        return dir;
    }

    /** A width x height PNG whose top and bottom bars rows are black. */
    public static File image(File dir, String name, int width, int height, int bars) throws Exception {
        return MediaDatabaseTest.ffmpeg(dir, name, "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + (height - 2 * bars),
                "-vf", "pad=" + width + ":" + height + ":0:" + bars + ":black", "-frames:v", "1");
    }

    /** A capture folder: a.png, b.png with 40 px bars, c.png, all 320x240. */
    public static File holiday() throws Exception {
        File dir = folder("Holiday");
        image(dir, "a.png", 320, 240, 0);
        image(dir, "b.png", 320, 240, 40);
        image(dir, "c.png", 320, 240, 0);
        return dir;
    }
}
