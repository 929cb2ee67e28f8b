/*
 * Exposes two operations to JavaScript under the module name "BBGifConverter": turning a video URL
 * into a GIF, and reading a video's duration. createGIFfromURL only checks the url for null, then
 * hands the context, url and promise to a GifConverterRunnable on a new thread, which later
 * resolves or rejects the promise. lengthOfVideo runs on the calling thread and reports through a
 * callback instead of a promise.
 */
package com.jalbedex.gifconverter;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class GifConverterModule extends ReactContextBaseJavaModule {

  private static final String TAG = GifConverterModule.class.getName();

  /**
   * Rejection code used only when the url is missing; conversion failures use the runnable's own
   * code.
   */
  private static final String INVALID_PARAMS_ERROR_CODE = "INVALID_PARAMS_ERROR";

  public GifConverterModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void createGIFfromURL(String url, Promise promise) {
    if (url == null) {
      Log.e(TAG, "No url param");
      promise.reject(INVALID_PARAMS_ERROR_CODE, "No url param");
    } else {
      GifConverterRunnable runnable = new GifConverterRunnable(getReactApplicationContext(), url, promise);
      // A fresh thread per call keeps frame extraction and encoding off the bridge thread, so the
      // promise is settled from that background thread.
      new Thread(runnable).start();
    }
  }

  /**
   * Hands the video duration to the callback in seconds, e.g. a reported 2500 ms gives 2.5. An
   * unreadable video, or one without a duration, invokes the callback with no value.
   */
  @ReactMethod
  public void lengthOfVideo(String url, Callback callback) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(getReactApplicationContext(), Uri.parse(url));
      String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      // Released before parsing, so a null duration still frees the retriever before parseLong
      // throws into the catch.
      retriever.release();
      long timeInMillisec = Long.parseLong(time);
      double timeInSeconds = timeInMillisec / 1000.0;
      callback.invoke(timeInSeconds);
    } catch (Exception e) {
      Log.e(TAG, "Could not read the length of the video: " + e.getMessage(), e);
      callback.invoke();
    }
  }

  @Override
  public String getName() {
    // JavaScript looks the module up by this name.
    return "BBGifConverter";
  }
}
