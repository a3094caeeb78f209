package com.sysanix.game;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the report file read-only as content://com.sysanix.game.report/reporte_mu_amerika.txt,
 * the attachment that CrashReport.share() hands to the chosen app with a read grant.
 */
public final class ReportProvider extends ContentProvider {

  @Override public boolean onCreate() {
    return true;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(CrashReport.reportFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri uri) {
    return "text/plain";
  }

  /** Name and size, so the receiving app shows and saves the attachment under SHARED_NAME. */
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    File file = CrashReport.reportFile(getContext());
    MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    cursor.addRow(new Object[]{CrashReport.SHARED_NAME, file.length()});
    return cursor;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
