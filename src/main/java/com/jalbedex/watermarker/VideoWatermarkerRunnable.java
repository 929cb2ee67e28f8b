package com.jalbedex.watermarker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.jalbedex.R;
import com.jalbedex.utils.Utils;
import com.jalbedex.watermarker.decoder.AnimatedGifDecoder;
import com.jalbedex.watermarker.encoder.VideoEncoder;
import com.facebook.react.bridge.Promise;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Runs off the React thread. It settles the promise with the file URI of the encoded MP4, or
 * rejects it if an exception is thrown, e.g. by a file that holds no GIF frame.
 */
public class VideoWatermarkerRunnable implements Runnable {

    private static final String TAG = VideoWatermarkerRunnable.class.getName();

    private static final String WATERMARKER_ERROR_CODE = "WATERMARCER_ERROR";

    private final Context mContext;
    private final Promise mPromise;
    private final String mVideoUri;

    VideoWatermarkerRunnable(Context context, String videoUri, Promise promise) {
        mContext = context;
        mPromise = promise;
        mVideoUri = videoUri;
    }
    
    @Override
    public void run() {
        Log.i(TAG, "Starting GIF watermarking");

        try {
            AnimatedGifDecoder decoder = new AnimatedGifDecoder();
            Bitmap bmWatermark = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.watermark);
            // retrieve the input stream
            URL url = new URL(mVideoUri);
            InputStream input = url.openStream();

            decoder.read(input, 0);

            int delay = 0;

            int frameCount = decoder.getFrameCount();
            // Every watermarked frame is held in memory before encoding starts, so memory use
            // grows with the frame count.
            Bitmap[] bitmaps = new Bitmap[frameCount];
            // iterate through GIF frames
            for (int i = 0; i < frameCount; i++) {

                decoder.advance();
                Bitmap frame = decoder.getNextFrame();

                Bitmap bmOverlay = Utils.cropBitmapToOptimalSquare(frame);

                Utils.drawWatermarkOnBitmap(bmWatermark, bmOverlay);

                bitmaps[i] = bmOverlay;

                // Sums the per-frame delays in milliseconds. For example, 10 frames of 100 ms give
                // 1000, so the rate is 1000 * 10 / 1000 = 10 fps.
                delay += decoder.getNextDelay();
            }

            // calculate frame rate
            int framesPerSecond = 1000 * frameCount / delay;

            // Integer division rounds down. One frame of 2000 ms gives 1000 / 2000 = 0, so the
            // rate is raised to 1.
            if (framesPerSecond <= 0) { framesPerSecond = 1; }

            File video = File.createTempFile("JalbeDex", ".mp4", Environment.getExternalStorageDirectory());
            VideoEncoder encoder = new VideoEncoder(video, framesPerSecond);
            for (int i = 0; i < bitmaps.length; i++) {
                encoder.encodeImage(bitmaps[i]);
            }

            // Called only after every frame has been encoded, and before the URI is handed back.
            encoder.finish();

            mPromise.resolve(Uri.fromFile(video).toString());
        }
        catch (Exception e) {
            // Failures reject the promise with this code and carry the exception as the cause.
            mPromise.reject(WATERMARKER_ERROR_CODE, e);
        }
    }
}
