/*
 * Hosts one full-screen WebView that loads a bundled HTML app and gives its script native services
 * through JavaScript-interface objects. These services are sharing, saving and printing
 * certificate images, speech-to-text, a usage-time allowance, a phone update download, and a small
 * local-network HTTP server for a multiple-choice competition. Work that finishes later reports
 * back by evaluating calls to optional window functions, and each call is skipped when the page
 * lacks that function. The speech and update flows keep pending state in fields while a permission
 * prompt or a child activity is open. Background threads return to the UI thread through
 * runOnUiThread before they touch views.
 */
package com.jalbelia.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the single WebView. The distinct request codes let onActivityResult and
 * onRequestPermissionsResult tell apart the file chooser, the speech activity, the microphone
 * prompt and the storage prompt.
 */
public class MainActivity extends Activity {
  private static final int REQUEST_FILE_CHOOSER = 44;
  private static final int REQUEST_SPEECH = 45;
  private static final int REQUEST_RECORD_AUDIO = 46;
  private static final int REQUEST_WRITE_STORAGE = 47;
  /**
   * The WebView's pending file-chooser callback. At most one is open at a time, and it must be
   * answered exactly once, with null on cancel or replacement, so the page's file input is
   * released.
   */
  private ValueCallback<Uri[]> filePathCallback;
  /**
   * printWebView is kept in a field so the off-screen print page stays referenced while it loads
   * and hands its content to the print framework.
   */
  private WebView webView, printWebView;
  private SpeechRecognizer speechRecognizer;

  /**
   * Target and language survive the microphone permission prompt and the fallback speech activity.
   * The target is echoed back to the page so it knows which field to fill, and it is cleared once
   * an activity result or a permission denial is delivered.
   */
  private String pendingSpeechTarget = "";
  private String pendingSpeechLanguage = "en-US";
  /**
   * Set when an update was requested but the storage permission prompt had to be shown first.
   * onRequestPermissionsResult reads both fields to resume or cancel that one request.
   */
  private boolean pendingUpdateAfterStoragePermission = false;
  private String pendingUpdateBaseUrl = "";
  /**
   * Content URI of the last APK copy placed in public Downloads. The download and re-check threads
   * write it, and openVerifiedDownloadedUpdate reads it to skip a MediaStore lookup.
   */
  private Uri lastPublicUpdateUri = null;

  /**
   * Builds the WebView in code and wires navigation and file-chooser handling. It then applies
   * settings and registers the bridges, and loads the bundled start page last so every bridge name
   * already exists when page script first runs.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    webView = new WebView(this);
    webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    webView.setBackgroundColor(Color.rgb(8,7,5));
    // Both overloads route through shouldBlockNavigation, and returning true stops the WebView
    // from loading the URL itself. The request-based overload lets a null request load.
    webView.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return shouldBlockNavigation(url);
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return request != null && shouldBlockNavigation(String.valueOf(request.getUrl()));
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // If the page opens a second chooser while one is still pending, the old callback gets
        // null first; left unanswered, that earlier file input would stay stuck.
        if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        filePathCallback = callback;
        try {
          Intent intent = params.createIntent();
          startActivityForResult(intent, REQUEST_FILE_CHOOSER);
          return true;
        } catch (Exception error) {
          // The chooser intent could not be built or started, so the callback is dropped and false
          // is returned, telling the WebView no chooser is showing.
          filePathCallback = null;
          return false;
        }
      }
    });

    // JavaScript and DOM storage are needed by the bundled app and by the bridges. File and
    // content access let the page load bundled assets and content URIs.
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setAllowFileAccess(true);
    settings.setAllowContentAccess(true);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(true);
    // Mixed content is refused outright. Pinch zoom stays available while the on-screen zoom
    // buttons are hidden by setDisplayZoomControls(false).
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) settings.setSafeBrowsingEnabled(true);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(false);
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setMediaPlaybackRequiresUserGesture(false);
    // Each bridge object becomes a global under the given name in page script. Methods marked
    // @JavascriptInterface run on a WebView background thread, so bridge code that touches views
    // or starts activities posts to the UI thread first.
    webView.addJavascriptInterface(new ShareBridge(), "JalbeLiaShare");
    webView.addJavascriptInterface(new ServiceBridge(), "JalbeLiaService");
    webView.addJavascriptInterface(new CompetitionBridge(), "JalbeLiaCompetition");
    webView.addJavascriptInterface(new SpeechBridge(), "JalbeLiaSpeech");
    webView.addJavascriptInterface(new UpdateBridge(), "JalbeLiaUpdater");
    setContentView(webView);
    webView.loadUrl("file:///android_asset/www/index.html");
  }

  private boolean shouldBlockNavigation(String rawUrl) {
    String url = rawUrl == null ? "" : rawUrl.trim().toLowerCase();
    if (url.startsWith("file:///android_asset/www/")) return false;
    if (url.startsWith("about:blank")) return false;
    if (url.startsWith("data:")) return false;
    if (url.startsWith("https://")) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl.trim()))); } catch (Exception ignored) {} return true; }
    if (url.startsWith("http://127.0.0.1") || url.startsWith("http://localhost")) return false;
    if (url.startsWith("http://192.168.") || url.startsWith("http://10.") || url.matches("http://172\\.(1[6-9]|2[0-9]|3[01])\\..*")) return false;
    return true;
  }

  /**
   * One file name is shared by the cache copy, the public Downloads copy, the MediaStore rows and
   * the provider paths, so every stage finds the file the previous stage wrote.
   */
  private static final String UPDATE_APK_NAME = "kgmphone.apk";
  private static final String UPDATE_APK_MIME = "application/vnd.android.package-archive";

