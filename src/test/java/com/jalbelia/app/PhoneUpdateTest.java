/*
 * Serves the phone update over real HTTPS from a local server and checks every state the
 * "JalbeLiaUpdater" bridge reports to the page. serve makes a key pair with keytool and installs
 * its context as the process-wide default socket factory, which stop restores. It starts the
 * server and marks the installed app as signed by SIGNER. downloadedPackage sets what the package
 * manager reports for the downloaded file, and update collects the states the bridge sends.
 */
package com.jalbelia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.MediaStore;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

// The phone update, from an HTTPS server on 127.0.0.1 whose self-signed key only this test trusts.
@RunWith(RobolectricTestRunner.class)
public class PhoneUpdateTest {
  /**
   * Two different signatures: SIGNER is the installed app's, and OTHER stands for an archive
   * signed by someone else.
   */
  static final Signature SIGNER = new Signature("0a0b0c0d"), OTHER = new Signature("01020304");

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final Map<String, byte[]> files = new HashMap<>();
  /**
   * The default factory is JVM-wide, so it is saved before the test replaces it and put back in
   * stop.
   */
  private final SSLSocketFactory trustedBefore = HttpsURLConnection.getDefaultSSLSocketFactory();
  private HttpsServer server;
  private App app;
  private ShadowPackageManager packages;
  private String base;

  @Before public void serve() throws Exception {
    File keys = new File(folder.getRoot(), "keys.p12");
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
        "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", keys.getPath(), "-storepass", "password", "-keypass", "password").redirectErrorStream(true).start();
    // The output is drained before waiting, so a full pipe cannot block keytool.
    keytool.getInputStream().readAllBytes();
    assertEquals(0, keytool.waitFor());
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keys)) { store.load(in, "password".toCharArray()); }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(store, "password".toCharArray());
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(store);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

    // Port 0 lets the system pick a free port, which base reads back after start.
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = files.get(path);
      if (path.startsWith("/moved/")) {
        exchange.getResponseHeaders().add("Location", path.replace("/moved/", "/phone/"));
        exchange.sendResponseHeaders(302, -1);
      } else if (body == null) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
      }
      // Closing every exchange ends responses such as the 404 and the 302, which are sent with no
      // body.
      exchange.close();
    });
    server.start();
    base = "https://127.0.0.1:" + server.getAddress().getPort();

    app = new App();
    packages = shadowOf(app.activity.getPackageManager());
    PackageInfo installed = packages.getInternalMutablePackageInfo(app.activity.getPackageName());
    installed.signingInfo = new SigningInfo();
    // The installed app is signed by SIGNER, so updates are compared against that signature.
    shadowOf(installed.signingInfo).setSignatures(new Signature[]{SIGNER});
  }

  @After public void stop() {
    server.stop(0);
    HttpsURLConnection.setDefaultSSLSocketFactory(trustedBefore);
  }

  private static byte[] apk(int size) {
    // The update carries the "PK" prefix that a ZIP file starts with, and a nonzero last byte.
    byte[] apk = new byte[size];
    apk[0] = 'P';
    apk[1] = 'K';
    apk[size - 1] = 7;
    return apk;
  }

  // What the package manager reads from the downloaded file: Robolectric can't read an APK's signer.
  private void downloadedPackage(String packageName, long versionCode, Signature signer) {
    PackageInfo archive = new PackageInfo();
    archive.packageName = packageName;
    archive.setLongVersionCode(versionCode);
    archive.signingInfo = new SigningInfo();
    shadowOf(archive.signingInfo).setSignatures(new Signature[]{signer});
    // The archive info is tied to cache/updates/kgmphone.apk, the path whose package info the
    // tests control, whatever URL the download came from.
    File download = new File(new File(app.activity.getCacheDir(), "updates"), "kgmphone.apk");
    packages.setPackageArchiveInfo(download.getAbsolutePath(), archive);
  }

  // The states that the update sends to the page: at once (read before the looper runs what its
  // thread may already have posted), then once its thread is done.
  private String update(String address) throws Exception {
    app.call("JalbeLiaUpdater", "update", address);
    String first = app.page.getLastEvaluatedJavascript(), sent = app.lastScript();
    // Polls up to 200 times at 50 ms, so about 10 seconds, while the latest state is still
    // "downloading". Stripping the callback wrapper leaves, for example, "\"downloading\"
    // \"download-ready\"".
    for (int waited = 0; sent.contains("\"downloading\"") && waited < 200; waited++) {
      Thread.sleep(50);
      sent = app.lastScript();
    }
    return (first + " " + sent).replace("window.KGMPhoneUpdateResult&&window.KGMPhoneUpdateResult(", "").replace(")", "");
  }

  @Test public void aNewerSignedUpdateIsSavedToDownloads() throws Exception {
    byte[] apk = apk(4096);
    files.put("/phone/kgmphone.apk", apk);
    downloadedPackage("com.jalbelia.app", 2, SIGNER);
    // The first insert gets the row URI ending /1, which the saved stream is registered on.
    shadowOf(app.activity.getContentResolver()).setNextDatabaseIdForInserts(0);
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    shadowOf(app.activity.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), saved);

    // The address names latest.json, yet the bytes saved are the ones served at
    // /phone/kgmphone.apk.
    assertEquals("\"downloading\" \"download-ready\"", update(base + "/phone/latest.json"));
    assertArrayEquals(apk, saved.toByteArray());
  }

  @Test public void eachFailureIsReportedAndARedirectIsFollowed() throws Exception {
    files.put("/phone/kgmphone.apk", apk(4096));
    files.put("/short/kgmphone.apk", "PK".getBytes());
    downloadedPackage("com.jalbelia.app", 2, SIGNER);
    // Nothing listens on port 1, so the connection fails and the state is "failed" rather than
    // "not-found".
    assertEquals("\"downloading\" \"failed\"", update("http://127.0.0.1:1/phone/"));
    assertEquals("\"downloading\" \"not-found\"", update(base + "/missing/"));
    // A two-byte "PK" file is rejected as "not-apk".
    assertEquals("\"downloading\" \"not-apk\"", update(base + "/short/kgmphone.apk"));
    assertEquals("\"downloading\" \"download-ready\"", update(base + "/moved/latest.json"));
    downloadedPackage("com.jalbelia.app", 1, SIGNER);
    // Version code 1 is reported as "same-version", where code 2 was accepted above.
    assertEquals("\"downloading\" \"same-version\"", update(base + "/phone"));
    downloadedPackage("com.jalbelia.app", 2, OTHER);
    assertEquals("\"downloading\" \"wrong-signature\"", update(base + "/phone"));
    downloadedPackage("com.example.other", 2, SIGNER);
    assertEquals("\"downloading\" \"wrong-package\"", update(base + "/phone"));

    // install does not install directly: it opens the downloads view and tells the page
    // "downloads".
    app.call("JalbeLiaUpdater", "install");
    assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app.activity).getNextStartedActivity().getAction());
    assertEquals("window.KGMPhoneUpdateResult&&window.KGMPhoneUpdateResult(\"downloads\")", app.lastScript());
    app.call("JalbeLiaUpdater", "openDownloads");
    assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app.activity).getNextStartedActivity().getAction());
  }
}
