/*
 * A runnable harness that plays one app start under Robolectric, driven by system properties:
 * files copies a folder tree into the external files directory, reason with status, importance and
 * trace records one exit, and press clicks the dialog button with that label. It prints the
 * dialog's title and message, then what Send or Copy produced: the share intent's subject, text
 * and attachment, or the clipboard text. The record and attachment helpers are also used by the
 * other tests.
 */
package com.sysanix.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start under Robolectric, the host here: `mvn -q test -Dtest=Launch -Dreason=ANR ...`
 * (see the README). It does Android's part (the recorded exit, the files left behind) and the
 * user's (the pressed button), and prints what the app showed and what left it. Surefire's
 * default includes leave this name out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  /** Records one exit as Android would; exits recorded later come first, as on a phone. */
  static void record(int reason, int status, int importance, long time, InputStream trace) {
    // The exit is added to the shadow of the ActivityManager that the app reads, with the trace
    // stream passed as given.
    ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
    shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
        .setReason(reason).setStatus(status).setImportance(importance).setTimestamp(time)
        .setTraceInputStream(trace).build());
  }

  /** The attachment as the receiving app sees it: its name, a line break, its content. */
  static String attachment(Context context, Uri uri) throws IOException {
    ContentResolver resolver = context.getContentResolver();
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
      // ReportProvider's query returns a single row, so the first row holds the name.
      cursor.moveToFirst();
      String name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
      // The content is read through the resolver, as a receiving app would read it, passing 8 <<
      // 20 (8388608) to readAll.
      return name + "\n" + new String(CrashReport.readAll(resolver.openInputStream(uri), 8 << 20), StandardCharsets.UTF_8);
    }
  }

  @Test public void run() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    String files = System.getProperty("files");
    if (files != null) {
      // Each path is made relative to the source root and resolved as a string under the target,
      // so the tree keeps its shape; the root itself maps to the target folder.
      Path from = Paths.get(files), to = app.getExternalFilesDir(null).toPath();
      try (Stream<Path> walk = Files.walk(from)) {
        for (Path path : (Iterable<Path>) walk::iterator) {
          Path target = to.resolve(from.relativize(path).toString());
          if (Files.isDirectory(path)) Files.createDirectories(target);
          else Files.copy(path, target);
        }
      }
    }
    String reason = System.getProperty("reason");
    if (reason != null) {
      String trace = System.getProperty("trace");
      // The reason property is the suffix of an ApplicationExitInfo constant, found by reflection,
      // so ANR gives REASON_ANR. Status defaults to 0 and importance to 100, the foreground value,
      // and the exit time is the moment of the run.
      record(ApplicationExitInfo.class.getField("REASON_" + reason).getInt(null),
          Integer.getInteger("status", 0), Integer.getInteger("importance", 100), System.currentTimeMillis(),
          trace == null ? null : new FileInputStream(trace));
    }

    // Starting MainActivity runs the same onCreate as on a phone: install the handler, find the
    // report, show the dialog.
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog == null) {
      System.out.println("No se ofreció ningún reporte.");
      return;
    }
    System.out.println("== " + shadowOf(dialog).getTitle() + " ==\n" + shadowOf(dialog).getMessage());
    String press = System.getProperty("press");
    if (press == null) return;
    // Each button whose text equals press is clicked, so press must be one of the three Spanish
    // labels; with no match, nothing is clicked.
    for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
      if (press.equals(dialog.getButton(which).getText().toString())) dialog.getButton(which).performClick();
    }
    // Runs the work the click posted to the main thread, such as the dismiss that marks the exit
    // seen, before the results are read.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("== " + press + " ==");
    if (press.equals("Enviar")) {
      // share starts a chooser, and the send intent itself sits inside it under EXTRA_INTENT.
      Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
      System.out.println("Asunto: " + send.getStringExtra(Intent.EXTRA_SUBJECT));
      System.out.println("Texto:\n" + send.getStringExtra(Intent.EXTRA_TEXT));
      Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
      if (uri != null) System.out.println("Adjunto: " + attachment(activity, uri));
    } else if (press.equals("Copiar")) {
      ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
      System.out.println(clipboard.getPrimaryClip().getItemAt(0).getText());
    }
  }
}
