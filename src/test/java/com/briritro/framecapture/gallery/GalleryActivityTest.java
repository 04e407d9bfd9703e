/*
 * Drives GalleryActivity over one folder of captured images under Robolectric. The tests cover
 * browsing by swipe, strip and toolbar, sharing, deleting, cropping through EditionActivity, pinch
 * zoom and double tap, and where the index lands after deletions. Folders come from CaptureImages
 * and are served by DeviceMedia. Touches are synthetic MotionEvents sent to the window's decor
 * view, each 50 ms after the last in event time, and each is followed by a run of the main looper
 * so its effects land before the next assertion.
 */
package com.briritro.framecapture.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.briritro.framecapture.CaptureImages;
import com.briritro.framecapture.R;
import com.briritro.framecapture.VideoGridTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import device.DeviceMedia;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * Set by open() once per test; nothing tears it down.
     */
    private ActivityController<GalleryActivity> mController;
    private GalleryActivity mGallery;

    /** Opens the folder the way the Captures tab does, then does the host's part for the toolbar surface. */
    private GalleryView open(File dir) {
        // The folder is served as device media before the activity loads it.
        DeviceMedia.install(dir);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class);
        // The folder path travels in the "parameters" extra.
        mController = Robolectric.buildActivity(GalleryActivity.class, intent.putExtra("parameters", dir.getPath())).setup();
        mGallery = mController.get();
        GalleryView toolbar = mGallery.findViewById(R.id.customGalleryView);
        // The surface callbacks are made here by hand, created then changed, with the view's
        // laid-out size.
        toolbar.surfaceCreated(toolbar.getHolder());
        toolbar.surfaceChanged(toolbar.getHolder(), PixelFormat.TRANSPARENT, toolbar.getWidth(), toolbar.getHeight());
        // The surface's canvas: the toolbar draws itself and places its buttons.
        toolbar.draw(new Canvas(Bitmap.createBitmap(toolbar.getWidth(), toolbar.getHeight(), Bitmap.Config.ARGB_8888)));
        return toolbar;
    }

    /**
     * Event time in ms for the next synthetic event. It starts at 0 and each event adds 50, so
     * gestures that read event times, such as the swipe and double tap below, see 50 ms steps.
     */
    private long mTime;

    /**
     * One finger at (x, y).
     */
    private void touch(int action, float x, float y) {
        touch(action, new float[] { x }, y);
    }

    /** One event with a finger at each x, 50 ms after the previous one. */
    private void touch(int action, float[] xs, float y) {
        // Pointer ids 0, 1, … in the order of xs, all at the same y.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = xs[i];
            points[i].y = y;
        }
        mTime += 50;
        // Sent through the decor view so the view under the point receives it. Down time is 0 for
        // every event, the precisions are 1 and the other fields 0.
        mGallery.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(0, mTime, action, xs.length, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Two fingers on the image move from from px apart to to px apart. */
    private void pinch(float from, float to) {
        // Fingers are centred on x 160 at y 150. For pinch(100, 200) they start at 110 and 210 and
        // end at 60 and 260, so their distance doubles.
        touch(MotionEvent.ACTION_DOWN, 160 - from / 2, 150);
        // Pointer index 1 goes into the action's index bits: ACTION_POINTER_DOWN 5 | 1 << 8 = 261.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(second, new float[] { 160 - from / 2, 160 + from / 2 }, 150);
        touch(MotionEvent.ACTION_MOVE, new float[] { 160 - to / 2, 160 + to / 2 }, 150);
        // The same index with ACTION_POINTER_UP: 261 - 5 + 6 = 262. The first finger then lifts
        // alone.
        touch(second - MotionEvent.ACTION_POINTER_DOWN + MotionEvent.ACTION_POINTER_UP, new float[] { 160 - to / 2, 160 + to / 2 }, 150);
        touch(MotionEvent.ACTION_UP, 160 - to / 2, 150);
    }

    /**
     * The counter reads "index / total", with the index from 1.
     */
    private String count() {
        return ((TextView) mGallery.findViewById(R.id.image_count)).getText().toString();
    }

    private ImageView shown() {
        return (ImageView) ((ViewFlipper) mGallery.findViewById(R.id.flipper)).getCurrentView();
    }

    /**
     * The test images differ in width, so the drawable's width tells which file is showing.
     */
    private int shownWidth() {
        return shown().getDrawable().getIntrinsicWidth();
    }

    /**
     * The image matrix's horizontal scale.
     */
    private float shownScale() {
        float[] values = new float[9];
        shown().getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Accepts the latest alert, such as the delete confirmation, and runs the looper so the
     * deletion completes.
     */
    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browsesDeletesAndCropsTheCaptures() throws Exception {
        // The holiday folder starts with three images, the third being c.png.
        File dir = CaptureImages.holiday();
        GalleryView toolbar = open(dir);
        assertEquals("1 / 3", count());

        // A right-to-left swipe on the image shows the next one.
        touch(MotionEvent.ACTION_DOWN, 300, 100);
        // The down at x 300, the move at 175 and the up at 50 make a 250 px leftward swipe over
        // 100 ms of event time.
        touch(MotionEvent.ACTION_MOVE, 175, 100);
        touch(MotionEvent.ACTION_UP, 50, 100);
        assertEquals("2 / 3", count());

        // Each strip entry wraps its thumbnail as first child; the entry at 2 opens the third
        // image.
        LinearLayout strip = mGallery.findViewById(R.id.gallery);
        ((LinearLayout) strip.getChildAt(2)).getChildAt(0).performClick();
        assertEquals("3 / 3", count());

        // The toolbar's button x positions are set by the draw in open(). Adding the toolbar's top
        // and minY, then 10 px, lands the tap inside the button.
        tap(toolbar.shareX + 10, toolbar.getTop() + toolbar.minY + 10);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/c.png"));

        // Deleting the last of three leaves "2 / 2" on the new last image and removes c.png from
        // disk.
        tap(toolbar.trashX + 10, toolbar.getTop() + toolbar.minY + 10);
        confirm();
        assertEquals("2 / 2", count());
        assertFalse(new File(dir, "c.png").exists());

        // This button starts EditionActivity, which the test builds from the started intent.
        // Picking the second of its two entries writes b_crop.png and finishes it.
        tap(toolbar.rightX + 10, toolbar.getTop() + toolbar.minY + 10);
        Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        EditionActivity edition = Robolectric.buildActivity(EditionActivity.class, edit).setup().get();
        ListView versions = edition.findViewById(R.id.edition_list);
        assertEquals(2, versions.getCount());
        shadowOf(versions).performItemClick(1);
        assertTrue(edition.isFinishing());

        Bitmap cropped = BitmapFactory.decodeFile(new File(dir, "b_crop.png").getPath());
        assertEquals(320, cropped.getWidth());
        // 320×160, with neither the top nor the bottom row opaque black at the centre (0xFF000000
        // is opaque black): the black bands were cut away.
        assertEquals(160, cropped.getHeight());
        assertNotEquals(0xFF000000, cropped.getPixel(160, 0));
        assertNotEquals(0xFF000000, cropped.getPixel(160, 159));

        // On resume the folder is read again and now holds three images with b_crop.png; the index
        // stays at 2.
        mController.pause().resume();
        assertEquals("2 / 3", count());
        // The last image, removed elsewhere while the gallery is paused, leaves it on the new last.
        mGallery.nextImage();
        // b_crop.png, the image being shown, is deleted while the gallery is paused.
        mController.pause();
        assertTrue(new File(dir, "b_crop.png").delete());
        mController.resume();
        assertEquals("2 / 2", count());
    }

    @Test
    public void zoomStaysAtOrAboveTheFittedScaleAndDoubleTapRestoresIt() throws Exception {
        // One 640×480 image, first shown at the fitted scale of 0.5.
        File dir = CaptureImages.folder("Large");
        CaptureImages.image(dir, "large.png", 640, 480, 0);
        open(dir);
        // Copied, so the saved fitted matrix does not follow later changes to the view.
        Matrix fitted = new Matrix(shown().getImageMatrix());
        assertEquals(0.5f, shownScale(), 0.01f);

        // Doubling the finger distance takes 0.5 to 1. Then 200 to 20 would give 1 × 0.1 = 0.1,
        // but the scale stops at the fitted 0.5.
        pinch(100, 200);
        assertEquals(1f, shownScale(), 0.01f);
        pinch(200, 20);
        assertEquals(0.5f, shownScale(), 0.01f);

        // A one-finger drag of 30 px right and 20 px down pans the image, so the matrix leaves the
        // fitted one; the two taps after it make a double tap.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 130, 120);
        touch(MotionEvent.ACTION_UP, 130, 120);
        assertNotEquals(fitted, shown().getImageMatrix());
        tap(100, 100);
        tap(100, 100);
        assertEquals(fitted, shown().getImageMatrix());
    }

    /**
     * The thumbnail of the strip's i-th entry.
     */
    private ImageView cell(LinearLayout strip, int i) {
        return (ImageView) ((LinearLayout) strip.getChildAt(i)).getChildAt(0);
    }

    /**
     * Deletes the shown image, confirms, then checks the counter and the width of what shows now.
     */
    private void deleteShows(String count, int width) {
        mGallery.deleteImage();
        confirm();
        assertEquals(count, count());
        assertEquals(width, shownWidth());
    }

    @Test
    public void deletingKeepsTheIndexOnAnImage() throws Exception {
        File dir = CaptureImages.folder("Steps");
        // Four images 100 high and 100, 200, 300, 400 wide, so each is known by its width.
        for (int i = 1; i <= 4; i++)
            CaptureImages.image(dir, i + ".png", 100 * i, 100, 0);
        open(dir);
        // From the 200-wide second image; after its deletion the 300-wide one takes index 2.
        mGallery.nextImage();
        // The image after the deleted one takes its place.
        deleteShows("2 / 3", 300);
        // Once a scroll has rebuilt the strip, each cell shows and opens its own file.
        LinearLayout strip = mGallery.findViewById(R.id.gallery);
        // A scroll rebuilds the strip. The wait is for a new entry at 2 and thumbnails in cells 1
        // and 2.
        View old = strip.getChildAt(2);
        mGallery.findViewById(R.id.hsv_gallery).scrollTo(10, 0);
        VideoGridTest.waitFor(() -> strip.getChildAt(2) != old
                && cell(strip, 1).getDrawable() != null && cell(strip, 2).getDrawable() != null);
        // The files left are 1, 3 and 4, which are 100, 300 and 400 wide.
        int[] widths = { 100, 300, 400 };
        // Ending on the second cell, where the steps below start.
        for (int i : new int[] { 0, 2, 1 }) {
            assertEquals(widths[i], cell(strip, i).getDrawable().getIntrinsicWidth());
            cell(strip, i).performClick();
            assertEquals((i + 1) + " / 3", count());
            assertEquals(widths[i], shownWidth());
        }
        // Deleting the last one shows the new last one.
        mGallery.nextImage();
        // The loop ended on "2 / 3" (300), so next is the 400-wide last image; after its deletion
        // the 300-wide image shows as "2 / 2". Going back to the 100-wide first and deleting it
        // leaves "1 / 1" with 300.
        deleteShows("2 / 2", 300);
        // Deleting the first one shows the next, now first.
        mGallery.prevImage();
        deleteShows("1 / 1", 300);

        // Deleting the only image leaves "0 / 0" and shows the no-image view.
        mGallery.deleteImage();
        confirm();
        assertEquals("0 / 0", count());
        assertEquals(View.VISIBLE, mGallery.findViewById(R.id.no_image_found).getVisibility());
    }
}
