/*
 * Resolves a Uri to a local file path. File uris and paths that already exist are used as they
 * are. Content and https uris are copied into a new cache file through a FileInput, which opens
 * the source stream lazily. The result is null when no copy was made. createTempFile is also used
 * by the GIF converter.
 */
package com.jalbedex.utils;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileUtils {

  @Nullable
  public static String retrieveFilePath(final Context context, final Uri fileUri) throws MalformedURLException {
    String filePath = null;
    // A bare path such as "/sdcard/v.mp4" with no scheme qualifies only if that file exists.
    if ("file".equals(fileUri.getScheme()) || isAbsolutePath(fileUri)) {
      filePath = fileUri.getPath();
    } else if ("content".equals(fileUri.getScheme())) {
      File outputFilePath = moveFileFromContentProvider(context, fileUri);
      if (outputFilePath != null) {
        filePath = outputFilePath.getPath();
      }
    } else if ("https".equals(fileUri.getScheme())) {
      File outputFilePath = moveFileFromWebProvider(context, new URL(fileUri.toString()));
      if (outputFilePath != null) {
        filePath = outputFilePath.getPath();
      }
    }
    return filePath;
  }

  private static boolean isAbsolutePath(Uri uri) {
    return new File(uri.getPath()).exists();
  }

  @Nullable
  private static File moveFileFromWebProvider(final Context context, final URL url) {
    // Opening is deferred into FileInput so that moveFile opens the stream inside its
    // try-with-resources and always closes it.
    FileInput fileInput = new FileInput() {
      @Override
      public InputStream retrieveFileInput() throws IOException {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
            .url(url)
            .build();

        Response response = client.newCall(request).execute();

        return response.body().byteStream();
      }
    };
    // No MIME type is passed, so the downloaded copy gets no extension.
    return moveFile(fileInput, createTempFile(context, null));
  }

  @Nullable
  private static File moveFileFromContentProvider(final Context context, final Uri fileUri) {
    FileInput fileInput = new FileInput() {
      @Override
      public InputStream retrieveFileInput() throws IOException {
        return context.getContentResolver().openInputStream(fileUri);
      }
    };
    // The extension comes from the provider's MIME type, e.g. "image/png" yields
    // "cp_<millis>.png".
    return moveFile(fileInput, createTempFile(context, context.getContentResolver().getType(fileUri)));
  }

  /**
   * Returns toFile after a full copy, or null when the source yields no stream or any IOException
   * occurs while opening or copying.
   */
  private static File moveFile(FileInput fromFileInput, File toFile) {
    try (InputStream inputStream = fromFileInput.retrieveFileInput()) {
      if (inputStream == null) {
        return null;
      } else {
        try (FileOutputStream fileOutputStream = new FileOutputStream(toFile)) {
          Utils.copy(inputStream, fileOutputStream);
        }
      }
    } catch (IOException e) {
      return null;
    }
    return toFile;
  }

  public static File createTempFile(Context context, @Nullable String mimeType) {
    // Names depend only on the millisecond clock, so two calls in the same millisecond with the
    // same type give the same file.
    String destinationFileName = "cp_" + System.currentTimeMillis();
    if (mimeType != null) {
      String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
      if (extension != null) {
        destinationFileName = destinationFileName + "." + extension;
      }
    }
    // The file is only named here, not created; it comes into being when a caller opens an output
    // stream on it.
    return new File(context.getCacheDir(), destinationFileName);
  }

  private interface FileInput {
    InputStream retrieveFileInput() throws IOException;
  }
}
