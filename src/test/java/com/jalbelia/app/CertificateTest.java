/*
 * Drives the certificate bridge "JalbeLiaShare" through App.call and checks the side effects: the
 * intents it starts, what ShareFileProvider serves back, rows and streams in the shadow
 * MediaStore, toasts, and print jobs. sharedIntent consumes one started activity per call, so each
 * share must be followed by exactly one such read, in order. Print tests reach the activity's
 * private print WebView by reflection and finish its page load by hand.
 */
package com.jalbelia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;
import com.jalbelia.app.stubs.ShadowPrintManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

// The certificate: share its text, read its template, share, save and print it as a JPG.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrintManager.class)
public class CertificateTest {
  /**
   * The payload every JPEG test sends, compared byte for byte wherever it is read back.
   */
  static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 1, 2, 3, 4, 5};
  /**
   * NO_WRAP keeps the base64 on one line, so the data URL holds no line breaks.
   */
  static final String JPEG_URL = "data:image/jpeg;base64," + Base64.encodeToString(JPEG, Base64.NO_WRAP);

  private final App app = new App();

  private Intent sharedIntent() {
    Intent chooser = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the actual share intent, which is returned for the checks.
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
  }

  static byte[] read(InputStream input) throws Exception {
    // The stream is closed once it has been read in full.
    try (InputStream in = input) { return in.readAllBytes(); }
  }

  @Test public void shareSendsPlainText() throws Exception {
    app.call("JalbeLiaShare", "share", "Certificate", "Ann finished the course");
    Intent send = sharedIntent();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("Certificate", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Ann finished the course", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test public void templateIsThePngFromTheAssets() throws Exception {
    byte[] png = read(app.activity.getAssets().open("www/assets/certificate.png"));
    // The template must match the asset, encoded with NO_WRAP, down to the byte.
    assertEquals("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP),
        app.call("JalbeLiaShare", "certificateTemplateDataUrl"));
  }

  @Test public void shareJpegHandsTheBytesThroughTheAppProvider() throws Exception {
    app.call("JalbeLiaShare", "shareJpeg", "Certificate", "Ann", "Ann's cert.jpg", JPEG_URL);
    Intent send = sharedIntent();
    assertEquals("image/jpeg", send.getType());
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    // The file name is sanitized: the apostrophe and the space in "Ann's cert.jpg" each become an
    // underscore. The URI has one path segment, so the provider serves it from cache/share.
    assertEquals("content://com.jalbelia.app.provider/Ann_s_cert.jpg", stream.toString());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Reading the content URI goes through ShareFileProvider, which proves the bytes were written
    // to the file it maps to.
    assertArrayEquals(JPEG, read(app.activity.getContentResolver().openInputStream(stream)));
    assertEquals("image/jpeg", app.activity.getContentResolver().getType(stream));

    // Input that is not valid base64 does not fail silently: the bridge falls back to a plain-text
    // share of the text argument.
    app.call("JalbeLiaShare", "shareJpeg", "Certificate", "Ann", "x.jpg", "data:image/jpeg;base64,not*base64");
    Intent fallback = sharedIntent();
    assertEquals("text/plain", fallback.getType());
    assertEquals("Ann", fallback.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test public void saveJpegWritesToTheMediaStore() throws Exception {
    ShadowContentResolver resolver = shadowOf(app.activity.getContentResolver());
    // Starting the ids at 0 gives the two inserts below row URIs ending /1 and /2, which are the
    // ones the output streams are registered on.
    resolver.setNextDatabaseIdForInserts(0);
    ByteArrayOutputStream pictures = new ByteArrayOutputStream();
    ByteArrayOutputStream downloads = new ByteArrayOutputStream();
    resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), pictures);
    resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/2"), downloads);

    // "Ann cert" becomes "Ann_cert.jpg", with the space replaced and the extension added.
    assertEquals("{\"ok\":true,\"folder\":\"Pictures\"}", app.call("JalbeLiaShare", "saveJpeg", "Ann cert", JPEG_URL));
    assertEquals("Certificate saved as JPG in Pictures.", ShadowToast.getTextOfLatestToast());
    assertArrayEquals(JPEG, pictures.toByteArray());
    List<ShadowContentResolver.InsertStatement> rows = resolver.getInsertStatements();
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.get(0).getUri());
    ContentValues row = rows.get(0).getContentValues();
    assertEquals("Ann_cert.jpg", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    assertEquals("Pictures/Know God More", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

    assertEquals("{\"ok\":true,\"folder\":\"Downloads\"}", app.call("JalbeLiaShare", "autoSaveJpeg", "b.jpeg", JPEG_URL));
    // The toast count stays at 1, so autoSaveJpeg shows no toast of its own.
    assertEquals(1, ShadowToast.shownToastCount());
    assertArrayEquals(JPEG, downloads.toByteArray());
    assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, rows.get(1).getUri());
    // Downloads use the relative path "Download/…" while pictures use "Pictures/…", and the name
    // "b.jpeg" is kept as given.
    assertEquals("Download/Know God More", rows.get(1).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals("b.jpeg", rows.get(1).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

    String failed = (String) app.call("JalbeLiaShare", "saveJpeg", "c.jpg", "data:image/jpeg;base64,not*base64");
    assertTrue(failed, failed.startsWith("{\"ok\":false"));
  }

  private ShadowWebView printPage() throws Exception {
    // printWebView is private, so the test reads it by reflection.
    Field field = MainActivity.class.getDeclaredField("printWebView");
    field.setAccessible(true);
    WebView printView = (WebView) field.get(app.activity);
    ShadowWebView shadow = shadowOf(printView);
    // The shadow never finishes a page load on its own, so onPageFinished is fired by hand to run
    // the step that follows the load.
    shadow.getWebViewClient().onPageFinished(printView, "file:///android_asset/www/");
    return shadow;
  }

  @Test public void printHandsThePageToThePrintManager() throws Exception {
    app.call("JalbeLiaShare", "printJpeg", "cert.jpg", JPEG_URL);
    ShadowWebView.LoadDataWithBaseURL image = printPage().getLastLoadDataWithBaseURL();
    assertEquals("file:///android_asset/www/", image.baseUrl);
    assertTrue(image.data.contains("<img alt=\"Know God More certificate\" src=\"" + JPEG_URL + "\">"));
    app.call("JalbeLiaShare", "printHtml", "scores", "<p>Ann 3/3</p>");
    assertEquals("<p>Ann 3/3</p>", printPage().getLastLoadDataWithBaseURL().data);
    // Job names come from the first argument; "cert.jpg" appears as "cert", without its extension.
    assertEquals(List.of("cert", "scores"), ShadowPrintManager.jobs);
    // A successful native print sends no script back to the page.
    assertNull(app.lastScript());

    app.call("JalbeLiaShare", "printJpeg", "cert.jpg", "");
    // An empty data URL makes the bridge hand printing back to the page's own window.print().
    assertEquals("window.print()", app.lastScript());
  }
}
