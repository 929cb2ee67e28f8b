/*
 * Runs BBGifConverter's methods through HostExample on MP4s written with VideoEncoder, and decodes
 * each GIF result with AnimatedGifDecoder. The tests check the sampling rate, scaling to 512
 * pixels, rotation, the error codes, and the video length handed to a callback.
 */
package com.jalbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.jalbedex.HostExample.SettledPromise;
import com.jalbedex.watermarker.decoder.AnimatedGifDecoder;
import com.jalbedex.watermarker.encoder.VideoEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GifConverterTest {

  private final ReactApplicationContext context = HostExample.startHost();

  /** 7 frames at 10 fps, 0.7 s. */
  private String video(int width, int height) throws Exception {
    File video = new File(context.getCacheDir(), "video.mp4");
    VideoEncoder encoder = new VideoEncoder(video, 10);
    for (int i = 0; i < 7; i++) {
      Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      // Frame i has red 200 and green 30 times i, so the first frame is red and the last has green
      // 180.
      frame.eraseColor(Color.rgb(200, 30 * i, 0));
      encoder.encodeImage(frame);
    }
    encoder.finish();
    return Uri.fromFile(video).toString();
  }

  private AnimatedGifDecoder gif(String video) throws Exception {
    SettledPromise promise = HostExample.call(context, "BBGifConverter.createGIFfromURL", video);
    assertEquals(null, promise.code);
    AnimatedGifDecoder decoder = new AnimatedGifDecoder();
    decoder.read(new FileInputStream(Uri.parse((String) promise.value).getPath()), 0);
    return decoder;
  }

  @Test
  public void videoIsSampledAtFiveFramesASecondWithinFiveHundredTwelvePixels() throws Exception {
    AnimatedGifDecoder decoder = gif(video(544, 32));
    // 0.7 s at 5 fps: frames at 0, 0.2, 0.4 and 0.6 s.
    assertEquals(4, decoder.getFrameCount());
    assertEquals(200, decoder.getDelay(0));
    assertEquals(512, decoder.getWidth());
    // At 544 wide the frame scales to 512, a factor of 512/544, so a height of 32 becomes 30.
    assertEquals(30, decoder.getHeight());
    // The decoder starts before the first frame, so advance must come before getNextFrame.
    decoder.advance();
    int first = decoder.getNextFrame().getPixel(100, 15);
    // Thresholds rather than exact values leave room for colour lost in the video and GIF
    // encodings.
    assertTrue(Color.red(first) > 160 && Color.green(first) < 40 && Color.blue(first) < 40);
  }

  @Test
  public void rotateTagTurnsTheFrames() throws Exception {
    // 32x16, red on the left and blue on the right, its rotate tag 270: the
    // left side turns to the bottom.
    AnimatedGifDecoder decoder = gif(Uri.fromFile(new File("src/test/resources/rotated.mp4")).toString());
    assertEquals(2, decoder.getFrameCount());
    assertEquals(16, decoder.getWidth());
    assertEquals(32, decoder.getHeight());
    decoder.advance();
    Bitmap frame = decoder.getNextFrame();
    // At 16x32, the blue right side is now the top half and the red left side the bottom half.
    assertTrue(Color.blue(frame.getPixel(8, 4)) > 180 && Color.red(frame.getPixel(8, 4)) < 80);
    assertTrue(Color.red(frame.getPixel(8, 28)) > 180 && Color.blue(frame.getPixel(8, 28)) < 80);
  }

  @Test
  public void badInputIsRejected() throws Exception {
    // A null URL is rejected with its own code, distinct from the code for a file that is not a
    // video.
    assertEquals("INVALID_PARAMS_ERROR", HostExample.call(context, "BBGifConverter.createGIFfromURL", null).code);
    File text = new File(context.getCacheDir(), "text.mp4");
    Files.write(text.toPath(), "no video".getBytes());
    String notVideo = Uri.fromFile(text).toString();
    assertEquals("GIF_CONVERT_ERROR", HostExample.call(context, "BBGifConverter.createGIFfromURL", notVideo).code);
    // No length is handed on.
    assertEquals(Collections.emptyList(), HostExample.call(context, "BBGifConverter.lengthOfVideo", notVideo).value);
  }

  @Test
  public void lengthOfVideoIsInSeconds() throws Exception {
    SettledPromise callback = HostExample.call(context, "BBGifConverter.lengthOfVideo", video(32, 16));
    // The callback's argument list is compared with Double.equals, so the length must be passed as
    // a Double equal to 0.7, which is seven frames at 10 fps.
    assertEquals(Collections.singletonList(0.7), callback.value);
  }
}
