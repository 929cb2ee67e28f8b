/*
 * Runs BBWatermarker's methods through HostExample on files written into the cache. A PNG must
 * come back as a square with the watermark at its bottom left. An animated GIF must come back as a
 * square MP4 whose frame count and duration follow the GIF's delays, read back with JCodec's MP4
 * demuxer. Bad URIs must be rejected with the codes checked at the end.
 */
package com.jalbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.jalbedex.HostExample.SettledPromise;
import com.jalbedex.gifconverter.encoder.AnimatedGifEncoder;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WatermarkerTest {

  private final ReactApplicationContext context = HostExample.startHost();

  private File file(String name) {
    return new File(context.getCacheDir(), name);
  }

  private String resolved(String call, String arg) throws Exception {
    SettledPromise promise = HostExample.call(context, call, arg);
    // A null code means the call resolved, and its value is a file URI whose path is returned.
    assertEquals(null, promise.code);
    return Uri.parse((String) promise.value).getPath();
  }

  @Test
  public void imageIsCroppedToASquareAndWatermarkedBottomLeft() throws Exception {
    File image = file("wide.png");
    Bitmap blue = Bitmap.createBitmap(120, 70, Bitmap.Config.ARGB_8888);
    blue.eraseColor(Color.BLUE);
    try (FileOutputStream out = new FileOutputStream(image)) {
      blue.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    Bitmap jpeg = BitmapFactory.decodeFile(resolved("BBWatermarker.addWatermarkToImage", Uri.fromFile(image).toString()));

    // The 120x70 image crops to a centred square of 64, the largest multiple of 16 within 70.
    assertEquals(64, jpeg.getWidth());
    assertEquals(64, jpeg.getHeight());
    // The white watermark spans x 0 to 38 and y 49 to 60; the image shows above and beside it.
    assertTrue(Color.red(jpeg.getPixel(10, 55)) > 200);
    assertTrue(Color.red(jpeg.getPixel(10, 30)) < 80 && Color.blue(jpeg.getPixel(10, 30)) > 180);
    // The point x = 50 lies right of the watermark and y = 63 lies below it, so both show the blue
    // image.
    assertTrue(Color.red(jpeg.getPixel(50, 55)) < 80);
    assertTrue(Color.red(jpeg.getPixel(10, 63)) < 80);
  }

  private DemuxerTrackMeta watermarkedGif(int width, int height, int... delays) throws Exception {
    // The name carries the frame count, so the two GIFs of one test go to separate files.
    File gif = file("frames" + delays.length + ".gif");
    AnimatedGifEncoder encoder = new AnimatedGifEncoder();
    encoder.setSize(width, height);
    try (FileOutputStream out = new FileOutputStream(gif)) {
      encoder.start(out);
      for (int delay : delays) {
        encoder.setDelay(delay);
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The red channel follows the delay, modulo 256, so frames with different delays differ.
        frame.eraseColor(Color.rgb(delay % 256, 0, 0));
        encoder.addFrame(frame);
      }
      encoder.finish();
    }
    String mp4 = resolved("BBWatermarker.addWatermarkToVideo", Uri.fromFile(gif).toString());
    try (SeekableByteChannel channel = NIOUtils.readableChannel(new File(mp4))) {
      return MP4Demuxer.createMP4Demuxer(channel).getVideoTrack().getMeta();
    }
  }

  @Test
  public void gifBecomesASquareMp4AtItsFrameRate() throws Exception {
    DemuxerTrackMeta video = watermarkedGif(40, 24, 100, 100, 200);
    assertEquals(3, video.getTotalFrames());
    // 3 frames over 400 ms give 7 fps.
    assertEquals(3 / 7.0, video.getTotalDuration(), 0.001);
    // A 40x24 GIF gives a 16 square, the largest multiple of 16 within 24.
    assertEquals(16, video.getVideoCodecMeta().getSize().getWidth());
    assertEquals(16, video.getVideoCodecMeta().getSize().getHeight());

    // One frame of 2000 ms would give 0 fps; the rate is raised to 1.
    DemuxerTrackMeta still = watermarkedGif(32, 32, 2000);
    assertEquals(1, still.getTotalFrames());
    // A single frame at 1 fps lasts 1 s.
    assertEquals(1.0, still.getTotalDuration(), 0.001);
  }

  @Test
  public void badInputIsRejected() throws Exception {
    String missing = Uri.fromFile(file("missing.gif")).toString();
    // An empty string is rejected as an invalid URI by both methods, while a well-formed URI to a
    // file that is not there fails later with each method's own failure code.
    assertEquals("E_INVALID_URI", HostExample.call(context, "BBWatermarker.addWatermarkToImage", "").code);
    assertEquals("E_WATERMARK_FAILURE", HostExample.call(context, "BBWatermarker.addWatermarkToImage", missing).code);
    assertEquals("E_INVALID_URI", HostExample.call(context, "BBWatermarker.addWatermarkToVideo", "").code);
    assertEquals("WATERMARCER_ERROR", HostExample.call(context, "BBWatermarker.addWatermarkToVideo", missing).code);
    // A file that holds no GIF frame.
    Files.write(file("text.gif").toPath(), "no gif".getBytes());
    String noFrames = Uri.fromFile(file("text.gif")).toString();
    assertEquals("WATERMARCER_ERROR", HostExample.call(context, "BBWatermarker.addWatermarkToVideo", noFrames).code);
  }
}
