/*
 * Exposes two promise-based methods to JavaScript that produce a square, watermarked copy of an
 * image or an animated GIF. For images, the URI is loaded through Fresco's decoded-image pipeline,
 * and the subscriber callback crops the bitmap to a square, draws the bundled watermark drawable
 * on it, saves it as a JPEG temp file in external storage and resolves with that file's URI. For
 * GIFs, the URI is checked and the work is handed to VideoWatermarkerRunnable on a new thread,
 * which settles the promise itself.
 */
package com.jalbedex.watermarker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;

import com.jalbedex.R;
import com.jalbedex.utils.Utils;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class WatermarkerModule extends ReactContextBaseJavaModule {

  private static final String TAG = WatermarkerModule.class.getName();

  private static final String ERROR_INVALID_URI = "E_INVALID_URI";
  private static final String ERROR_WATERMARK_FAILURE = "E_WATERMARK_FAILURE";

  private final Context mContext;

  public WatermarkerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    mContext = reactContext;
  }

  @Override
  public String getName() {
    // JavaScript looks this module up by this name, so changing it breaks the calls from the
    // script side.
    return "BBWatermarker";
  }

  @ReactMethod
  public void addWatermarkToImage(final String imageUri, final Promise promise) {

    // A null or empty URI is rejected before Uri.parse or the pipeline runs, and the method
    // returns without fetching anything.
    if (imageUri == null || imageUri.isEmpty()) {
      promise.reject(ERROR_INVALID_URI, "Cannot add watermark to an image for an empty URI");
      return;
    }

    Log.i(TAG, "Starting image watermarking");

    // 1. Get the image as a Bitmap
    Uri uri = Uri.parse(imageUri);
    ImageRequest imageRequest = ImageRequestBuilder
            .newBuilderWithSource(uri)
            .build();
    DataSource<CloseableReference<CloseableImage>> dataSource =
            Fresco.getImagePipeline().fetchDecodedImage(imageRequest, mContext);

    // BaseBitmapDataSubscriber unwraps the decoded image into a Bitmap for onNewResultImpl; a null
    // bitmap rejects with "Could not load image".
    DataSubscriber<CloseableReference<CloseableImage>> dataSubscriber =
            new BaseBitmapDataSubscriber() {

      @Override
      public void onNewResultImpl(@Nullable Bitmap bitmap) {

        if (bitmap == null) {
          promise.reject(ERROR_WATERMARK_FAILURE, "Could not load image");
          return;
        }

        try {
          // 2. Crop it to square
          Bitmap bmWatermark = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.watermark);

          // The watermark is drawn onto the bitmap returned here, and that bitmap is the one
          // compressed to the file.
          Bitmap adjustedBitmap = Utils.cropBitmapToOptimalSquare(bitmap);

          // 3. Add watermark
          Utils.drawWatermarkOnBitmap(bmWatermark, adjustedBitmap);

          // 4. Save the image as temp file
          File image = File.createTempFile("JalbeDex", ".jpg", Environment.getExternalStorageDirectory());
          OutputStream out = new FileOutputStream(image);
          // Quality 32 out of 100 gives a smaller file at the cost of detail.
          adjustedBitmap.compress(Bitmap.CompressFormat.JPEG, 32, out);
          out.close();

          promise.resolve(Uri.fromFile(image).toString());
        } catch (Exception ex) {
          // An exception from decoding the watermark, cropping, creating the temp file or
          // compressing rejects with that exception as the cause.
          promise.reject(ERROR_WATERMARK_FAILURE, ex);
        }
      }

      @Override
      public void onFailureImpl(DataSource dataSource) {
        // A fetch or decode failure in the pipeline rejects with the pipeline's own failure cause.
        promise.reject(ERROR_WATERMARK_FAILURE, dataSource.getFailureCause());
      }
    };

    // CallerThreadExecutor runs the callbacks on whichever thread delivers the result, so the
    // crop, draw and file write happen there.
    dataSource.subscribe(dataSubscriber, CallerThreadExecutor.getInstance());
  }

  @ReactMethod
  public void addWatermarkToVideo(final String videoUri, final Promise promise) {
    if (videoUri == null || videoUri.isEmpty()) {
      Log.e(TAG, "Cannot add watermark to an image for an empty URI");
      promise.reject(ERROR_INVALID_URI, "Cannot add watermark to an image for an empty URI");
      return;
    }

    // encoding runs on a separate thread
    VideoWatermarkerRunnable watermarkerRunnable = new VideoWatermarkerRunnable(
            getReactApplicationContext(), videoUri,
            promise);
    // The bridge call returns at once; the runnable resolves or rejects the promise later from
    // this thread.
    new Thread(watermarkerRunnable).start();

  }

}
