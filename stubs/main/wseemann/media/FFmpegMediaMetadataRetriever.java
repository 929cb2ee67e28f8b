/*
 * Stand-in for wseemann.media.FFmpegMediaMetadataRetriever, whose library needs FFmpeg's native
 * code. It holds only the members this project calls and reads MP4 files with JCodec.
 */
package wseemann.media;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.IOException;

public class FFmpegMediaMetadataRetriever {

  private SeekableByteChannel mChannel;
  private FrameGrab mFrameGrab;
  private int mRotation;

  public void setDataSource(String path) throws IllegalArgumentException {
    try {
      mChannel = NIOUtils.readableChannel(new File(path));
      AbstractMP4DemuxerTrack track =
          (AbstractMP4DemuxerTrack) MP4Demuxer.createMP4Demuxer(mChannel).getVideoTrack();
      int[] matrix = track.getBox().getTrackHeader().getMatrix();
      // Clockwise degrees of the track's display matrix, 0 to 359.
      mRotation = ((int) Math.round(Math.toDegrees(Math.atan2(matrix[1], matrix[0]))) + 360) % 360;
      mChannel.setPosition(0);
      mFrameGrab = FrameGrab.createFrameGrab(mChannel);
    } catch (IOException | JCodecException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** Knows only "rotate", which like FFmpeg's tag is absent when the video is not turned. */
  public String extractMetadata(String key) {
    return "rotate".equals(key) && mRotation != 0 ? String.valueOf(mRotation) : null;
  }

  /** The frame at timeUs microseconds, or null past the end. The option is not used. */
  public Bitmap getFrameAtTime(long timeUs, int option) {
    try {
      // Seeking here always decodes up to the exact time, whatever option is passed, while the
      // real FFmpegMediaMetadataRetriever returns the nearest sync frame when given
      // OPTION_CLOSEST_SYNC.
      Picture frame = mFrameGrab.seekToSecondPrecise(timeUs / 1000000.0).getNativeFrame();
      if (frame == null) {
        return null;
      }
      Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
      ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
      int width = frame.getCroppedWidth();
      int height = frame.getCroppedHeight();
      byte[] data = rgb.getPlaneData(0);
      int[] pixels = new int[width * height];
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          int i = 3 * (y * rgb.getWidth() + x);
          pixels[y * width + x] = Color.rgb(data[i] + 128, data[i + 1] + 128, data[i + 2] + 128);
        }
      }
      return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    } catch (IOException | JCodecException | RuntimeException e) {
      return null;
    }
  }

  public void release() {
    NIOUtils.closeQuietly(mChannel);
  }
}
