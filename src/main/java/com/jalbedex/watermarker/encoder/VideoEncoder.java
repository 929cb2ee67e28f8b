/*
 * Turns bitmaps into MP4 frames. The constructor opens the file and a JCodec sequence encoder at a
 * whole-number rate, encodeImage copies each bitmap into an RGB picture, and finish must be called
 * last to complete the file and close it.
 */
package com.jalbedex.watermarker.encoder;

import android.graphics.Bitmap;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.io.IOException;

/**
 * Encodes bitmaps as the frames of an H.264 MP4 file with JCodec.
 */
public class VideoEncoder {

    private final SeekableByteChannel mChannel;
    private final SequenceEncoder mEncoder;

    public VideoEncoder(File file, int framesPerSecond) throws IOException {
        mChannel = NIOUtils.writableChannel(file);
        // The rate is framesPerSecond/1, so only whole frame rates can be given.
        mEncoder = SequenceEncoder.createWithFps(mChannel, Rational.R(framesPerSecond, 1));
    }

    public void encodeImage(Bitmap bitmap) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        // JCodec keeps each of R, G and B as a signed byte, value - 128.
        byte[] rgb = picture.getPlaneData(0);
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is dropped; a channel value of 200 is stored as 72 and one of 0 as -128.
            rgb[3 * i] = (byte) (((pixels[i] >> 16) & 0xff) - 128);
            rgb[3 * i + 1] = (byte) (((pixels[i] >> 8) & 0xff) - 128);
            rgb[3 * i + 2] = (byte) ((pixels[i] & 0xff) - 128);
        }
        mEncoder.encodeNativeFrame(picture);
    }

    public void finish() throws IOException {
        // The encoder writes its remaining data through the channel, so it must finish before the
        // channel closes.
        mEncoder.finish();
        mChannel.close();
    }
}
