/*
 * Checks FileUtils.retrieveFilePath over the kinds of URI it may get. A file URI or a bare path
 * comes back as that path, a missing path or an unknown scheme gives null, and content and https
 * URIs are copied into the app's cache folder. Robolectric supplies the content resolver, and an
 * OkHttp MockWebServer serves the download over TLS.
 */
package com.jalbedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import com.jalbedex.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * The copy must sit directly in the cache folder, not below it, and hold exactly the given
   * bytes.
   */
  private void assertCopiedToCache(String path, byte[] bytes) throws Exception {
    assertEquals(context.getCacheDir(), new File(path).getParentFile());
    assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
  }

  @Test
  public void fileAndContentUrisGiveALocalPath() throws Exception {
    File file = new File(context.getCacheDir(), "a.txt");
    Files.write(file.toPath(), new byte[] {1});
    assertEquals(file.getPath(), FileUtils.retrieveFilePath(context, Uri.fromFile(file)));
    // A plain path has no scheme.
    assertEquals(file.getPath(), FileUtils.retrieveFilePath(context, Uri.parse(file.getPath())));
    assertNull(FileUtils.retrieveFilePath(context, Uri.parse(file.getPath() + "-missing")));

    Uri content = Uri.parse("content://com.example.files/b");
    // Robolectric's shadow resolver serves these three bytes when this URI is opened, so matching
    // bytes in the copy show they came through the resolver.
    shadowOf(context.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(new byte[] {4, 5, 6}));
    assertCopiedToCache(FileUtils.retrieveFilePath(context, content), new byte[] {4, 5, 6});

    assertNull(FileUtils.retrieveFilePath(context, Uri.parse("ftp://example.com/c")));
  }

  @Test
  public void httpsUrlIsDownloadedIntoTheCache() throws Exception {
    try (MockWebServer server = new MockWebServer()) {
      // The certificate names the server's host, so hostname checks on the download pass.
      HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(server.getHostName()).build();
      // The default client trusts this test's certificate through the JVM's trust store.
      KeyStore trusted = KeyStore.getInstance("PKCS12");
      trusted.load(null, null);
      trusted.setCertificateEntry("local", certificate.certificate());
      File trustStore = new File(context.getCacheDir(), "trust.p12");
      try (FileOutputStream out = new FileOutputStream(trustStore)) {
        trusted.store(out, "secret".toCharArray());
      }
      // These properties are read when the JVM's default SSL context is first built, and they stay
      // set for the rest of the JVM.
      System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
      System.setProperty("javax.net.ssl.trustStorePassword", "secret");

      server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
      server.enqueue(new MockResponse().setBody("downloaded"));
      // Because useHttps was called first, server.url gives an https URL for this path.
      Uri url = Uri.parse(server.url("/d.txt").toString());
      assertCopiedToCache(FileUtils.retrieveFilePath(context, url), "downloaded".getBytes());
    }
  }
}
