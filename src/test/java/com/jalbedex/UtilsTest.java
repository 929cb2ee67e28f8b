/*
 * Checks the Utils helpers on small bitmaps: the centred square crop to a multiple of 16, and
 * where the watermark lands.
 */
package com.jalbedex;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.jalbedex.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

  @Test
  public void cropKeepsTheCentredSquareOfAMultipleOfSixteen() {
    // 51x37 gives a 32 square; 19 and 5 pixels are left over, so it starts at (9, 2).
    Bitmap bitmap = Bitmap.createBitmap(51, 37, Bitmap.Config.ARGB_8888);
    bitmap.setPixel(9, 2, Color.RED);
    bitmap.setPixel(40, 33, Color.BLUE);
    Bitmap square = Utils.cropBitmapToOptimalSquare(bitmap);
    assertEquals(32, square.getWidth());
    assertEquals(32, square.getHeight());
    // The red pixel at (9, 2) lands at (0, 0) and the blue one at (40, 33) lands at (31, 31),
    // since 9 + 31 = 40 and 2 + 31 = 33.
    assertEquals(Color.RED, square.getPixel(0, 0));
    assertEquals(Color.BLUE, square.getPixel(31, 31));
    // The smaller of 15 and 100 holds no multiple of 16 above zero, so 0 comes back.
    assertEquals(0, Utils.findOptimalSquareDimensionForSize(15, 100));
  }

  @Test
  public void watermarkSpansSixtyPercentLiftedByThirtyPercentOfItsHeight() {
    // A 20x10 watermark on 100x100 fills x 0 to 60 and y 61 to 91.
    Bitmap watermark = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
    watermark.eraseColor(Color.WHITE);
    Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    Utils.drawWatermarkOnBitmap(watermark, bitmap);
    // A width of 60% of 100 is 60, so the 20x10 mark is scaled by 3 to 30 high, and 30% of that
    // height, 9, lifts its bottom from 100 to 91.
    assertEquals(Color.WHITE, bitmap.getPixel(0, 61));
    assertEquals(Color.WHITE, bitmap.getPixel(59, 90));
    assertEquals(Color.TRANSPARENT, bitmap.getPixel(60, 75));
    assertEquals(Color.TRANSPARENT, bitmap.getPixel(30, 60));
    assertEquals(Color.TRANSPARENT, bitmap.getPixel(30, 91));
  }
}
