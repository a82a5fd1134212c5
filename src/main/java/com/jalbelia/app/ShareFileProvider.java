/*
 * Serves files to other apps, always read-only, from three folders chosen by the first segment of
 * a content URI's path. fileFor maps a URI with one path segment to cache/share, and one with two
 * segments to cache/updates or the public Downloads folder. openFile opens that file. query
 * reports its name and size through the openable columns. getType infers the type from the name
 * alone. Every write operation is a no-op.
 */
package com.jalbelia.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

// Hands other apps, read-only, the files that MainActivity shares under content://com.jalbelia.app.provider:
// <name> from cache/share (a certificate), update-cache/<name> from cache/updates and
// update-download/<name> from the public Downloads folder (the phone update).
public class ShareFileProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }

  private File fileFor(Uri uri) throws FileNotFoundException {
    List<String> segments = uri.getPathSegments();
    String folder = segments.size() == 2 ? segments.get(0) : segments.size() == 1 ? "" : null;
    File dir;
    if ("".equals(folder)) dir = new File(getContext().getCacheDir(), "share");
    else if ("update-cache".equals(folder)) dir = new File(getContext().getCacheDir(), "updates");
    else if ("update-download".equals(folder)) dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    else throw new FileNotFoundException("No file for " + uri);
    // The file name is the last segment, so with a single segment the name is also the only
    // segment.
    return new File(dir, uri.getLastPathSegment());
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The requested mode is not consulted: the descriptor is opened read-only whatever the caller
    // asks for.
    return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri uri) {
    String name = uri.getLastPathSegment();
    // The check ignores case, so "A.APK" counts as a package archive; any other name, and a null
    // name, is reported as image/jpeg.
    return name != null && name.toLowerCase().endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg";
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    try {
      File file = fileFor(uri);
      MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      // The projection is ignored and both columns are always returned. File.length() gives 0 for
      // a file that does not exist, so a well-formed URI for a missing file still yields a row.
      cursor.addRow(new Object[]{file.getName(), file.length()});
      return cursor;
    } catch (FileNotFoundException error) {
      // An unmapped folder gives a null cursor rather than an exception.
      return null;
    }
  }

  /**
   * Nothing can be inserted, updated or deleted: these return null or 0 and change nothing.
   */
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
}
