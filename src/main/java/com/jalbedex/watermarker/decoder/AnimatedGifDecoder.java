/*
 * Extends Glide's standard GIF decoder only to give it a bitmap provider, which the decoder calls
 * whenever it needs a frame bitmap or a work buffer.
 */
package com.jalbedex.watermarker.decoder;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

/**
 * Decodes the frames of an animated GIF with Glide's gifdecoder. getNextFrame() hands back the
 * same Bitmap each time, redrawn for the current frame.
 */
public class AnimatedGifDecoder extends StandardGifDecoder {

    public AnimatedGifDecoder() {
        super(new PlainBitmapProvider());
    }

    /** Allocates anew each time and keeps nothing for reuse. */
    private static class PlainBitmapProvider implements GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
            // A bitmap the decoder hands back is recycled at once, so it must not be drawn after
            // its release.
            bitmap.recycle();
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        /**
         * Buffers are left to the garbage collector, and nothing is pooled.
         */
        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
