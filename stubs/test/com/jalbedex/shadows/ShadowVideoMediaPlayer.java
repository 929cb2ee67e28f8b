/*
 * Stand-in for the device's media framework under Robolectric: MediaPlayer reads the duration and
 * the displayed size of a real MP4 file with JCodec.
 */
package com.jalbedex.shadows;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;

import wseemann.media.FFmpegMediaMetadataRetriever;

@Implements(MediaPlayer.class)
public class ShadowVideoMediaPlayer extends ShadowMediaPlayer {

  private DemuxerTrackMeta mMeta;
  private boolean mTurned;

  static DemuxerTrackMeta readVideoMeta(String path) {
    try (SeekableByteChannel channel = NIOUtils.readableChannel(new File(path))) {
      return MP4Demuxer.createMP4Demuxer(channel).getVideoTrack().getMeta();
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Implementation
  protected static MediaPlayer create(Context context, Uri uri) {
    MediaPlayer player = new MediaPlayer();
    ShadowVideoMediaPlayer shadow = Shadow.extract(player);
    try {
      shadow.mMeta = readVideoMeta(uri.getPath());
    } catch (RuntimeException e) {
      // Like the device, a file that does not open as a video gives null.
      return null;
    }
    FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
    retriever.setDataSource(uri.getPath());
    String rotation = retriever.extractMetadata("rotate");
    retriever.release();
    // Like the device, a video turned by 90 or 270 degrees reports its displayed size.
    shadow.mTurned = "90".equals(rotation) || "270".equals(rotation);
    return player;
  }

  @Implementation
  @Override
  protected int getDuration() {
    // Only a player made by create has mMeta set, so on a player built with new this throws,
    // whereas the device's getDuration returns -1 when no duration is known.
    return (int) Math.round(mMeta.getTotalDuration() * 1000);
  }

  @Implementation
  @Override
  protected int getVideoWidth() {
    Size size = mMeta.getVideoCodecMeta().getSize();
    return mTurned ? size.getHeight() : size.getWidth();
  }

  @Implementation
  @Override
  protected int getVideoHeight() {
    Size size = mMeta.getVideoCodecMeta().getSize();
    return mTurned ? size.getWidth() : size.getHeight();
  }
}