  /**
   * Entry point for the page's update request. On Android 9 and lower without storage write
   * permission, it saves the base URL, reports "storage-permission" and asks for the permission,
   * and onRequestPermissionsResult calls back here after a grant. Otherwise a named background
   * thread does the work: it builds the APK URL, downloads into the private cache, checks the ZIP
   * header and package identity, copies the file to public Downloads and reports each outcome
   * through sendUpdateStatus.
   */
  private void downloadPhoneUpdate(final String baseUrl) {
    if (needsLegacyStoragePermission()) {
      pendingUpdateAfterStoragePermission = true;
      pendingUpdateBaseUrl = baseUrl == null ? "" : baseUrl;
      sendUpdateStatus("storage-permission");
      // The permission request is posted to the UI thread because this method is reached from a
      // bridge call on a WebView background thread.
      runOnUiThread(new Runnable() { @Override public void run() { requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE); } });
      return;
    }
    sendUpdateStatus("downloading");
    new Thread(new Runnable() { @Override public void run() {
      try {
        String apkUrl = cloudflarePhoneApkUrl(baseUrl);
        if (apkUrl.length() == 0) throw new Exception("Update server is not configured");
        File updateDir = updateCacheDir();
        // mkdirs returns false both on failure and when the folder already exists, so exists is
        // tested first to keep only the real failure.
        if (!updateDir.exists() && !updateDir.mkdirs()) throw new Exception("Could not prepare update storage");
        File updateFile = updateCacheFile();
        // Any old cache file is removed before downloading so an earlier APK cannot be checked and
        // published in place of the new one.
        if (updateFile.exists() && !updateFile.delete()) throw new Exception("Could not clear old update file");
        // The "not-found" result from a 404 passes straight to the page. Other HTTP errors throw
        // and end in the catch as "failed".
        String downloadState = downloadHttpsFile(apkUrl, updateFile);
        if (!"ok".equals(downloadState)) { sendUpdateStatus(downloadState); return; }
        // Rejected files are deleted so a later re-check finds no file in the cache that failed
        // these tests.
        if (!looksLikeApk(updateFile)) { updateFile.delete(); sendUpdateStatus("not-apk"); return; }
        String packageState = validateDownloadedUpdate(updateFile);
        if (!"ok".equals(packageState)) { updateFile.delete(); sendUpdateStatus(packageState); return; }
        Uri savedUpdate = copyUpdateToDownloads(updateFile);
        if (savedUpdate == null) { sendUpdateStatus("download-save-failed"); return; }
        // Only a file that passed every check reaches public Downloads and this field.
        lastPublicUpdateUri = savedUpdate;
        sendUpdateStatus("download-ready");
      } catch (Exception error) { sendUpdateStatus("failed"); }
    }}, "KGM-phone-update").start();
  }

  /**
   * Lives under the app's private cache directory, which needs no storage permission.
   */
  private File updateCacheDir() { return new File(getCacheDir(), "updates"); }
  private File updateCacheFile() { return new File(updateCacheDir(), UPDATE_APK_NAME); }
  /**
   * Used only on Android versions where the public Downloads folder is written as a plain file
   * path.
   */
  private File publicUpdateFile() { return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), UPDATE_APK_NAME); }

  /**
   * Re-checks an already downloaded update on a background thread before reporting it ready. It
   * prefers the private cache copy, and below Android 10 it falls back to the public Downloads
   * file. The file must pass the header and package checks again. A known public URI is reused
   * only for that pre-Android-10 public file; otherwise the file is copied to Downloads again. Any
   * exception reports "installer-unavailable".
   */
  private void openVerifiedDownloadedUpdate() {
    sendUpdateStatus("checking-install");
    new Thread(new Runnable() { @Override public void run() {
      try {
        File file = updateCacheFile();
        boolean fromCache = file.exists();
        // Resolved before the file is chosen. From Android 10 onward a missing cache file still
        // ends as "download-missing", because the public file is not read by path there.
        Uri publicUri = lastPublicUpdateUri != null ? lastPublicUpdateUri : findDownloadedUpdateUri();
        if (!file.exists() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          file = publicUpdateFile();
          fromCache = false;
        }
        if (!file.exists()) { sendUpdateStatus("download-missing"); return; }
        if (!looksLikeApk(file)) { sendUpdateStatus("not-apk"); return; }
        String packageState = validateDownloadedUpdate(file);
        if (!"ok".equals(packageState)) { sendUpdateStatus(packageState); return; }
        Uri savedUpdate;
        // Only the public file on older Android already sits in Downloads. A cache file, or any
        // file on Android 10 and later, goes through copyUpdateToDownloads to get a fresh
        // MediaStore entry.
        if (!fromCache && publicUri != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          savedUpdate = publicUri;
        } else {
          savedUpdate = copyUpdateToDownloads(file);
        }
        if (savedUpdate == null) { sendUpdateStatus("download-save-failed"); return; }
        lastPublicUpdateUri = savedUpdate;
        sendUpdateStatus("download-ready");
      } catch (Exception error) { sendUpdateStatus("installer-unavailable"); }
    }}, "KGM-phone-install").start();
  }

  private String cloudflarePhoneApkUrl(String baseUrl) {
    String clean = baseUrl == null ? "" : baseUrl.trim();
    if (clean.length() == 0 || !clean.startsWith("https://")) return "";
    while (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
    String lower = clean.toLowerCase();
    if (lower.endsWith("/latest.json")) return clean.substring(0, clean.length() - "/latest.json".length()) + "/" + UPDATE_APK_NAME;
    if (lower.endsWith(".apk") || lower.contains(".apk?")) return clean;
    return clean + "/" + UPDATE_APK_NAME;
  }

  /**
   * Follows up to five redirects itself and then streams the body into target. It returns "ok" on
   * a 2xx status and "not-found" on a 404. It throws for any other status, for more than five
   * redirects, or for a body over 260 MiB (272,629,760 bytes). Each attempt closes its stream,
   * file and connection in finally, including when continue moves on to a redirect.
   */
  private String downloadHttpsFile(String startUrl, File target) throws Exception {
    String currentUrl = startUrl;
    for (int redirects = 0; redirects < 5; redirects++) {
      HttpURLConnection connection = null;
      InputStream input = null;
      FileOutputStream output = null;
      try {
        connection = (HttpURLConnection)new URL(currentUrl).openConnection();
        // Redirects are followed by hand so the loop can count them and resolve relative Location
        // values through absoluteUrl.
        connection.setInstanceFollowRedirects(false);
        // Twenty seconds to connect. Two minutes is the longest wait for the next bytes of the
        // body.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(120000);
        connection.setRequestProperty("User-Agent", "JalbeLiaPhone/" + getInstalledVersionName());
        int code = connection.getResponseCode();
        // A missing Location header makes absoluteUrl return "", and new URL("") on the next pass
        // throws, so the download ends as "failed".
        if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
          String location = connection.getHeaderField("Location");
          currentUrl = absoluteUrl(currentUrl, location);
          continue;
        }
        if (code == 404) return "not-found";
        if (code < 200 || code >= 300) throw new Exception("Update server returned " + code);
        input = connection.getInputStream();
        output = new FileOutputStream(target);
        byte[] buffer = new byte[32768];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
          total += read;
          // The check runs after each write, so the file can pass the limit by at most one 32 KiB
          // buffer before the throw. downloadPhoneUpdate deletes whatever was written on its next
          // run.
          if (total > 260L * 1024L * 1024L) throw new Exception("Update file is too large");
        }
        output.flush();
        return "ok";
      } finally {
        try { if (input != null) input.close(); } catch (Exception ignored) {}
        try { if (output != null) output.close(); } catch (Exception ignored) {}
        if (connection != null) connection.disconnect();
      }
    }
    throw new Exception("Too many update redirects");
  }

  // APK files are ZIP archives, which start with the bytes "PK".
  private boolean looksLikeApk(File file) {
    // Files under 1024 bytes are rejected before any read. Only two bytes are compared, so this is
    // a quick filter, and validateDownloadedUpdate does the real package check.
    if (file == null || !file.exists() || file.length() < 1024) return false;
    FileInputStream input = null;
    try {
      input = new FileInputStream(file);
      int first = input.read();
      int second = input.read();
      return first == 0x50 && second == 0x4b;
    } catch (Exception error) {
      return false;
    } finally {
      try { if (input != null) input.close(); } catch (Exception ignored) {}
    }
  }


  /**
   * Reads the archive's package info with signing data and compares it with the installed app. It
   * requires the same package name, at least one shared signing certificate and a strictly higher
   * version code. A file the package manager cannot parse, or any exception, yields "not-apk". For
   * example, with the installed app at version 41, an archive at 41 gives "same-version" and one
   * at 42 gives "ok".
   */
  private String validateDownloadedUpdate(File updateFile) {
    try {
      // Android 9 introduced GET_SIGNING_CERTIFICATES alongside the older GET_SIGNATURES.
      // packageSignatures reads whichever field the chosen flag fills.
      int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
      PackageInfo archive = getPackageManager().getPackageArchiveInfo(updateFile.getAbsolutePath(), flags);
      PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(), flags);
      // getPackageArchiveInfo returns null for a file it cannot parse as a package; that case is
      // reported the same way as a bad header.
      if (archive == null || installed == null) return "not-apk";
      if (archive.packageName == null || !archive.packageName.equals(getPackageName())) return "wrong-package";
      if (!sameSigningCertificate(archive, installed)) return "wrong-signature";
      long archiveCode = packageVersionCode(archive);
      long installedCode = packageVersionCode(installed);
      if (archiveCode <= installedCode) return "same-version";
      return "ok";
    } catch (Exception error) {
      return "not-apk";
    }
  }

  /**
   * True when any certificate of the archive equals any certificate of the installed app. A
   * missing or empty list on either side gives false, so an unsigned archive never passes.
   */
  private boolean sameSigningCertificate(PackageInfo archive, PackageInfo installed) {
    Signature[] a = packageSignatures(archive);
    Signature[] b = packageSignatures(installed);
    if (a == null || b == null || a.length == 0 || b.length == 0) return false;
    for (Signature signatureA : a) {
      for (Signature signatureB : b) {
        if (signatureA != null && signatureA.equals(signatureB)) return true;
      }
    }
    return false;
  }

  /**
   * On Android 9 and later, a multi-signer package reports its current content signers, and a
   * single-signer package reports its signing history. Comparing histories lets a package signed
   * after a key rotation still share a certificate with the installed app. Older releases read the
   * signatures array.
   */
  private Signature[] packageSignatures(PackageInfo packageInfo) {
    if (packageInfo == null) return null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {
      if (packageInfo.signingInfo.hasMultipleSigners()) return packageInfo.signingInfo.getApkContentsSigners();
      return packageInfo.signingInfo.getSigningCertificateHistory();
    }
    return packageInfo.signatures;
  }

  /**
   * On Android 9 and later, getLongVersionCode folds versionCodeMajor into the value. Older
   * releases have only the int field.
   */
  private long packageVersionCode(PackageInfo packageInfo) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return packageInfo.getLongVersionCode();
    return packageInfo.versionCode;
  }

  /**
   * Used only for the download User-Agent. On lookup failure or a null name it returns an empty
   * string, which leaves nothing after the slash in that header.
   */
  private String getInstalledVersionName() {
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      return info.versionName == null ? "" : info.versionName;
    } catch (Exception error) { return ""; }
  }

  /**
   * Publishes the checked APK in public Downloads and returns a URI an installer can open, or null
   * on any failure. Below Android 10 it writes the file directly, registers it with the media
   * scanner and the download manager, and returns a URI under the app's provider path
   * update-download. From Android 10 it removes earlier rows with the same name, inserts a pending
   * MediaStore row in Downloads, streams the bytes into it and then clears IS_PENDING.
   */
  private Uri copyUpdateToDownloads(File source) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists() && !dir.mkdirs()) return null;
        File target = new File(dir, UPDATE_APK_NAME);
        copyFile(source, target);
        MediaScannerConnection.scanFile(this, new String[]{target.getAbsolutePath()}, new String[]{UPDATE_APK_MIME}, null);
        registerCompletedDownload(target);
        return Uri.parse("content://com.jalbelia.app.provider/update-download/" + Uri.encode(UPDATE_APK_NAME));
      }
      // Earlier entries with this display name are deleted first so repeated updates do not pile
      // up rows, and findDownloadedUpdateUri's name query has one clear match.
      deleteExistingDownloadEntries();
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, UPDATE_APK_NAME);
      values.put(MediaStore.MediaColumns.MIME_TYPE, UPDATE_APK_MIME);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
      // IS_PENDING set to 1 keeps the row hidden from other apps while bytes are written. The
      // update at the end flips it to 0 once the file is complete.
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      Uri uri = getContentResolver().insert(downloadsCollectionUri(), values);
      if (uri == null) return null;
      InputStream input = null;
      OutputStream output = null;
      try {
        input = new FileInputStream(source);
        output = getContentResolver().openOutputStream(uri);
        if (output == null) return null;
        byte[] buffer = new byte[32768];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        output.flush();
      } finally {
        try { if (input != null) input.close(); } catch (Exception ignored) {}
        try { if (output != null) output.close(); } catch (Exception ignored) {}
      }
      ContentValues done = new ContentValues();
      done.put(MediaStore.MediaColumns.IS_PENDING, 0);
      // Only after this update does the finished APK become visible to the installer and file
      // viewers.
      getContentResolver().update(uri, done, null, null);
      return uri;
    } catch (Exception error) { return null; }
  }

  /**
   * One collection URI is shared by the insert, the name query and the delete, so all three
   * address the same set of rows.
   */
  private Uri downloadsCollectionUri() {
    return Uri.parse("content://media/external/downloads");
  }

  /**
   * Below Android 10 it checks the public file by path and returns the provider URI when the file
   * exists and exceeds 1024 bytes, the same minimum looksLikeApk uses. From Android 10 it queries
   * the Downloads collection by display name, newest DATE_ADDED first, and builds a content URI
   * from the top row's id. It returns null when nothing matches or any step throws.
   */
  private Uri findDownloadedUpdateUri() {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), UPDATE_APK_NAME);
        if (file.exists() && file.length() > 1024) return Uri.parse("content://com.jalbelia.app.provider/update-download/" + Uri.encode(UPDATE_APK_NAME));
        return null;
      }
      Cursor cursor = getContentResolver().query(
        downloadsCollectionUri(),
        new String[]{MediaStore.MediaColumns._ID},
        MediaStore.MediaColumns.DISPLAY_NAME + "=?",
        new String[]{UPDATE_APK_NAME},
        MediaStore.MediaColumns.DATE_ADDED + " DESC"
      );
      try {
        if (cursor != null && cursor.moveToFirst()) {
          long id = cursor.getLong(0);
          return ContentUris.withAppendedId(downloadsCollectionUri(), id);
        }
      } finally {
        try { if (cursor != null) cursor.close(); } catch (Exception ignored) {}
      }
    } catch (Exception ignored) {}
    return null;
  }

  /**
   * Permission is asked for only on Android 9 and lower, where copyUpdateToDownloads writes the
   * public Downloads file by path. Later releases take the MediaStore branch instead.
   */
  private boolean needsLegacyStoragePermission() {
    return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Runs only on Android 10 and later. Errors are ignored, so a failed delete still lets the
   * insert go ahead.
   */
  private void deleteExistingDownloadEntries() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
    try {
      getContentResolver().delete(
        downloadsCollectionUri(),
        MediaStore.MediaColumns.DISPLAY_NAME + "=?",
        new String[]{UPDATE_APK_NAME}
      );
    } catch (Exception ignored) {}
  }

  /**
   * Runs below Android 10 only. Lists the APK in the system download list with a completion
   * notification, marked as scannable, so the user can find it there by name.
   */
  private void registerCompletedDownload(File file) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return;
      DownloadManager manager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
      if (manager == null || file == null || !file.exists()) return;
      manager.addCompletedDownload(
        UPDATE_APK_NAME,
        "Know God More phone update",
        true,
        UPDATE_APK_MIME,
        file.getAbsolutePath(),
        file.length(),
        true
      );
    } catch (Exception ignored) {}
  }

  /**
   * Plain byte copy through a 32 KiB buffer. The target is created or overwritten, and both
   * streams are closed even when the copy fails.
   */
  private void copyFile(File source, File target) throws Exception {
    FileInputStream input = new FileInputStream(source);
    FileOutputStream output = new FileOutputStream(target);
    try {
      byte[] buffer = new byte[32768];
      int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      output.flush();
    } finally {
      try { input.close(); } catch (Exception ignored) {}
      try { output.close(); } catch (Exception ignored) {}
    }
  }

  /**
   * Shows downloads so the user can tap the APK themselves. It tries the system downloads view
   * first. If no activity handles that, it tries a folder-typed file URI for the public Downloads
   * path. If both fail it reports "download-ready", so the page keeps showing the ready state.
   */
  private void openDownloadsFolderOnly() {
    runOnUiThread(new Runnable() { @Override public void run() {
      try {
        Intent pickerIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        pickerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(pickerIntent);
        sendUpdateStatus("downloads");
        return;
      } catch (Exception ignored) {}
      try {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The trailing slash and the folder MIME type ask a file manager to open the directory
        // itself rather than a file inside it.
        intent.setDataAndType(Uri.parse("file://" + dir.getAbsolutePath() + "/"), "resource/folder");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        sendUpdateStatus("downloads");
      } catch (Exception error) {
        sendUpdateStatus("download-ready");
      }
    }});
  }

  /**
   * Asks the package installer to open the private cache copy through the provider path
   * update-cache. The read grant lets the installer open a URI it has no other access to. It
   * reports "install-opened" or "installer-unavailable".
   */
  private void openUpdateInstallerFromCache() {
    runOnUiThread(new Runnable() { @Override public void run() {
      try {
        Uri uri = Uri.parse("content://com.jalbelia.app.provider/update-cache/" + Uri.encode(UPDATE_APK_NAME));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, UPDATE_APK_MIME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
        sendUpdateStatus("install-opened");
      } catch (Exception error) {
        sendUpdateStatus("installer-unavailable");
      }
    }});
  }

  /**
   * With no URI it falls back to the downloads view. Otherwise it opens the APK with the
   * package-archive MIME type and a read grant. Any failure to start the installer also ends in
   * the downloads view, not in an error status.
   */
  private void openDownloadedUpdate(final Uri uri) {
    runOnUiThread(new Runnable() { @Override public void run() {
      if (uri == null) { openDownloadsFolderOnly(); return; }
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, UPDATE_APK_MIME);
        // The URI is also placed in ClipData so the read permission grant travels with the
        // intent's clip as well as its data field.
        intent.setClipData(ClipData.newRawUri(UPDATE_APK_NAME, uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
        sendUpdateStatus("install-opened");
      } catch (Exception error) {
        openDownloadsFolderOnly();
      }
    }});
  }

  private String absoluteUrl(String base, String location) throws Exception {
    if (location == null || location.length() == 0) return "";
    if (location.startsWith("https://") || location.startsWith("http://")) return location;
    URL baseUrl = new URL(base);
    return new URL(baseUrl, location).toString();
  }

  /**
   * Callable from any thread, because the evaluateJavascript call is posted to the UI thread.
   * jsString turns the state into a quoted JavaScript literal, and the && guard skips the call
   * when the page has no KGMPhoneUpdateResult handler.
   */
  private void sendUpdateStatus(final String state) {
    runOnUiThread(new Runnable() { @Override public void run() {
      if (webView != null) webView.evaluateJavascript("window.KGMPhoneUpdateResult&&window.KGMPhoneUpdateResult(" + jsString(state) + ")", null);
    }});
  }

  /**
   * Saves target and language first so they survive a permission prompt. When permission is
   * missing it asks, and onRequestPermissionsResult calls this method again after a grant. With no
   * recognition service, or when setup throws, it falls back to the system speech activity.
   * Otherwise a fresh recognizer listens for one final result, and its listener reports exactly
   * one result or error to the page.
   */
  private void startNativeSpeech(String targetName, String languageTag) {
    pendingSpeechTarget = targetName == null ? "" : targetName;
    // An empty or null language tag falls back to "en-US", which is also the field's starting
    // value.
    pendingSpeechLanguage = languageTag == null || languageTag.length() == 0 ? "en-US" : languageTag;
    try {
      if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        return;
      }
      if (!SpeechRecognizer.isRecognitionAvailable(this)) {
        startSpeechActivityFallback();
        return;
      }
      // Any earlier recognizer is cancelled and destroyed first, so this activity holds at most
      // one recognizer instance at a time.
      stopNativeSpeech();
      speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
      speechRecognizer.setRecognitionListener(new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}
        // Tears the recognizer down before messaging the page, so a new request from the error
        // handler starts clean. The target is read into a local before teardown.
        @Override public void onError(int error) {
          String target = pendingSpeechTarget;
          stopNativeSpeech();
          sendSpeechError(target, speechErrorMessage(error));
        }
        // Empty text after trimming counts as no match and goes to the page as an error instead of
        // an empty result.
        @Override public void onResults(Bundle results) {
          String target = pendingSpeechTarget;
          String text = firstSpeechResult(results);
          stopNativeSpeech();
          if (text.length() > 0) sendSpeechResult(target, text);
          else sendSpeechError(target, "No clear words were heard. Tap the microphone and try again.");
        }
        @Override public void onPartialResults(Bundle partialResults) {}
        @Override public void onEvent(int eventType, Bundle params) {}
      });
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, pendingSpeechLanguage);
      // Partial results are off and at most one candidate is requested, so onResults carries a
      // single final string for firstSpeechResult.
      intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
      intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
      speechRecognizer.startListening(intent);
    } catch (Exception error) {
      stopNativeSpeech();
      startSpeechActivityFallback();
    }
  }

  /**
   * Cancel and destroy are guarded separately so a failure in one still runs the other. The field
   * is always nulled, and calling this with no recognizer does nothing.
   */
  private void stopNativeSpeech() {
    if (speechRecognizer != null) {
      try { speechRecognizer.cancel(); } catch (Exception ignored) {}
      try { speechRecognizer.destroy(); } catch (Exception ignored) {}
      speechRecognizer = null;
    }
  }

  /**
   * Launches the system speech screen, whose answer arrives in onActivityResult under
   * REQUEST_SPEECH. If no activity can take the intent, the pending target is cleared and an error
   * goes to the page at once.
   */
  private void startSpeechActivityFallback() {
    try {
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, pendingSpeechLanguage);
      intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now");
      intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
      startActivityForResult(intent, REQUEST_SPEECH);
    } catch (Exception error) {
      String target = pendingSpeechTarget;
      pendingSpeechTarget = "";
      sendSpeechError(target, "Microphone typing is not available on this device. Check internet, Google speech service, and microphone permission.");
    }
  }

  /**
   * Returns the trimmed first recognition string. A missing bundle, a missing or empty list, or a
   * null entry all give "".
   */
  private String firstSpeechResult(Bundle bundle) {
    if (bundle == null) return "";
    ArrayList<String> results = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    String text = results != null && results.size() > 0 ? results.get(0) : "";
    return text == null ? "" : text.trim();
  }

  /**
   * Maps recognizer error codes to messages shown on the page. Both network codes share one
   * message, and any code not listed gets a general one.
   */
  private String speechErrorMessage(int error) {
    switch (error) {
      case SpeechRecognizer.ERROR_AUDIO:
        return "Microphone could not record clearly. Try again.";
      case SpeechRecognizer.ERROR_CLIENT:
        return "Microphone typing stopped. Tap the microphone and try again.";
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
        return "Microphone permission is needed before speech can be typed.";
      case SpeechRecognizer.ERROR_NETWORK:
      case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
        return "Microphone typing needs internet on this device. Connect and try again.";
      case SpeechRecognizer.ERROR_NO_MATCH:
        return "No clear words were heard. Tap the microphone and try again.";
      case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
        return "Microphone is busy. Wait a moment and try again.";
      case SpeechRecognizer.ERROR_SERVER:
        return "Speech service is not ready. Check internet and try again.";
      case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
        return "No speech was heard. Tap the microphone and speak clearly.";
      default:
        return "Microphone typing stopped. Check internet and microphone permission.";
    }
  }

  /**
   * Both arguments are quoted with jsString. After onDestroy nulls webView, late results are
   * dropped.
   */
  private void sendSpeechResult(String targetName, String text) {
    if (webView == null) return;
    String call = "window.KGMReceiveVoiceText&&window.KGMReceiveVoiceText(" + jsString(targetName) + "," + jsString(text) + ")";
    webView.evaluateJavascript(call, null);
  }

  /**
   * Same shape as sendSpeechResult, but calls the page's KGMVoiceError with the target and a
   * readable message.
   */
  private void sendSpeechError(String targetName, String message) {
    if (webView == null) return;
    String call = "window.KGMVoiceError&&window.KGMVoiceError(" + jsString(targetName) + "," + jsString(message) + ")";
    webView.evaluateJavascript(call, null);
  }

  /**
   * JSONObject.quote adds surrounding double quotes and escapes quotes, backslashes and control
   * characters, giving a literal JavaScript accepts. For example, He said "hi" becomes "He said
   * \"hi\"", and null becomes "".
   */
  private String jsString(String value) {
    return JSONObject.quote(value == null ? "" : value);
  }

  /**
   * Asks the page first. The script returns whatever KGMGoBack returns when that is truthy, else
   * 'exit'. The callback receives the value JSON-encoded, so the page must return the string
   * handled, which arrives here with quotes, to consume the press. Otherwise WebView history is
   * tried, and then the normal activity back action runs.
   */
  @Override public void onBackPressed() {
    if (webView != null) {
      webView.evaluateJavascript("(window.KGMGoBack&&window.KGMGoBack())||'exit'", new ValueCallback<String>() {
        @Override public void onReceiveValue(String result) {
          if ("\"handled\"".equals(result)) return;
          if (webView != null && webView.canGoBack()) webView.goBack();
          else MainActivity.super.onBackPressed();
        }
      });
      // Returns at once because the page's answer arrives later in the callback; falling through
      // would close the activity before the page could decide.
      return;
    }
    super.onBackPressed();
  }

  /**
   * For the file chooser, parseResult turns the result into URIs, or null on cancel, and the
   * callback is cleared after its one use. For speech, the target is cleared before reporting, and
   * empty text, cancel or missing data all go to the page as errors. Other codes go to the
   * superclass.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_FILE_CHOOSER && filePathCallback != null) {
      Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
      filePathCallback.onReceiveValue(results);
      filePathCallback = null;
      return;
    }
    if (requestCode == REQUEST_SPEECH) {
      String target = pendingSpeechTarget;
      pendingSpeechTarget = "";
      if (resultCode == RESULT_OK && data != null) {
        ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        String text = results != null && results.size() > 0 ? results.get(0) : "";
        if (text != null && text.trim().length() > 0) sendSpeechResult(target, text.trim());
        else sendSpeechError(target, "No clear words were heard. Tap the microphone and try again.");
      } else sendSpeechError(target, "Microphone typing was cancelled or did not hear clear words.");
      return;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A microphone grant restarts startNativeSpeech with the saved target and language, and a denial
   * clears the target and reports an error. A storage result acts only when an update was waiting.
   * The pending fields are cleared before downloadPhoneUpdate runs again, which sets them anew if
   * permission is still missing.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQUEST_RECORD_AUDIO) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startNativeSpeech(pendingSpeechTarget, pendingSpeechLanguage);
      } else {
        String target = pendingSpeechTarget;
        pendingSpeechTarget = "";
        sendSpeechError(target, "Microphone permission was denied. Allow microphone access to use speech typing.");
      }
      return;
    }
    if (requestCode == REQUEST_WRITE_STORAGE) {
      if (pendingUpdateAfterStoragePermission && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        String base = pendingUpdateBaseUrl;
        pendingUpdateAfterStoragePermission = false;
        pendingUpdateBaseUrl = "";
        downloadPhoneUpdate(base);
      } else if (pendingUpdateAfterStoragePermission) {
        pendingUpdateAfterStoragePermission = false;
        pendingUpdateBaseUrl = "";
        sendUpdateStatus("storage-denied");
      }
    }
  }

  /**
   * Speech is stopped before the WebView is destroyed. Nulling webView makes later status or
   * speech callbacks from other threads skip their script calls.
   */
  @Override protected void onDestroy() {
    stopNativeSpeech();
    if (webView != null) { webView.destroy(); webView = null; }
    super.onDestroy();
  }

  /**
   * Page entry points for updates. Both install and openDownloads open the downloads view, so
   * installation starts only when the user taps the file there.
   */
  private class UpdateBridge {
    @JavascriptInterface public void update(String baseUrl) {
      downloadPhoneUpdate(baseUrl);
    }
    @JavascriptInterface public void install() {
      openDownloadsFolderOnly();
    }
    @JavascriptInterface public void openDownloads() {
      openDownloadsFolderOnly();
    }
  }

  private class ShareBridge {
    /**
     * Text-only share through a chooser, posted to the UI thread because bridge calls arrive on a
     * background thread.
     */
    @JavascriptInterface
    public void share(final String title, final String text) {
      runOnUiThread(new Runnable() {
        @Override public void run() {
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_SUBJECT, title);
          intent.putExtra(Intent.EXTRA_TEXT, text);
          startActivity(Intent.createChooser(intent, "Share certificate"));
        }
      });
    }

    /**
     * Returns synchronously to page script, so the whole PNG is read into memory and
     * Base64-encoded. NO_WRAP keeps the data URL on one line, and any failure returns "".
     */
    @JavascriptInterface
    public String certificateTemplateDataUrl() {
      try {
        InputStream input = getAssets().open("www/assets/certificate.png");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        input.close();
        String base64 = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        return "data:image/png;base64," + base64;
      } catch (Exception error) {
        return "";
      }
    }

    /**
     * Uses the text after the first comma of the data URL, or the whole string when there is none,
     * and writes the bytes to cache/share. Disallowed name characters become underscores, so "My
     * cert 1.jpg" becomes "My_cert_1.jpg". The file is shared through the app provider with a read
     * grant. Any failure, including null data, falls back to a text-only share.
     */
    @JavascriptInterface
    public void shareJpeg(final String title, final String text, final String fileName, final String dataUrl) {
      runOnUiThread(new Runnable() {
        @Override public void run() {
          try {
            String base64 = dataUrl;
            int comma = base64.indexOf(',');
            if (comma >= 0) base64 = base64.substring(comma + 1);
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            File dir = new File(getCacheDir(), "share");
            if (!dir.exists()) dir.mkdirs();
            String safeName = TextUtils.isEmpty(fileName) ? "know-god-more-certificate.jpg" : fileName;
            safeName = safeName.replaceAll("[^A-Za-z0-9._-]", "_");
            File file = new File(dir, safeName);
            FileOutputStream output = new FileOutputStream(file);
            output.write(data);
            output.close();
            Uri uri = Uri.parse("content://com.jalbelia.app.provider/" + Uri.encode(file.getName()));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Share certificate"));
          } catch (Exception error) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(intent, "Share certificate"));
          }
        }
      });
    }

    /**
     * Alias kept for page code; it behaves exactly like saveJpegToPictures.
     */
    @JavascriptInterface
    public String saveJpeg(String fileName, final String dataUrl) {
      return saveJpegToPictures(fileName, dataUrl);
    }

    /**
     * Saves into Pictures and shows a toast with the outcome.
     */
    @JavascriptInterface
    public String saveJpegToPictures(String fileName, String dataUrl) {
      return saveCertificateJpeg(fileName, dataUrl, Environment.DIRECTORY_PICTURES, false);
    }

    /**
     * Saves into Downloads with no toast, so the page can save without a visible message.
     */
    @JavascriptInterface
    public String autoSaveJpeg(String fileName, String dataUrl) {
      return saveCertificateJpeg(fileName, dataUrl, Environment.DIRECTORY_DOWNLOADS, true);
    }

    /**
     * Decodes the data URL, cleans the name and forces a .jpg or .jpeg suffix, so "award" becomes
     * "award.jpg" and "a.JPEG" is kept. From Android 10 it inserts into MediaStore Downloads or
     * Images under a named subfolder. Older releases write into the app-specific external files
     * directory for that type. It returns a small JSON string with ok and folder, or ok false with
     * a message.
     */
    private String saveCertificateJpeg(String fileName, String dataUrl, String directoryType, boolean silent) {
      try {
        String base64 = dataUrl == null ? "" : dataUrl;
        int comma = base64.indexOf(',');
        if (comma >= 0) base64 = base64.substring(comma + 1);
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        String safeName = TextUtils.isEmpty(fileName) ? "know-god-more-certificate.jpg" : fileName;
        safeName = safeName.replaceAll("[^A-Za-z0-9._-]", "_");
        if (!safeName.toLowerCase().endsWith(".jpg") && !safeName.toLowerCase().endsWith(".jpeg")) safeName += ".jpg";
        // folderName labels only the toast and the returned JSON. The write location is chosen
        // separately below.
        String folderName = Environment.DIRECTORY_DOWNLOADS.equals(directoryType) ? "Downloads" : "Pictures";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          ContentValues values = new ContentValues();
          values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName);
          values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
          Uri collection;
          if (Environment.DIRECTORY_DOWNLOADS.equals(directoryType)) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Know God More");
            collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
          } else {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Know God More");
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
          }
          Uri uri = getContentResolver().insert(collection, values);
          if (uri == null) throw new Exception("Could not create certificate file");
          OutputStream output = getContentResolver().openOutputStream(uri);
          if (output == null) throw new Exception("Could not open certificate file");
          output.write(data);
          output.close();
        } else {
          File dir = new File(getExternalFilesDir(directoryType), "Know God More");
          if (!dir.exists()) dir.mkdirs();
          File file = new File(dir, safeName);
          FileOutputStream output = new FileOutputStream(file);
          output.write(data);
          output.close();
        }
        if (!silent) showToast("Certificate saved as JPG in " + folderName + ".");
        return "{\"ok\":true,\"folder\":\"" + folderName + "\"}";
      } catch (Exception error) {
        if (!silent) showToast("Certificate could not be saved. Try Share JPG instead.");
        return "{\"ok\":false,\"message\":\"Certificate could not be saved.\"}";
      }
    }

    /**
     * Toasts must be shown from the UI thread, and the bridge methods that call this run on a
     * background thread.
     */
    private void showToast(final String message) {
      runOnUiThread(new Runnable() { @Override public void run() {
        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
      }});
    }

    /**
     * An empty image hands off to the page's own window.print(). Otherwise it wraps the image in a
     * minimal page that fits it to the paper width, loads that page in a hidden WebView with
     * script off, and prints it as an A4 colour job with no margins once loading finishes. Any
     * failure, including a missing PrintManager, falls back to window.print() in the main WebView.
     */
    @JavascriptInterface
    public void printJpeg(final String fileName, final String dataUrl) {
      runOnUiThread(new Runnable() {
        @Override public void run() {
          try {
            String image = dataUrl == null ? "" : dataUrl.trim();
            if (image.length() == 0) {
              webView.evaluateJavascript("window.print()", null);
              return;
            }
            final String jobName = cleanPrintName(fileName);
            String html = "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
              + "<style>@page{margin:0}html,body{margin:0;padding:0;background:#fff}body{display:grid;place-items:start center}img{display:block;width:100%;max-width:100%;height:auto;page-break-inside:avoid}</style>"
              + "</head><body><img alt=\"Know God More certificate\" src=\"" + htmlAttribute(image) + "\"></body></html>";
            printWebView = new WebView(MainActivity.this);
            printWebView.getSettings().setJavaScriptEnabled(false);
            printWebView.setWebViewClient(new WebViewClient() {
              @Override public void onPageFinished(WebView view, String url) {
                try {
                  PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                  if (printManager == null) {
                    webView.evaluateJavascript("window.print()", null);
                    return;
                  }
                  PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(jobName);
                  PrintAttributes attributes = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build();
                  printManager.print(jobName, adapter, attributes);
                } catch (Exception error) {
                  webView.evaluateJavascript("window.print()", null);
                }
              }
            });
            printWebView.loadDataWithBaseURL("file:///android_asset/www/", html, "text/html", "UTF-8", null);
          } catch (Exception error) {
            webView.evaluateJavascript("window.print()", null);
          }
        }
      });
    }

    /**
     * Same flow as printJpeg, but prints the caller's complete HTML. An empty job name uses a
     * default, and blank HTML hands off to window.print().
     */
    @JavascriptInterface
    public void printHtml(final String jobName, final String html) {
      runOnUiThread(new Runnable() {
        @Override public void run() {
          try {
            String page = html == null ? "" : html;
            if (page.trim().length() == 0) {
              webView.evaluateJavascript("window.print()", null);
              return;
            }
            final String printJob = cleanPrintName(jobName == null || jobName.length() == 0 ? "know-god-more-competition-certificates" : jobName);
            printWebView = new WebView(MainActivity.this);
            printWebView.getSettings().setJavaScriptEnabled(false);
            printWebView.setWebViewClient(new WebViewClient() {
              @Override public void onPageFinished(WebView view, String url) {
                try {
                  PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                  if (printManager == null) {
                    webView.evaluateJavascript("window.print()", null);
                    return;
                  }
                  PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(printJob);
                  PrintAttributes attributes = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build();
                  printManager.print(printJob, adapter, attributes);
                } catch (Exception error) {
                  webView.evaluateJavascript("window.print()", null);
                }
              }
            });
            printWebView.loadDataWithBaseURL("file:///android_asset/www/", page, "text/html", "UTF-8", null);
          } catch (Exception error) {
            webView.evaluateJavascript("window.print()", null);
          }
        }
      });
    }

    /**
     * Cleans the name like the share names, then drops every lowercase ".jpg" or ".jpeg"
     * occurrence, so "cert 2.jpg" becomes "cert_2". The removal is case-sensitive, so ".JPG"
     * stays.
     */
    private String cleanPrintName(String fileName) {
      String safeName = TextUtils.isEmpty(fileName) ? "know-god-more-certificate.jpg" : fileName;
      return safeName.replaceAll("[^A-Za-z0-9._-]", "_").replace(".jpg", "").replace(".jpeg", "");
    }

    /**
     * Escapes for use inside a double-quoted attribute. The & is replaced first so the entities
     * added afterward are not escaped twice, and a"b becomes a&quot;b.
     */
    private String htmlAttribute(String value) {
      return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
  }

  /**
   * Hops to the UI thread because a SpeechRecognizer must be created and driven from the main
   * thread.
   */
  private class SpeechBridge {
    @JavascriptInterface
    public void start(final String targetName, final String languageTag) {
      runOnUiThread(new Runnable() { @Override public void run() {
        startNativeSpeech(targetName, languageTag);
      }});
    }
  }

  /**
   * Tracks a usage-time allowance in private SharedPreferences. Time between successive calls is
   * counted as used, measured with elapsedRealtime. Each state read or hours grant advances used
   * by the gap since the last saved stamp, adds any new allowance, caps used at allowed and saves
   * everything. The methods are synchronized so concurrent bridge calls cannot interleave this
   * read-modify-write.
   */
  private class ServiceBridge {
    private static final String PREFS = "know_god_more_service";
    private static final String KEY_ALLOWED_MS = "allowed_ms";
    private static final String KEY_USED_MS = "used_ms";
    private static final String KEY_LAST_ELAPSED_MS = "last_elapsed_ms";
    private static final String KEY_CLIENT_ID = "client_id";
    /**
     * Five minutes, 300,000 ms, is the allowance before any hours are added.
     */
    private static final long INITIAL_SERVICE_MS = 5L * 60L * 1000L;
    /**
     * 720 hours, thirty days, is used when the text passed to addHours is not a number.
     */
    private static final long DEFAULT_RENEWAL_HOURS = 30L * 24L;

    @JavascriptInterface
    public synchronized String getState() {
      return updateAndBuildState(0L);
    }

    /**
     * Values below 1 become 1, and unparsable text gives 720 hours. For example, "2" adds 2 ×
     * 3,600,000 = 7,200,000 ms.
     */
    @JavascriptInterface
    public synchronized String addHours(String hoursText) {
      long hours;
      try { hours = Math.max(1L, Long.parseLong(hoursText)); }
      catch (Exception error) { hours = DEFAULT_RENEWAL_HOURS; }
      return updateAndBuildState(hours * 60L * 60L * 1000L);
    }

    /**
     * Milliseconds since boot as text, the same clock updateAndBuildState measures with.
     */
    @JavascriptInterface
    public synchronized String elapsedRealtimeMs() {
      return String.valueOf(SystemClock.elapsedRealtime());
    }

    /**
     * If the saved stamp is 1,000,000 and now is 1,060,000, used grows by 60,000. The first call
     * has no stamp, and a clock lower than the saved stamp, as after a reboot, adds nothing for
     * that gap; either way the new stamp is saved. With allowed 300,000, used 290,000 and a 20,000
     * gap, used is capped at 300,000 and remaining becomes 0, so expired is true.
     */
    private String updateAndBuildState(long addAllowedMs) {
      SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
      long now = SystemClock.elapsedRealtime();
      long allowed = prefs.getLong(KEY_ALLOWED_MS, INITIAL_SERVICE_MS);
      long used = prefs.getLong(KEY_USED_MS, 0L);
      long lastNow = prefs.getLong(KEY_LAST_ELAPSED_MS, -1L);
      String clientId = prefs.getString(KEY_CLIENT_ID, null);
      if (clientId == null || clientId.length() == 0) {
        // Generated on first use and saved with the rest, so it stays fixed for this install's
        // stored preferences.
        clientId = "KGM-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
      }
      if (lastNow >= 0L && now >= lastNow) used += (now - lastNow);
      allowed += Math.max(0L, addAllowedMs);
      if (used > allowed) used = allowed;
      long remaining = Math.max(0L, allowed - used);
      prefs.edit()
        .putLong(KEY_ALLOWED_MS, allowed)
        .putLong(KEY_USED_MS, used)
        .putLong(KEY_LAST_ELAPSED_MS, now)
        .putString(KEY_CLIENT_ID, clientId)
        .apply();
      StringBuilder json = new StringBuilder();
      json.append("{\"totalMs\":").append(allowed);
      json.append(",\"allowedMs\":").append(allowed);
      json.append(",\"usedMs\":").append(used);
      json.append(",\"remainingMs\":").append(remaining);
      json.append(",\"clientId\":\"").append(clientId).append("\"");
      json.append(",\"expired\":").append(remaining <= 0 ? "true" : "false");
      json.append(",\"source\":\"android-elapsed-realtime\"}");
      return json.toString();
    }
  }

  /**
   * Runs a plain HTTP server on the local network so other devices can join a quiz driven by the
   * host page. The host page starts and stops the server and sets the current question through
   * bridge methods. Participant browsers load the built-in page from "/", join, poll "/state" and
   * post "/answer". Players, the current question, the running flag and the socket are all guarded
   * by lock, and each connection gets its own daemon thread.
   */
  private class CompetitionBridge {
    /**
     * Tried first; when it is taken, startHost binds any free port, and the state JSON reports the
     * actual one.
     */
    private static final int DEFAULT_PORT = 8787;
    /**
     * joinPlayer refuses new players at this count. Players are removed only by stopHost, so the
     * limit covers the whole session.
     */
    private static final int MAX_PLAYERS = 200;
    private final Object lock = new Object();
    /**
     * LinkedHashMap keeps join order, so the host's player list and its JSON appear in the order
     * players joined.
     */
    private final Map<String, Player> players = new LinkedHashMap<String, Player>();
    private ServerSocket serverSocket;
    private Thread serverThread;
    private boolean running = false;
    private int port = DEFAULT_PORT;
    private String hostName = "Know God More";
    private CompetitionQuestion currentQuestion;

    /**
     * Updates the host name even when already running and returns the current state. If both port
     * 8787 and a free port fail to bind, it returns running false with the error text.
     */
    @JavascriptInterface
    public String startHost(String name) {
      synchronized (lock) {
        hostName = cleanValue(name, "Know God More");
        if (running) return buildStateJson();
        try {
          serverSocket = new ServerSocket(DEFAULT_PORT);
        } catch (Exception first) {
          try { serverSocket = new ServerSocket(0); }
          catch (Exception second) { return "{\"running\":false,\"error\":\"" + jsonEscape(second.getMessage()) + "\"}"; }
        }
        port = serverSocket.getLocalPort();
        running = true;
        serverThread = new Thread(new Runnable() {
          @Override public void run() { serveLoop(); }
        }, "JalbeLiaCompetitionServer");
        // Daemon threads do not keep the process's VM alive once other threads have finished.
        serverThread.setDaemon(true);
        serverThread.start();
        return buildStateJson();
      }
    }

    /**
     * Closing the socket makes the blocking accept in serveLoop throw, which ends that thread.
     * Players and the question are forgotten so the next session starts empty.
     */
    @JavascriptInterface
    public String stopHost() {
      synchronized (lock) {
        running = false;
        try { if (serverSocket != null) serverSocket.close(); } catch (Exception ignored) {}
        serverSocket = null;
        serverThread = null;
        players.clear();
        currentQuestion = null;
        return buildStateJson();
      }
    }

    @JavascriptInterface
    public String getState() {
      synchronized (lock) {
        return buildStateJson();
      }
    }

    /**
     * Replaces the current question wholesale. Answers are keyed by question id, so sending the
     * same id again keeps earlier answers, while a new id opens a fresh round. Bad JSON returns an
     * error together with the running flag.
     */
    @JavascriptInterface
    public String setQuestion(String json) {
      synchronized (lock) {
        try {
          JSONObject q = new JSONObject(json == null ? "{}" : json);
          currentQuestion = parseCompetitionQuestion(q);
          return buildStateJson();
        } catch (Exception error) {
          return "{\"running\":" + (running ? "true" : "false") + ",\"error\":\"" + jsonEscape(error.getMessage()) + "\"}";
        }
      }
    }

    /**
     * Opens Wi-Fi settings so the host can join a network, or general settings when the Wi-Fi
     * screen cannot be opened.
     */
    @JavascriptInterface
    public void openWifiSettings() {
      runOnUiThread(new Runnable() { @Override public void run() {
        try {
          Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
          startActivity(intent);
        } catch (Exception error) {
          Intent intent = new Intent(Settings.ACTION_SETTINGS);
          startActivity(intent);
        }
      }});
    }

    /**
     * Checks the running flag under lock before each accept, but blocks in accept outside the lock
     * so bridge calls are not held up while waiting. Any accept failure, including the socket
     * closed by stopHost, clears running and ends the loop.
     */
    private void serveLoop() {
      while (true) {
        synchronized (lock) {
          if (!running || serverSocket == null) return;
        }
        try {
          final Socket client = serverSocket.accept();
          Thread worker = new Thread(new Runnable() { @Override public void run() { handleClient(client); } }, "JalbeLiaCompetitionClient");
          worker.setDaemon(true);
          worker.start();
        } catch (Exception error) {
          synchronized (lock) { if (running) running = false; }
          return;
        }
      }
    }

    /**
     * Handles one request per connection. It reads the request line and headers up to the blank
     * line, keeping only Content-Length, then reads the body and routes by method and path. The
     * socket is always closed in finally. An 8-second read timeout ends stalled clients, and any
     * exception gets a 500 JSON reply if the socket still accepts writes.
     */
    private void handleClient(Socket socket) {
      try {
        socket.setSoTimeout(8000);
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = reader.readLine();
        if (requestLine == null || requestLine.length() == 0) { socket.close(); return; }
        // "POST /join HTTP/1.1" splits into method POST and target "/join". Missing parts default
        // to GET and "/".
        String[] requestParts = requestLine.split(" ");
        String method = requestParts.length > 0 ? requestParts[0] : "GET";
        String pathAndQuery = requestParts.length > 1 ? requestParts[1] : "/";
        int contentLength = 0;
        String line;
        while ((line = reader.readLine()) != null && line.length() > 0) {
          String lower = line.toLowerCase();
          if (lower.startsWith("content-length:")) {
            try { contentLength = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim()); } catch (Exception ignored) { contentLength = 0; }
          }
        }
        String body = "";
        // Content-Length counts bytes, but the reader yields chars, so each chunk is re-encoded to
        // UTF-8 to count bytes read. For example, "é" is one char but counts 2. Reading stops
        // early at end of stream.
        if (contentLength > 0) {
          char[] chars = new char[Math.min(contentLength, 8192)];
          StringBuilder received = new StringBuilder(chars.length);
          int read = 0;
          while (read < contentLength) {
            int n = reader.read(chars, 0, Math.min(chars.length, contentLength - read));
            if (n < 0) break;
            received.append(chars, 0, n);
            read += new String(chars, 0, n).getBytes(StandardCharsets.UTF_8).length;
          }
          body = received.toString();
        }
        String path = pathAndQuery;
        String query = "";
        int qmark = pathAndQuery.indexOf('?');
        if (qmark >= 0) {
          path = pathAndQuery.substring(0, qmark);
          query = pathAndQuery.substring(qmark + 1);
        }
        // OPTIONS gets an empty 204 for any path, answering browser preflight checks together with
        // the CORS headers in send.
        if ("GET".equals(method) && ("/".equals(path) || "/index.html".equals(path))) {
          send(socket, 200, "text/html; charset=utf-8", participantPage());
        } else if ("OPTIONS".equals(method)) {
          send(socket, 204, "text/plain; charset=utf-8", "");
        } else if ("GET".equals(method) && "/state".equals(path)) {
          send(socket, 200, "application/json; charset=utf-8", buildParticipantStateJson(queryValue(query, "playerId")));
        } else if ("POST".equals(method) && "/join".equals(path)) {
          send(socket, 200, "application/json; charset=utf-8", joinPlayer(body));
        } else if ("POST".equals(method) && "/answer".equals(path)) {
          send(socket, 200, "application/json; charset=utf-8", recordAnswer(body));
        } else {
          send(socket, 404, "text/plain; charset=utf-8", "Not found");
        }
      } catch (Exception error) {
        try { send(socket, 500, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"" + jsonEscape(error.getMessage()) + "\"}"); }
        catch (Exception ignored) {}
      } finally {
        try { socket.close(); } catch (Exception ignored) {}
      }
    }

    /**
     * Every join creates a new player with a random id of "P-" plus eight uppercase hex
     * characters, even when the name repeats. Name and password are trimmed and cut to 40
     * characters, and default to "Guest" and "0000". The participant page stores the returned id
     * and sends it with /state and /answer.
     */
    private String joinPlayer(String body) {
      synchronized (lock) {
        try {
          if (players.size() >= MAX_PLAYERS) return "{\"ok\":false,\"error\":\"Competition full. Maximum 200 users can join.\"}";
          JSONObject json = new JSONObject(body == null ? "{}" : body);
          String name = cleanValue(json.optString("name", ""), "Guest");
          String password = cleanValue(json.optString("password", ""), "0000");
          String id = "P-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
          Player player = new Player();
          player.id = id;
          player.name = name;
          player.password = password;
          player.joinedAt = System.currentTimeMillis();
          player.lastSeen = player.joinedAt;
          players.put(id, player);
          return "{\"ok\":true,\"playerId\":\"" + jsonEscape(id) + "\",\"name\":\"" + jsonEscape(name) + "\"}";
        } catch (Exception error) {
          return "{\"ok\":false,\"error\":\"" + jsonEscape(error.getMessage()) + "\"}";
        }
      }
    }

    /**
     * Checks run in order: known player, question id matches the current one, deadline not passed,
     * no earlier answer for this question, and a choice of A, B or C after uppercasing; the first
     * failure decides the error. deadlineAt of 0 means no time limit. The deadline is compared
     * with this device's wall clock in epoch milliseconds.
     */
    private String recordAnswer(String body) {
      synchronized (lock) {
        try {
          JSONObject json = new JSONObject(body == null ? "{}" : body);
          String playerId = json.optString("playerId", "");
          String questionId = json.optString("questionId", "");
          String choice = json.optString("choice", "").toUpperCase();
          Player player = players.get(playerId);
          if (player == null) return "{\"ok\":false,\"error\":\"Player not joined\"}";
          if (currentQuestion == null || !currentQuestion.id.equals(questionId)) return "{\"ok\":false,\"error\":\"Question changed\"}";
          if (currentQuestion.deadlineAt > 0 && System.currentTimeMillis() > currentQuestion.deadlineAt) return "{\"ok\":false,\"error\":\"Time finished for this question\"}";
          if (player.answers.containsKey(questionId)) return "{\"ok\":false,\"error\":\"Answer already sent for this question\"}";
          if (!"A".equals(choice) && !"B".equals(choice) && !"C".equals(choice)) return "{\"ok\":false,\"error\":\"Choose A, B, or C\"}";
          Answer result = new Answer();
          result.questionId = questionId;
          result.choice = choice;
          // An exact comparison with correctLetter, so the host must send the letter in uppercase
          // for any answer to count as correct.
          result.correct = choice.equals(currentQuestion.correctLetter);
          result.answeredAt = System.currentTimeMillis();
          player.answers.put(questionId, result);
          player.lastSeen = result.answeredAt;
          return "{\"ok\":true,\"correct\":" + (result.correct ? "true" : "false") + "}";
        } catch (Exception error) {
          return "{\"ok\":false,\"error\":\"" + jsonEscape(error.getMessage()) + "\"}";
        }
      }
    }

    private String buildStateJson() {
      String ip = localIpAddress();
      String url = running ? "http://" + ip + ":" + port + "/" : "";
      StringBuilder json = new StringBuilder();
      json.append("{\"running\":").append(running ? "true" : "false");
      json.append(",\"hostName\":\"").append(jsonEscape(hostName)).append("\"");
      json.append(",\"serverNow\":").append(System.currentTimeMillis());
      json.append(",\"address\":\"").append(jsonEscape(ip)).append("\"");
      json.append(",\"port\":").append(port);
      json.append(",\"url\":\"").append(jsonEscape(url)).append("\"");
      json.append(",\"playerCount\":").append(players.size());
      json.append(",\"maxPlayers\":").append(MAX_PLAYERS);
      json.append(",\"question\":").append(currentQuestion == null ? "null" : currentQuestion.toJson(true));
      json.append(",\"players\":[");
      boolean first = true;
      for (Player player : players.values()) {
        if (!first) json.append(",");
        json.append(player.toJson(currentQuestion));
        first = false;
      }
      json.append("]}");
      return json.toString();
    }

    /**
     * A poll also refreshes the player's lastSeen. The correct answer is included only after this
     * player has answered the current question. An unknown or empty id gets the question without
     * answers and a blank name.
     */
    private String buildParticipantStateJson(String playerId) {
      synchronized (lock) {
        Player player = players.get(playerId);
        if (player != null) player.lastSeen = System.currentTimeMillis();
        StringBuilder json = new StringBuilder();
        json.append("{\"ok\":true");
        json.append(",\"hostName\":\"").append(jsonEscape(hostName)).append("\"");
        json.append(",\"serverNow\":").append(System.currentTimeMillis());
        json.append(",\"playerId\":\"").append(jsonEscape(playerId == null ? "" : playerId)).append("\"");
        json.append(",\"playerName\":\"").append(jsonEscape(player == null ? "" : player.name)).append("\"");
        json.append(",\"question\":").append(currentQuestion == null ? "null" : currentQuestion.toJson(player != null && currentQuestion != null && player.answers.containsKey(currentQuestion.id)));
        Answer mine = player == null || currentQuestion == null ? null : player.answers.get(currentQuestion.id);
        json.append(",\"answeredChoice\":\"").append(jsonEscape(mine == null ? "" : mine.choice)).append("\"");
        json.append(",\"playerCount\":").append(players.size());
        json.append(",\"maxPlayers\":").append(MAX_PLAYERS);
        json.append("}");
        return json.toString();
      }
    }

    /**
     * Missing fields get defaults. A missing questionId becomes the current time in milliseconds,
     * so each such call opens a new answer round. options defaults to an empty array so toJson can
     * always loop over it.
     */
    private CompetitionQuestion parseCompetitionQuestion(JSONObject json) {
      CompetitionQuestion question = new CompetitionQuestion();
      question.id = json.optString("questionId", String.valueOf(System.currentTimeMillis()));
      question.phase = json.optString("phase", "quiz");
      question.reference = json.optString("reference", "");
      question.question = json.optString("question", "");
      question.correctLetter = json.optString("correctLetter", "");
      question.durationSeconds = json.optInt("durationSeconds", 0);
      question.deadlineAt = json.optLong("deadlineAt", 0);
      JSONArray options = json.optJSONArray("options");
      question.options = options == null ? new JSONArray() : options;
      return question;
    }

    /**
     * Self-contained page served at "/". Its script keeps playerId in localStorage so a reload
     * skips the join form, and it polls /state every 1.2 seconds. It shows nothing to answer while
     * there is no question, while the phase is "reading", and while it is "paused" or "completed".
     * Otherwise it shows buttons that lock after answering or at the deadline. The countdown uses
     * the server's serverNow, and keys A, B, C and Enter press answer buttons.
     */
    private String participantPage() {
      return "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
        + "<title>Know God More Competition</title><style>"
        + "body{margin:0;background:#050403;color:#fff4cf;font-family:Arial,sans-serif}main{max-width:560px;margin:0 auto;padding:22px}"
        + "h1{font-family:Georgia,serif;color:#ffd86b;font-size:2rem;line-height:1;margin:0 0 14px;text-transform:uppercase}.card{border:1px solid rgba(255,216,107,.42);border-radius:10px;background:#11100d;padding:16px;margin:14px 0;box-shadow:0 0 26px rgba(246,189,56,.12)}"
        + "label{display:block;margin:10px 0 6px;font-weight:800}input{width:100%;box-sizing:border-box;min-height:50px;border:1px solid rgba(255,216,107,.5);border-radius:8px;background:#050403;color:#fff;padding:0 12px;font-size:1rem}"
        + "button{width:100%;min-height:56px;margin-top:12px;border:1px solid #ffe68a;border-radius:8px;background:linear-gradient(180deg,#ffe68a,#d38a09 56%,#9b5c03);color:#201200;font-weight:1000;text-transform:uppercase;font-size:1rem}"
        + ".answers{display:grid;gap:12px}.answer{display:grid;grid-template-columns:42px 1fr 30px;gap:10px;align-items:center;text-align:left;font-size:1.25rem}.answer.done{filter:brightness(.82)}.answer.selected{border-color:#ffd86b;box-shadow:0 0 0 2px rgba(255,216,107,.3) inset}.answer.correct{background:linear-gradient(180deg,rgba(84,213,159,.34),rgba(12,70,45,.9));color:#fff4cf;border-color:#54d59f}.answer.wrong{border-color:#ff7979;box-shadow:0 0 0 2px rgba(255,121,121,.22) inset}.mark{font-size:1.35rem;text-align:center}.answer.correct .mark{color:#54d59f;text-shadow:0 0 10px rgba(84,213,159,.7)}.answer.wrong .mark{color:#ff7979}"
        + ".muted{color:#cfc2aa}.pill{display:inline-block;padding:5px 9px;border-radius:999px;background:#2a2111;color:#ffd86b;font-weight:900}</style></head><body><main>"
        + "<h1>Know God More</h1><div class=\"card\"><span class=\"pill\">Competition</span><p id=\"status\" class=\"muted\">Join the host to answer A, B, or C.</p></div>"
        + "<form id=\"join\" class=\"card\"><label>Name</label><input id=\"name\" required placeholder=\"Your name\"><label>Password</label><input id=\"password\" required placeholder=\"Simple password\"><button>Join Competition</button></form>"
        + "<section id=\"play\" class=\"card\" style=\"display:none\"><h2 id=\"ref\"></h2><p id=\"timer\" class=\"pill\"></p><p id=\"question\" class=\"muted\"></p><div id=\"answers\" class=\"answers\"></div><p id=\"sent\" class=\"muted\"></p></section>"
        + "<script>const $=s=>document.querySelector(s);let playerId=localStorage.kgmPlayerId||'';let name=localStorage.kgmPlayerName||'';if(playerId){$('#join').style.display='none';$('#play').style.display='block'}"
        + "$('#join').onsubmit=async e=>{e.preventDefault();const r=await fetch('/join',{method:'POST',headers:{'content-type':'application/json'},body:JSON.stringify({name:$('#name').value,password:$('#password').value})});const j=await r.json();if(j.ok){playerId=j.playerId;name=j.name;localStorage.kgmPlayerId=playerId;localStorage.kgmPlayerName=name;$('#join').style.display='none';$('#play').style.display='block';tick()}else alert(j.error||'Could not join')};"
        + "function clock(n){n=Math.max(0,Number(n)||0);return String(Math.floor(n/60)).padStart(2,'0')+':'+String(n%60).padStart(2,'0')}function leftFor(q,s){return q&&q.deadlineAt?Math.max(0,Math.ceil((q.deadlineAt-(s.serverNow||Date.now()))/1000)):0}"
        + "async function answer(qid,choice){const r=await fetch('/answer',{method:'POST',headers:{'content-type':'application/json'},body:JSON.stringify({playerId,questionId:qid,choice})});const j=await r.json();$('#sent').textContent=j.ok?'Answer sent: '+choice:(j.error||'Could not send answer');tick()}"
        + "async function tick(){try{const r=await fetch('/state?playerId='+encodeURIComponent(playerId));const s=await r.json();const max=s.maxPlayers||200;$('#status').textContent=s.playerName?'Joined as '+s.playerName+' with '+s.playerCount+'/'+max+' players':'Waiting for join. Limit '+s.playerCount+'/'+max;const q=s.question;if(!q){$('#ref').textContent='Waiting';$('#timer').textContent='';$('#question').textContent='The host has not asked a question yet.';$('#answers').innerHTML='';return}$('#ref').textContent=q.reference||'Question';const left=leftFor(q,s);if(q.phase==='reading'){$('#timer').textContent='';$('#question').textContent='Host is reading now. Wait for A, B, or C.';$('#answers').innerHTML='';$('#sent').textContent='';return}if(q.phase==='paused'||q.phase==='completed'){$('#timer').textContent='';$('#question').textContent=q.question||'Competition paused or completed.';$('#answers').innerHTML='';return}const locked=s.answeredChoice||(q.deadlineAt&&left<=0);const chosen=(s.answeredChoice||'').toUpperCase();const correct=(q.correctLetter||'').toUpperCase();$('#timer').textContent=q.deadlineAt?'Time left: '+clock(left):'';$('#question').textContent=q.question||'Choose your answer';$('#answers').innerHTML=(q.options||[]).map(o=>{const l=(o.letter||'').toUpperCase();const selected=chosen&&l===chosen;const good=correct&&l===correct;const bad=(chosen||correct)&&!good;const mark=(chosen||correct)?(good?'&#10003;':'x'):'';const cls='answer '+(locked?'done ':'')+(selected?'selected ':'')+(good?'correct ':'')+(bad?'wrong ':'');return '<button class=\"'+cls+'\" '+(locked?'disabled':'')+' onclick=\"answer(\\''+q.id.replace(/'/g,'')+'\\',\\''+o.letter+'\\')\"><strong>'+l+'.</strong><span>'+o.text+'</span><span class=\"mark\">'+mark+'</span></button>'}).join('');$('#sent').textContent=s.answeredChoice?'Answer sent: '+s.answeredChoice:(locked?'Time finished. Wait for the host.':'')}catch(e){$('#status').textContent='Waiting for host connection...'}}"
        + "</script><script>document.addEventListener('keydown',e=>{const t=e.target&&e.target.tagName;if(t==='INPUT'||t==='TEXTAREA'||t==='SELECT')return;const k=(e.key||'').toUpperCase();if(k==='A'||k==='B'||k==='C'){const b=[...document.querySelectorAll('.answer')].find(x=>!x.disabled&&x.textContent.trim().toUpperCase().startsWith(k+'.'));if(b){e.preventDefault();b.click()}}else if(e.key==='Enter'){const b=[...document.querySelectorAll('.answer')].find(x=>!x.disabled);if(b){e.preventDefault();b.click()}}else if(e.key==='Home'){e.preventDefault();scrollTo(0,0)}else if(e.key==='End'){e.preventDefault();scrollTo(0,document.body.scrollHeight)}else if(e.key==='PageUp'){e.preventDefault();scrollBy(0,-innerHeight*.8)}else if(e.key==='PageDown'){e.preventDefault();scrollBy(0,innerHeight*.8)}})</script><script>setInterval(tick,1200);tick()</script></main></body></html>";
    }

    /**
     * Writes a complete HTTP/1.1 response. Content-Length is the UTF-8 byte length, CORS headers
     * allow any origin, caching is off, and Connection: close matches the
     * one-request-per-connection handling.
     */
    private void send(Socket socket, int code, String contentType, String body) throws Exception {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      String header = "HTTP/1.1 " + code + " OK\r\nContent-Type: " + contentType + "\r\nContent-Length: " + bytes.length + "\r\nAccess-Control-Allow-Origin: *\r\nAccess-Control-Allow-Methods: GET, POST, OPTIONS\r\nAccess-Control-Allow-Headers: Content-Type\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n";
      OutputStream out = socket.getOutputStream();
      out.write(header.getBytes(StandardCharsets.UTF_8));
      out.write(bytes);
      out.flush();
    }

    /**
     * With "playerId=P-1A2B&x=1" and key playerId, this returns "P-1A2B". A pair with no "=" gives
     * "", and a missing key also gives "".
     */
    private String queryValue(String query, String key) {
      if (query == null) return "";
      String[] pairs = query.split("&");
      for (String pair : pairs) {
        int equals = pair.indexOf('=');
        String k = equals >= 0 ? pair.substring(0, equals) : pair;
        if (key.equals(k)) {
          // URLDecoder turns "+" into a space and %XX sequences back into characters; malformed
          // escapes give "".
          try { return URLDecoder.decode(equals >= 0 ? pair.substring(equals + 1) : "", "UTF-8"); }
          catch (Exception error) { return ""; }
        }
      }
      return "";
    }

    /**
     * Picks an IPv4, non-loopback address for the join URL. Any 192.168.x.x address returns at
     * once. Next comes a 10.x or 172.x address on an interface whose name contains wlan, ap or
     * wifi. After that it takes the first 10.x or 172.x address anywhere, then the first IPv4
     * address seen, and finally 127.0.0.1.
     */
    private String localIpAddress() {
      String best = "";
      String fallback = "";
      try {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
          String iface = ni.getName() == null ? "" : ni.getName().toLowerCase();
          for (InetAddress address : Collections.list(ni.getInetAddresses())) {
            if (address.isLoopbackAddress() || !(address instanceof Inet4Address)) continue;
            String host = address.getHostAddress();
            if (host == null || host.length() == 0) continue;
            if (fallback.length() == 0) fallback = host;
            if (host.startsWith("192.168.")) return host;
            if ((iface.contains("wlan") || iface.contains("ap") || iface.contains("wifi")) && (host.startsWith("10.") || host.startsWith("172."))) return host;
            if (best.length() == 0 && (host.startsWith("10.") || host.startsWith("172."))) best = host;
          }
        }
      } catch (Exception ignored) {}
      if (best.length() > 0) return best;
      if (fallback.length() > 0) return fallback;
      return "127.0.0.1";
    }

    /**
     * Trims the value, and empty or null text gives the fallback. Longer text is cut to its first
     * 40 characters, so a 50-character name keeps 40.
     */
    private String cleanValue(String value, String fallback) {
      if (value == null) return fallback;
      String clean = value.trim();
      if (clean.length() == 0) return fallback;
      if (clean.length() > 40) clean = clean.substring(0, 40);
      return clean;
    }

    /**
     * Quotes the text, then strips the surrounding quotes, so the result fits inside a literal the
     * caller already wraps in quotes. null gives "".
     */
    private String jsonEscape(String value) {
      if (value == null) return "";
      String json = JSONObject.quote(value);
      return json.replaceAll("^\"|\"$", "");
    }

    /**
     * Holds the host's question as parsed. options keeps the original array, so each option's
     * letter, text and correct fields are read when serialized.
     */
    private class CompetitionQuestion {
      String id, phase, reference, question, correctLetter;
      int durationSeconds;
      long deadlineAt;
      JSONArray options;

      /**
       * With includeAnswer, each option carries its correct flag and the object adds
       * correctLetter; without it only letters and texts are sent. Entries that are not JSON
       * objects are skipped.
       */
      String toJson(boolean includeAnswer) {
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("\"id\":\"").append(jsonEscape(id)).append("\"");
        json.append(",\"phase\":\"").append(jsonEscape(phase)).append("\"");
        json.append(",\"reference\":\"").append(jsonEscape(reference)).append("\"");
        json.append(",\"question\":\"").append(jsonEscape(question)).append("\"");
        json.append(",\"durationSeconds\":").append(durationSeconds);
        json.append(",\"deadlineAt\":").append(deadlineAt);
        json.append(",\"options\":[");
        for (int i = 0; i < options.length(); i++) {
          JSONObject option = options.optJSONObject(i);
          if (option == null) continue;
          if (i > 0) json.append(",");
          json.append("{\"letter\":\"").append(jsonEscape(option.optString("letter", ""))).append("\"");
          json.append(",\"text\":\"").append(jsonEscape(option.optString("text", ""))).append("\"");
          if (includeAnswer) json.append(",\"correct\":").append(option.optBoolean("correct", false) ? "true" : "false");
          json.append("}");
        }
        json.append("]");
        if (includeAnswer) json.append(",\"correctLetter\":\"").append(jsonEscape(correctLetter)).append("\"");
        json.append("}");
        return json.toString();
      }
    }

    /**
     * The password is stored, but only whether one is set reaches the JSON. answers holds at most
     * one entry per question id, as recordAnswer enforces.
     */
    private class Player {
      String id, name, password;
      long joinedAt, lastSeen;
      Map<String, Answer> answers = new LinkedHashMap<String, Answer>();

      /**
       * Totals cover every answered question. The current fields refer only to the given question,
       * and all read false or empty when it is null.
       */
      String toJson(CompetitionQuestion question) {
        int correctCount = 0;
        for (Answer answer : answers.values()) if (answer.correct) correctCount++;
        Answer current = question == null ? null : answers.get(question.id);
        StringBuilder json = new StringBuilder();
        json.append("{\"id\":\"").append(jsonEscape(id)).append("\"");
        json.append(",\"name\":\"").append(jsonEscape(name)).append("\"");
        json.append(",\"passwordSet\":").append(password == null || password.length() == 0 ? "false" : "true");
        json.append(",\"answered\":").append(current == null ? "false" : "true");
        json.append(",\"currentChoice\":\"").append(jsonEscape(current == null ? "" : current.choice)).append("\"");
        json.append(",\"currentCorrect\":").append(current != null && current.correct ? "true" : "false");
        json.append(",\"totalAnswered\":").append(answers.size());
        json.append(",\"totalCorrect\":").append(correctCount);
        json.append(",\"lastSeen\":").append(lastSeen);
        json.append("}");
        return json.toString();
      }
    }

    /**
     * One record per player per question id. correct is fixed when the answer arrives and is not
     * recomputed if the question changes later.
     */
    private class Answer {
      String questionId, choice;
      boolean correct;
      long answeredAt;
    }
  }
}
