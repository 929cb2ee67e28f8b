/*
 * run first reads duration and dimensions through MediaPlayer (retrieveVideoInfo), derives one
 * uniform scale with GIFSize, then opens the same video by file path with
 * FFmpegMediaMetadataRetriever. A rotation matrix comes from the "rotate" metadata. Each sampled
 * frame is rotated, scaled and fed to AnimatedGifEncoder, which streams into a cache file. The
 * promise resolves with that file's URI only if at least one frame was added.
 */
package com.jalbedex.gifconverter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import com.jalbedex.gifconverter.encoder.AnimatedGifEncoder;
import com.jalbedex.utils.FileUtils;
import com.facebook.react.bridge.Promise;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Samples a video at mFramesPerSecond, scales the frames so neither side exceeds 512 px and writes
 * them as a GIF into a cache file. Any exception, e.g. a video that cannot be opened, is turned
 * into a rejection here.
 */
class GifConverterRunnable implements Runnable {
  private static final String TAG = GifConverterRunnable.class.getName();

  private static final String GIF_CONVERT_ERROR_CODE = "GIF_CONVERT_ERROR";

  /**
   * Sampling stops once a frame's timestamp passes this many seconds; at 5 fps, frame 51 sits at
   * 10.2 s and ends the loop.
   */
  private static final int GIF_VIDEO_LENGTH_LIMIT_IN_SEC = 10;

  private final Uri mVideoUri;

  private final Promise mPromise;

  private final Context mContext;

  /**
   * Drives both the frame count in retrieveVideoInfo and the spacing between samples in run.
   */
  private final int mFramesPerSecond;

  GifConverterRunnable(Context context, String videoPath, Promise promise) {
    mFramesPerSecond = 5;
    mContext = context;
    mPromise = promise;
    mVideoUri = Uri.parse(videoPath);
  }

  @Override
  public void run() {
    Log.i(TAG, "Starting GIF converting");

    try {
      // The FFmpeg retriever needs a filesystem path, taken from the uri's path part, while
      // MediaPlayer opens the full uri.
      File inputFile = new File(mVideoUri.getPath());
      File tempFile = FileUtils.createTempFile(mContext, "image/gif");
      OutputStream tempFileOutputStream = new FileOutputStream(tempFile);
      String tempFilePath = tempFile.getPath();

      VideoInfo videoInfo = retrieveVideoInfo();
      GIFSize gifSize = GIFSize.create(videoInfo.width, videoInfo.height);
      // For example, 1920x1080 gives a scale of 512/1920 ≈ 0.267, so the GIF is 512x288.
      int gifWidth = (int) (videoInfo.width * gifSize.getScale());
      int gifHeight = (int) (videoInfo.height * gifSize.getScale());

      FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
      retriever.setDataSource(inputFile.getAbsolutePath());

      AnimatedGifEncoder encoder = new AnimatedGifEncoder();
      encoder.setSize(gifWidth, gifHeight);
      // 200 ms per frame equals the 1/5 s sampling spacing, so playback keeps the video's speed;
      // it must change together with mFramesPerSecond.
      encoder.setDelay(200);
      encoder.start(tempFileOutputStream);

      Matrix rotationMatrix = createRotationMatrix(retriever);

      int framesCount = 0;
      float delayTime = 1F / mFramesPerSecond;
      Log.i(TAG, "[frameCount: " + videoInfo.frameCount + ", delayTime: " + delayTime + "]");
      for (int currentFrame = 0; currentFrame < videoInfo.frameCount; currentFrame++) {
        if (currentFrame * delayTime > GIF_VIDEO_LENGTH_LIMIT_IN_SEC) {
          break;
        }
        Log.i(TAG, "Creating bitmap for frame: " + currentFrame + ", second: " + currentFrame * delayTime);
        // Seconds become microseconds for getFrameAtTime: frame 3 is 0.6 s, which is 600000 µs.
        // OPTION_CLOSEST takes the nearest frame rather than the nearest key frame.
        Bitmap bitmap = retriever.getFrameAtTime((long) (currentFrame * delayTime * 1000000), MediaMetadataRetriever.OPTION_CLOSEST);
        // Frames the retriever cannot produce are skipped, so framesCount counts only frames
        // written.
        if (bitmap != null) {
          framesCount++;
          if (rotationMatrix != null) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, true);
          }
          // The encoder's size is fixed by setSize, so every frame is forced to exactly gifWidth x
          // gifHeight.
          bitmap = Bitmap.createScaledBitmap(bitmap, gifWidth, gifHeight, true);
          encoder.addFrame(bitmap);
        }
      }

      retriever.release();
      // The encoder writes into the stream, so it is finished before the stream is closed.
      encoder.finish();
      tempFileOutputStream.close();
      // With zero frames, the cache file still exists but the promise is rejected.
      if (framesCount > 0) {
        Log.i(TAG, "Finished converting gif. Created at path: " + tempFilePath);
        mPromise.resolve(Uri.fromFile(tempFile).toString());
      } else {
        Log.e(TAG, "Error while converting gif: could not get any frame");
        mPromise.reject(GIF_CONVERT_ERROR_CODE, "Could not get any frame");
      }
    } catch (Exception e) {
      Log.e(TAG, "Error while converting gif: " + e.getMessage(), e);
      mPromise.reject(GIF_CONVERT_ERROR_CODE, e);
    }
  }

  private VideoInfo retrieveVideoInfo() {
    // MediaPlayer.create returns null when the uri cannot be opened, and the getDuration call then
    // throws into run's catch.
    MediaPlayer player = MediaPlayer.create(mContext, mVideoUri);
    // Duration in ms times fps, divided by 1000 and rounded up: 2500 ms at 5 fps gives 12.5, so 13
    // frames.
    int frameCount = (int) Math.ceil(player.getDuration() * mFramesPerSecond / 1000.0);
    VideoInfo videoInfo = new VideoInfo(
        frameCount,
        player.getVideoWidth(),
        player.getVideoHeight());
    player.release();
    return videoInfo;
  }

  @Nullable
  private Matrix createRotationMatrix(FFmpegMediaMetadataRetriever retriever) {
    // Degrees as a string; any other value, including "0", leaves the matrix null and frames
    // unrotated.
    String rotation = retriever.extractMetadata("rotate");
    if (rotation == null) {
      return null;
    }
    Matrix rotationMatrix = null;
    switch (rotation) {
      case "90":
        rotationMatrix = new Matrix();
        rotationMatrix.postRotate(90);
        break;
      case "180":
        rotationMatrix = new Matrix();
        rotationMatrix.postRotate(180);
        break;
      case "270":
        rotationMatrix = new Matrix();
        // Rotating by -90 degrees equals rotating 270 degrees clockwise.
        rotationMatrix.postRotate(-90);
        break;
    }
    return rotationMatrix;
  }

  private static class VideoInfo {
    private final int frameCount;
    private final int width;
    private final int height;

    VideoInfo(int frameCount, int width, int height) {
      this.frameCount = frameCount;
      this.width = width;
      this.height = height;
    }
  }

  private static class GIFSize {
    private float scale;

    private GIFSize(float scale) {
      this.scale = scale;
    }

    float getScale() {
      return scale;
    }

    /**
     * Only the longest side is brought down to 512, so the aspect ratio holds: 600x400 gives
     * 0.853, so 512x341. Videos within 512 keep scale 1.
     */
    static GIFSize create(int videoWidth, int videoHeight) {
      float scale = 1;
      if (videoWidth > 512 || videoHeight > 512) {
        scale = 512F / Math.max(videoWidth, videoHeight);
      }
      return new GIFSize(scale);
    }
  }
}
