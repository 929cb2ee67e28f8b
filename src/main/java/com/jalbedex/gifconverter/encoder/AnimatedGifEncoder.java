/*
 * Streams bitmaps into an animated GIF. setSize must come before start, which hands the size to
 * the gifencoder library, and start must come before any addFrame or finish, since both use the
 * encoder that start creates.
 */
package com.jalbedex.gifconverter.encoder;

import android.graphics.Bitmap;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes bitmaps of the set size as the frames of an animated GIF with Square's gifencoder.
 */
public class AnimatedGifEncoder {

  private int mWidth;
  private int mHeight;
  private int mDelay;
  private GifEncoder mEncoder;

  public void setSize(int width, int height) {
    mWidth = width;
    mHeight = height;
  }

  /** Display time of each frame that follows, in milliseconds. */
  public void setDelay(int delay) {
    mDelay = delay;
  }

  public void start(OutputStream outputStream) throws IOException {
    // The last argument is the loop count, where 0 means the animation repeats forever.
    mEncoder = new GifEncoder(outputStream, mWidth, mHeight, 0);
  }

  public void addFrame(Bitmap bitmap) throws IOException {
    int[] pixels = new int[mWidth * mHeight];
    // Reads only the top-left mWidth by mHeight block, so a larger bitmap is cropped and a smaller
    // one makes getPixels throw.
    bitmap.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
    mEncoder.addImage(pixels, mWidth, new ImageOptions().setDelay(mDelay, TimeUnit.MILLISECONDS));
  }

  public void finish() throws IOException {
    mEncoder.finishEncoding();
  }
}
