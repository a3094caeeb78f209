/*
 * On each start it installs the Java crash handler and asks CrashReport for the last bad exit not
 * yet seen; if there is one, it shows that exit's title and summary in a dialog that can send,
 * copy or close the report, and closing the dialog in any way marks the exit as seen.
 */
package com.sysanix.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/** The app's start: offers the report of the last bad exit, once. */
public final class MainActivity extends Activity {

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Installed before the early return below, so a Java crash in this run is caught whether or
    // not a report is offered.
    CrashReport.installJavaHandler(this);
    final CrashReport report = CrashReport.find(this);
    // Null means there is no exit to offer, and no dialog is built.
    if (report == null) return;
    DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) CrashReport.share(MainActivity.this, report);
        else if (which == DialogInterface.BUTTON_NEUTRAL) CrashReport.copy(MainActivity.this, report);
      }
    };
    new AlertDialog.Builder(this)
        .setTitle(report.title)
        .setMessage(report.summary)
        .setPositiveButton("Enviar", answer)
        .setNeutralButton("Copiar", answer)
        .setNegativeButton("Cerrar", answer)
        // Whatever the answer, back included, the same exit is not offered again.
        .setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override public void onDismiss(DialogInterface dialog) {
            CrashReport.markSeen(MainActivity.this, report);
          }
        })
        .show();
  }
}
