package com.jalbedex.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
  /**
   * Copies until end of stream. Neither stream is closed here.
   */
  public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
    byte[] buffer = new byte[1024];
    int read;
    while ((read = inputStream.read(buffer)) > -1) {
      outputStream.write(buffer, 0, read);
    }
  }

  //we always want to crop to a square in a multiple of 16
  //this gives us the optimal minimum dimension
  public static int findOptimalSquareDimensionForSize(int width, int height) {
    // Example: 1000×750 gives 750, rounded down to 736. A side under 16 gives 0.
    int minimumDimension = Math.min(width, height);
    //divide by 16 and multiply by 16 to give us a multiple of 16
    return (minimumDimension >> 4) << 4;
  }

  public static Bitmap cropBitmapToOptimalSquare(Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();

    //crop to a centered square with dimensions which are multiples of 16
    int optimalSquareDimension = findOptimalSquareDimensionForSize(width, height);
    int widthToRemove = width - optimalSquareDimension;
    int heightToRemove = height - optimalSquareDimension;
    // The square is centred: 1000×750 gives a 736 square at offset (132, 7). When the leftover is
    // odd, the extra pixel goes to the right or bottom.
    int horizontalOffset = widthToRemove / 2;
    int verticalOffset = heightToRemove / 2;

    return Bitmap.createBitmap(bitmap, horizontalOffset, verticalOffset, optimalSquareDimension, optimalSquareDimension);
  }

  /**
   * Draws the watermark onto bitmap in place, at the bottom left. It spans 60% of the width, keeps
   * its aspect ratio and is lifted by 30% of its own height. For example, a 200×100 watermark on a
   * 1000×1000 bitmap fills 600×300, from y 610 to 910.
   */
  public static void drawWatermarkOnBitmap(Bitmap watermark, Bitmap bitmap) {
    Canvas filterCanvas = new Canvas(bitmap);

    float percentageWidthToCover = 0.6f;
    float bitmapWidth = bitmap.getWidth();
    float bitmapHeight = bitmap.getHeight();
    float watermarkWidth = bitmapWidth * percentageWidthToCover;
    float aspectRatio = (float)watermark.getHeight() / watermark.getWidth();
    float watermarkHeight = watermarkWidth * aspectRatio;
    float verticalPaddingPercentage = 0.3f;
    float verticalPadding = verticalPaddingPercentage * watermarkHeight;
    RectF filterRect = new RectF(0, bitmapHeight - verticalPadding - watermarkHeight, watermarkWidth, bitmapHeight - verticalPadding);

    filterCanvas.drawBitmap(watermark, null, filterRect, null);
  }
}
