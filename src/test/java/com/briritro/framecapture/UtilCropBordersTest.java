/*
 * Checks Util.cropBorders on synthetic 100×80 pictures. A red rectangle inset on black should lose
 * its black margins, while a picture with no margins or with no red at all should come back at
 * full size.
 */
package com.briritro.framecapture;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilCropBordersTest {

    /**
     * Black picture with a red rectangle from (left, top) to (100 - left, 80 - top), which leaves
     * black margins left px wide at each side and top px high at top and bottom.
     */
    private Bitmap framed(int left, int top) {
        Bitmap picture = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        new Canvas(picture).drawRect(left, top, 100 - left, 80 - top, paint);
        return picture;
    }

    @Test
    public void cropsBlackBordersOnAllSides() {
        // framed(5, 10) leaves red 100 - 2×5 = 90 wide and 80 - 2×10 = 60 high.
        Bitmap cropped = Util.cropBorders(framed(5, 10), 100, 80);
        assertEquals(90, cropped.getWidth());
        assertEquals(60, cropped.getHeight());
    }

    @Test
    public void keepsPicturesWithoutBordersOrWithNothingButBlack() {
        // framed(50, 40) draws a rectangle from x 50 to 50, which is empty, so that picture stays
        // all black.
        for (Bitmap picture : new Bitmap[] { framed(0, 0), framed(50, 40) }) {
            Bitmap kept = Util.cropBorders(picture, 100, 80);
            assertEquals(100, kept.getWidth());
            assertEquals(80, kept.getHeight());
        }
    }
}
