/*
 * Stand-in for the device's media framework under Robolectric: MediaMetadataRetriever reads the
 * duration of a real MP4 file with JCodec.
 */
package com.jalbedex.shadows;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class ShadowVideoMetadataRetriever extends ShadowMediaMetadataRetriever {

  private String mPath;

  @Implementation
  @Override
  protected void setDataSource(Context context, Uri uri) {
    // Only the URI's path is kept and read as a file; the device opens content URIs through the
    // context.
    mPath = uri.getPath();
  }

  /** Knows only the duration, in milliseconds. */
  @Implementation
  @Override
  protected String extractMetadata(int keyCode) {
    if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION) {
      return null;
    }
    return String.valueOf(Math.round(ShadowVideoMediaPlayer.readVideoMeta(mPath).getTotalDuration() * 1000));
  }
}
