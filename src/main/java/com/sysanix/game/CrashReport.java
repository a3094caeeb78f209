/*
 * Finds the app's last abnormal exit in Android's exit-reason history (API 30+), turns it into a
 * text report and offers it for sending or copying. find walks the exit records newest first and
 * stops at the timestamp stored by markSeen, so each exit is offered at most once. build then
 * joins device facts, graphics options and the tail of MuError.log with a body chosen by the exit
 * reason. Native crash bodies come from a hand-written protobuf walk (Tombstone over ProtoReader),
 * ANR bodies from the trace text, and Java crash bodies from a file that JavaHandler writes just
 * before the process dies, so installJavaHandler must run before such a crash for its stack to
 * appear. The "seen" timestamp and the Java crash file are the state kept between runs.
 */
package com.sysanix.game;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds a readable report of the last time the game closed badly.
 *
 * There are two possible sources:
 *   * a Java exception, saved by the handler below;
 *   * a native crash, which only the operating system sees: on Android 12+ it ships the
 *     tombstone protobuf through ApplicationExitInfo, which this file decodes by hand.
 *
 * The report is written to a readable text file (files/launcher/reporte_cierre.txt) and can be
 * sent as a file attachment or copied to the clipboard.
 */
final class CrashReport {

  /**
   * Name used in the content URI and as the clip label, so the attachment is offered under this
   * name rather than the name of reportFile.
   */
  static final String SHARED_NAME = "reporte_mu_amerika.txt";

  /** FileProvider authority: exposes the report over the content:// scheme to other apps. */
  static final String AUTHORITY = "com.sysanix.game.report";

  /** One report ready to send; `full` carries the whole meat, `summary` fits a text message. */
  final String title, summary, full;

  /** Timestamp (ms) of the report; used to remember which ones were already shown. */
  final long time;

  /**
   * Only Api30.build creates reports: title is the headline from reason(), summary is capped near
   * 1900 characters, and time is the exit timestamp that markSeen later stores.
   */
  private CrashReport(String title, String summary, String full, long time) {
    this.title = title;
    this.summary = summary;
    this.full = full;
    this.time = time;
  }

  /** The readable report, in the app's external files folder. */
  static File reportFile(Context context) {
    // Same launcher folder as javaCrashFile; share rewrites this file on every call, so it holds
    // the report most recently sent.
    return new File(new File(context.getExternalFilesDir(null), "launcher"), "reporte_cierre.txt");
  }

  private static File javaCrashFile(Context context) {
    // Written by JavaHandler at crash time and read back by Api30.build on a later launch;
    // markSeen deletes it.
    return new File(new File(context.getExternalFilesDir(null), "launcher"), "crash_java.txt");
  }

  /**
   * Wraps the default handler so a Java crash is saved readable before the process dies.
   */
  static void installJavaHandler(Context context) {
    // Checking the current default makes repeated calls harmless; without it a second call would
    // wrap this handler in another one and write the file twice.
    Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
    if (prev instanceof JavaHandler) return; // already installed
    // The application context is kept because the handler lives for the whole process, beyond any
    // single Activity.
    Thread.setDefaultUncaughtExceptionHandler(new JavaHandler(context.getApplicationContext(), prev));
  }

  /** The last crash worth sending, or null if it was already seen or there is none. */
  static CrashReport find(Activity activity) {
    // ApplicationExitInfo only exists from API 30, so older devices never get a report.
    if (Build.VERSION.SDK_INT < 30) return null;
    // Any failure while reading exit history, files or the tombstone yields null, so a broken
    // report is dropped instead of crashing the app.
    try {
      return Api30.find(activity);
    } catch (Throwable t) {
      return null; // never crash the crash reporter
    }
  }

  /** Marks a report as seen so it is not offered again. */
  static void markSeen(Context context, CrashReport report) {
    // Storing the timestamp is enough because Api30.find stops at the first exit not newer than
    // it; deleting the Java trace keeps it from being matched to a later CRASH exit within the
    // five-minute window.
    prefs(context).edit().putLong("seen", report.time).apply();
    javaCrashFile(context).delete();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("crash_report", Context.MODE_PRIVATE);
  }

  /** Sends the report to an app of choice, attaching the full file. */
  static void share(Activity activity, CrashReport report) {
    // The full text is written to the file on each share; if writing fails, the intent still goes
    // out with only the summary as text.
    try {
      File file = reportFile(activity);
      file.getParentFile().mkdirs();
      try (FileOutputStream out = new FileOutputStream(file)) {
        out.write(report.full.getBytes(StandardCharsets.UTF_8));
      }
    } catch (IOException e) {
      // The summary already goes as text, the attachment is just a bonus.
    }
    Uri uri = Uri.parse("content://" + AUTHORITY + "/" + SHARED_NAME);
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, "MU Amerika - reporte de cierre");
    intent.putExtra(Intent.EXTRA_TEXT, report.summary);
    // The stream, the clip and the read grant are added only when the file exists, so the
    // receiving app is never handed a URI with nothing behind it; ClipData carries the same URI so
    // the grant covers it.
    if (reportFile(activity).isFile()) {
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      intent.setClipData(ClipData.newRawUri(SHARED_NAME, uri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    activity.startActivity(Intent.createChooser(intent, "Enviar el reporte por…"));
  }

  /**
   * Copies the full text, not the summary; if the clipboard service is missing, nothing happens.
   */
  static void copy(Context context, CrashReport report) {
    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    if (clipboard != null) {
      clipboard.setPrimaryClip(ClipData.newPlainText("MU Amerika - reporte de cierre", report.full));
    }
  }

  // ---- Building the report ----

  /** Versión: "1.0.0 (22)". */
  private static String appVersion(Context context) {
    try {
      PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // getLongVersionCode exists from API 28, older devices use the int versionCode; versionName
      // 1.0.0 with code 22 gives "1.0.0 (22)", and any lookup failure gives "?".
      long code = Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
      return pi.versionName + " (" + code + ")";
    } catch (Exception e) {
      return "?";
    }
  }

  /** Model, Android version, RAM and size/refresh rate of the screen. */
  private static String phone(Activity activity, ActivityManager am) {
    StringBuilder sb = new StringBuilder();
    sb.append("Teléfono: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
        .append(" (").append(Build.DEVICE).append(", ").append(Build.HARDWARE).append(')');
    // The SoC fields exist only from API 31.
    if (Build.VERSION.SDK_INT >= 31) {
      sb.append(", chip ").append(Build.SOC_MANUFACTURER).append(' ').append(Build.SOC_MODEL);
    }
    sb.append("\nAndroid: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(')');
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    am.getMemoryInfo(mi);
    // Shifting right by 20 turns bytes into MiB: a totalMem of 8589934592 prints 8192.
    sb.append(String.format(Locale.US, ", RAM %d MB (libre ahora %d MB)",
        mi.totalMem >> 20, mi.availMem >> 20));
    DisplayMetrics dm = new DisplayMetrics();
    // getRealMetrics counts the system bars too; the larger side is printed first, so 1080x2400
    // prints as 2400x1080 whatever the orientation.
    activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
    sb.append(String.format(Locale.US, ", pantalla %dx%d %.0f Hz",
        Math.max(dm.widthPixels, dm.heightPixels), Math.min(dm.widthPixels, dm.heightPixels),
        activity.getWindowManager().getDefaultDisplay().getRefreshRate()));
    return sb.toString();
  }

  /** The graphics options from Config.ini, plus whether the HD data is installed. */
  private static String options(File folder) {
    // The LinkedHashMap fixes the printed order to this key list; a null value means the key has
    // not been found yet.
    Map<String, String> want = new LinkedHashMap<String, String>();
    for (String key : new String[]{"GraphicsMode", "FrameRate", "MSAA", "GPUSkinning"}) want.put(key, null);
    try {
      // At most about 64 KiB of Config.ini is read, and ISO-8859-1 maps every byte to one char, so
      // decoding cannot fail.
      byte[] data = readAll(new FileInputStream(new File(folder, "Config.ini")), 64 << 10);
      for (String raw : new String(data, StandardCharsets.ISO_8859_1).split("\n")) {
        int eq = raw.indexOf('=');
        // Lines with no '=' or starting with '=' are skipped; trim() later also strips the
        // trailing \r of Windows line ends, since the split is on \n only.
        if (eq <= 0) continue;
        String key = raw.substring(0, eq).trim();
        // Only the first occurrence of each wanted key counts; later duplicates are ignored.
        if (want.containsKey(key) && want.get(key) == null) want.put(key, raw.substring(eq + 1).trim());
      }
    } catch (IOException e) {
      // No readable Config.ini: leave it as unknown.
    }
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> entry : want.entrySet()) {
      // Keys never found are left out rather than printed as null, giving text such as
      // "FrameRate=60 MSAA=2 HD=no".
      if (entry.getValue() != null) sb.append(entry.getKey()).append('=').append(entry.getValue()).append(' ');
    }
    sb.append("HD=").append(new File(folder, "Data/HD").isDirectory() ? "sí" : "no");
    return sb.toString();
  }

  /** The engine's own log, without the repeated stats noise, reduced to the last moments. */
  private static List<String> gameLog(File file) {
    List<String> lines = new ArrayList<String>();
    if (!file.isFile()) return lines;
    try {
      RandomAccessFile raf = new RandomAccessFile(file, "r");
      long length = raf.length();
      // Only the last 512 KiB are loaded: a 2 MiB log is read from offset 1.5 MiB, a 100 KiB log
      // from 0.
      long from = Math.max(0, length - 512 * 1024); // only the tail matters
      byte[] data = new byte[(int) (length - from)];
      raf.seek(from);
      raf.readFully(data);
      raf.close();
      String text = new String(data, StandardCharsets.ISO_8859_1);
      // Cutting at the last session marker keeps earlier sessions out; if the loaded tail holds no
      // marker, all of it is used.
      int begin = text.lastIndexOf("###### Log Begin ######"); // latest session only
      if (begin >= 0) text = text.substring(begin);
      // The pattern splits both Unix and Windows line ends.
      for (String line : text.split("\r?\n")) {
        // Blank lines and lines starting with any NOISE prefix are dropped; each kept line is cut
        // at 220 characters.
        if (line.trim().isEmpty() || startsWith(line, NOISE)) continue;
        lines.add(cut(line, 220));
      }
    } catch (IOException e) {
      // no readable log: the report goes without it
    }
    // Only the last 120 kept lines are returned, copied out of the subList view into a list of
    // their own.
    return lines.size() > 120 ? new ArrayList<String>(lines.subList(lines.size() - 120, lines.size())) : lines;
  }

  /** Stats lines the engine repeats during the whole session. */
  private static final String[] NOISE = {
    "> GPU models (10 s)", "> Frame rate (", "> Effect batches (", "HD texture:", "HD terrain texture:"
  };

  /**
   * Prefix match against each entry in turn; an empty array matches nothing.
   */
  private static boolean startsWith(String line, String[] prefixes) {
    for (String prefix : prefixes) if (line.startsWith(prefix)) return true;
    return false;
  }

  static String cut(String s, int max) {
    // The ellipsis is appended, so the result can be max + 1 characters long: cut("abcdef", 4)
    // gives "abcd…".
    return s.length() > max ? s.substring(0, max) + "…" : s;
  }

  static byte[] readAll(InputStream in, int max) throws IOException {
    // A null stream gives null, which callers treat as no data; the finally block closes the
    // stream even when reading fails.
    if (in == null) return null;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[16 << 10];
      int n;
      while ((n = in.read(buffer)) > 0 && out.size() < max) out.write(buffer, 0, n);
      return out.toByteArray();
    } finally {
      in.close();
    }
  }

  // ---- Java crashes ----

  private static final class JavaHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;

    /**
     * Handler that was the default before installation; it is called last so its behaviour still
     * applies.
     */
    private final Thread.UncaughtExceptionHandler prev;

    JavaHandler(Context context, Thread.UncaughtExceptionHandler prev) {
      this.context = context;
      this.prev = prev;
    }

    /**
     * Runs on the dying thread and only writes a file: the thread name followed by the stack
     * trace, overwriting any earlier trace.
     */
    @Override public void uncaughtException(Thread thread, Throwable error) {
      try {
        StringWriter trace = new StringWriter();
        trace.write("Hilo: " + thread.getName() + "\n");
        error.printStackTrace(new PrintWriter(trace));
        File file = javaCrashFile(context);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(trace.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
      } catch (Throwable ignored) {
        // Already crashing: nothing left but to let go.
      }
      // The chained call sits outside the try, so a failure writing the file never keeps the
      // previous handler from running.
      if (prev != null) prev.uncaughtException(thread, error);
    }
  }

  // ---- Exit reasons (API 30+) ----------------------------------------------------------------

  private static final class Api30 {

    /**
     * Returns the first reportable exit newer than the seen timestamp, built into a report, or
     * null.
     */
    static CrashReport find(Activity activity) throws IOException {
      ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
      // A null package means this app's own package, pid 0 means any process, and at most 16
      // records come back.
      List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(null, 0, 16);
      long seen = prefs(activity).getLong("seen", 0);
      for (ApplicationExitInfo e : exits) { // newest first
        // Records are ordered newest first, so the first one at or before the seen timestamp means
        // every older one was already handled.
        if (e.getTimestamp() <= seen) break;
        String reason = reason(e);
        // Exits that reason() rejects are skipped without being marked, so an older reportable
        // exit behind them can still be found.
        if (reason != null) return build(activity, am, e, reason);
      }
      return null;
    }

    /** Titular del reporte, o null si ese cierre no se reporta. */
    static String reason(ApplicationExitInfo e) {
      // Lower importance values are more visible, so this holds for foreground and perceptible
      // processes; kills of background processes are not reported.
      boolean perceptible = e.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE;
      switch (e.getReason()) {
        case ApplicationExitInfo.REASON_CRASH_NATIVE:
          // Native crashes, ANRs, start-up failures and Java crashes are reported whatever the
          // importance.
          return "El juego tuvo un error y se cerró (" + signalName(e.getStatus()) + ").";
        case ApplicationExitInfo.REASON_ANR:
          return "El juego dejó de responder y Android lo cerró.";
        case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
          return "El juego no pudo arrancar.";
        case ApplicationExitInfo.REASON_SIGNALED:
          return perceptible ? "El sistema cerró el juego (" + signalName(e.getStatus()) + ")." : null;
        case ApplicationExitInfo.REASON_LOW_MEMORY:
          return perceptible ? "Android cerró el juego por falta de memoria." : null;
        case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
          return perceptible ? "Android cerró el juego por usar demasiados recursos." : null;
        case ApplicationExitInfo.REASON_EXIT_SELF:
          // A self exit is reported only when visible and with a non-zero status, so a normal
          // finish with status 0 stays silent.
          return perceptible && e.getStatus() != 0 ? "El juego terminó con el código " + e.getStatus() + "." : null;
        case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
          return perceptible ? "Se cerró algo del sistema que el juego necesitaba." : null;
        case ApplicationExitInfo.REASON_CRASH:
          return "El juego tuvo un error (Java) y se cerró.";
        default:
          return null; // other reasons are not reported
      }
    }

    /**
     * English reason names for the report; a code not listed prints as, for example, REASON_99.
     */
    static String reasonCode(int reason) {
      switch (reason) {
        case ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASH_NATIVE";
        case ApplicationExitInfo.REASON_CRASH: return "CRASH";
        case ApplicationExitInfo.REASON_ANR: return "ANR";
        case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
        case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
        case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
        case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
        case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE";
        case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
        default: return "REASON_" + reason;
      }
    }

    /**
     * Receives getStatus for native crashes and signaled exits; numbers not listed print as, for
     * example, "señal 5".
     */
    static String signalName(int signo) {
      switch (signo) {
        case 4: return "SIGILL";
        case 6: return "SIGABRT";
        case 7: return "SIGBUS";
        case 8: return "SIGFPE";
        case 9: return "SIGKILL";
        case 11: return "SIGSEGV";
        case 15: return "SIGTERM";
        default: return "señal " + signo;
      }
    }

    static CrashReport build(Activity activity, ActivityManager am, ApplicationExitInfo e, String reason)
        throws IOException {
      // The pattern includes the device's zone offset (for example +0000), so readers can place
      // the time.
      String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date(e.getTimestamp()));
      File folder = activity.getExternalFilesDir(null);
      // Read once and used three times: the OpenGL and System lines in the head, the whole log in
      // full, and the last six lines in the summary.
      List<String> gameLog = gameLog(new File(folder, "MuError.log"));

      StringBuilder head = new StringBuilder();
      head.append("MU Amerika - reporte de cierre\n");
      head.append("Cierre: ").append(when).append(" - ").append(reason).append('\n');
      head.append("Motivo de Android: ").append(reasonCode(e.getReason()))
          .append(", estado ").append(e.getStatus()).append(", importancia ").append(e.getImportance());
      if (e.getDescription() != null) head.append(", \"").append(e.getDescription()).append('"');
      head.append('\n');
      // getRss and getPss are in kB: an RSS of 524288 prints 512 MB; PSS is shown only when
      // positive.
      head.append(String.format(Locale.US, "Memoria del juego al cerrarse: RSS %d MB", e.getRss() / 1024));
      head.append(e.getPss() > 0 ? String.format(Locale.US, ", PSS %d MB", e.getPss() / 1024) : "");
      head.append('\n');
      head.append("App: ").append(appVersion(activity)).append('\n');
      head.append(phone(activity, am)).append('\n');
      head.append("Opciones: ").append(options(folder)).append('\n');
      for (String line : gameLog) { // the engine already prints both the GPU and the system
        if (line.startsWith("> OpenGL:") || line.startsWith("> System:")) {
          head.append(cut(line, 240)).append('\n');
        }
      }

      // Crash body: each source fills its own detail.
      StringBuilder body = new StringBuilder();
      List<String> frames = new ArrayList<String>();
      List<String> tombLog = new ArrayList<String>();
      // The trace stream is decoded as a tombstone only on API 31 and up; on API 30 a native crash
      // gets no body.
      if (e.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE && Build.VERSION.SDK_INT >= 31) {
        // Native traces are read up to about 8 MiB.
        byte[] data = readAll(e.getTraceInputStream(), 8 << 20);
        if (data != null) Tombstone.read(data, body, frames, tombLog);
      } else if (e.getReason() == ApplicationExitInfo.REASON_ANR) {
        // ANR traces are plain text: only the first 80 lines are kept, each cut at 200 characters.
        byte[] data = readAll(e.getTraceInputStream(), 1 << 20);
        if (data != null) {
          String[] lines = new String(data, StandardCharsets.UTF_8).split("\n");
          body.append("--- ANR (primeras líneas) ---\n");
          for (int i = 0; i < lines.length && i < 80; i++) body.append(cut(lines[i], 200)).append('\n');
        }
      } else if (e.getReason() == ApplicationExitInfo.REASON_CRASH) {
        File crash = javaCrashFile(activity);
        // The saved Java trace is used only if it was written within five minutes of the exit
        // record, so a file from another crash is not attached.
        if (crash.isFile() && Math.abs(crash.lastModified() - e.getTimestamp()) < 5 * 60 * 1000) {
          body.append("--- Error de Java ---\n");
          body.append(new String(readAll(new FileInputStream(crash), 64 << 10), StandardCharsets.UTF_8)).append('\n');
        }
      }

      // The head is copied into both full and summary, so each can grow on its own.
      StringBuilder full = new StringBuilder(head);
      full.append('\n').append(body);
      if (!frames.isEmpty()) {
        full.append("--- Hilo que se cerró ---\n");
        for (String line : frames) full.append(line).append('\n');
      }
      if (!tombLog.isEmpty()) {
        full.append("--- Últimas líneas del sistema ---\n");
        for (String line : tombLog) full.append(line).append('\n');
      }
      full.append("--- Registro del juego (MuError.log, la última vez) ---\n");
      for (String line : gameLog) full.append(line).append('\n');

      // Summary to go as a text message: what is needed to guess, without the log body.
      StringBuilder summary = new StringBuilder(head);
      // The summary keeps only the first 8 frames, each cut at 110 characters.
      if (!frames.isEmpty()) {
        summary.append("Hilo que se cerró:\n");
        for (int i = 0; i < frames.size() && i < 8; i++) summary.append(cut(frames.get(i), 110)).append('\n');
      }
      // The last six game log lines go into the summary; an empty log adds no heading.
      int from = Math.max(0, gameLog.size() - 6);
      if (gameLog.size() > 0) summary.append("Lo último del juego:\n");
      for (int i = from; i < gameLog.size(); i++) summary.append(cut(gameLog.get(i), 110)).append('\n');
      // The cut at 1900 characters happens before the attachment note is added, so the message
      // stays near that length.
      String msg = summary.length() > 1900 ? summary.substring(0, 1900) + "…" : summary.toString();
      return new CrashReport(reason, msg + "(el reporte completo va en el archivo adjunto)", full.toString(), e.getTimestamp());
    }
  }

  /**
   * Minimal decoder of the *protobuf wire format* of a tombstone, enough to extract signal, cause
   * and crashing-thread stack. A short reader walks the wire format without needing
   * protoc-generated classes.
   */
  private static final class Tombstone {

    /**
     * Walks the top-level message once, appending message and causes to body right away and
     * keeping each thread as a sub-reader. The crashing thread id (field 6) may come before or
     * after the threads, so the threads are only decoded after the loop.
     */
    static void read(byte[] data, StringBuilder body, List<String> frames, List<String> tombLog) {
      try {
        ProtoReader root = new ProtoReader(data, 0, data.length);
        long crashingTid = -1;
        Map<Long, ProtoReader> threads = new LinkedHashMap<Long, ProtoReader>();
        List<String> entries = new ArrayList<String>();
        StringBuilder signal = new StringBuilder();
        while (root.next()) {
          // Field 6, read as a varint, is used as the key looked up in the threads map.
          if (root.tag == 6 && root.wire == 0) crashingTid = root.val;
          else if (root.tag == 10 && root.wire == 2) signal(root.sub(), signal);
          else if (root.tag == 14 && root.wire == 2) body.append("Mensaje: ").append(cut(root.str(), 400)).append('\n');
          else if (root.tag == 15 && root.wire == 2) { // causes
            ProtoReader cause = root.sub();
            while (cause.next()) if (cause.tag == 1 && cause.wire == 2) {
              body.append("Causa: ").append(cut(cause.str(), 300)).append('\n');
            }
          } else if (root.tag == 16 && root.wire == 2) { // map<int32, Thread> threads
            ProtoReader entry = root.sub();
            long tid = -1;
            ProtoReader thread = null;
            while (entry.next()) {
              if (entry.tag == 1 && entry.wire == 0) tid = entry.val;
              else if (entry.tag == 2 && entry.wire == 2) thread = entry.sub();
            }
            if (thread != null) threads.put(tid, thread);
          } else if (root.tag == 18 && root.wire == 2) { // repeated LogBuffer logcat
            ProtoReader buffer = root.sub();
            while (buffer.next()) if (buffer.tag == 2 && buffer.wire == 2) logLine(buffer.sub(), entries);
          }
        }
        // The signal line is inserted at the front after the loop, so it heads the body even
        // though message and causes were appended first.
        if (signal.length() > 0) body.insert(0, "Señal: " + signal + '\n');
        ProtoReader crashing = threads.get(crashingTid);
        // If the crashing id is missing or absent from the map, the first thread in file order is
        // used, since the LinkedHashMap keeps insertion order.
        if (crashing == null && !threads.isEmpty()) crashing = threads.values().iterator().next();
        if (crashing != null) thread(crashing, body, frames);
        // Only the last 40 kept log entries go into tombLog.
        int from = Math.max(0, entries.size() - 40);
        tombLog.addAll(entries.subList(from, entries.size()));
      } catch (RuntimeException e) {
        // Malformed data throws IllegalStateException from ProtoReader; whatever was appended
        // before stays in body and this note follows it.
        body.append("(tombstone ilegible: ").append(e).append(")\n");
      }
    }

    /**
     * When no name field is present the number is printed instead, so signo 11 without a name
     * gives "señal 11"; the address is printed only when the flag field is non-zero, so an address
     * of 0 is shown only when flagged.
     */
    static void signal(ProtoReader reader, StringBuilder out) {
      long signo = 0, addr = 0;
      String name = null, desc = null;
      boolean haveAddr = false;
      while (reader.next()) {
        if (reader.tag == 1 && reader.wire == 0) signo = reader.val;
        else if (reader.tag == 2 && reader.wire == 2) name = reader.str();
        else if (reader.tag == 4 && reader.wire == 2) desc = reader.str();
        else if (reader.tag == 8 && reader.wire == 0) haveAddr = reader.val != 0;
        else if (reader.tag == 9 && reader.wire == 0) addr = reader.val;
      }
      out.append(name != null ? name : "señal " + signo);
      if (desc != null) out.append(" (").append(desc).append(')');
      // For example, addr 0x1c adds " en 0x1c".
      if (haveAddr) out.append(String.format(Locale.US, " en 0x%x", addr));
    }

    /**
     * Appends the thread name to out and builds one line per backtrace frame; frames.size()
     * supplies the index, so the first frame is #00.
     */
    static void thread(ProtoReader reader, StringBuilder out, List<String> frames) {
      while (reader.next()) {
        if (reader.tag == 2 && reader.wire == 2) out.append("Hilo: ").append(reader.str()).append('\n');
        else if (reader.tag == 4 && reader.wire == 2) { // repeated BacktraceFrame current_backtrace
          ProtoReader frame = reader.sub();
          long pc = 0, offset = 0;
          String func = null, map = null, buildId = null;
          while (frame.next()) {
            if (frame.tag == 1 && frame.wire == 0) pc = frame.val;
            else if (frame.tag == 4 && frame.wire == 2) func = frame.str();
            else if (frame.tag == 5 && frame.wire == 0) offset = frame.val;
            else if (frame.tag == 6 && frame.wire == 2) map = frame.str();
            else if (frame.tag == 8 && frame.wire == 2) buildId = frame.str();
          }
          // Solo el nombre del archivo, no la ruta.
          String lib = map == null ? "?" : map.substring(map.lastIndexOf('/') + 1);
          // Gives lines such as "#00 pc 0001a2b4 libmain.so (foo+16)"; %08x pads to eight hex
          // digits, and longer addresses print in full.
          StringBuilder line = new StringBuilder(String.format(Locale.US, "#%02d pc %08x %s", frames.size(), pc, lib));
          if (func != null && !func.isEmpty()) line.append(" (").append(cut(func, 120)).append('+').append(offset).append(')');
          // The build-id of the game library on the top frame identifies the exact build.
          if (buildId != null && lib.equals("libmain.so") && frames.isEmpty()) line.append(" [").append(buildId).append(']');
          // At most 48 frames are kept; later frames are still parsed, so the reader walks the
          // whole message.
          if (frames.size() < 48) frames.add(line.toString());
        }
      }
    }

    /** One logcat entry → "time prio tag: message" if worth keeping (info or more). */
    static void logLine(ProtoReader reader, List<String> entries) {
      String time = "", tag = "", message = "";
      long prio = 0;
      while (reader.next()) {
        if (reader.tag == 1 && reader.wire == 2) time = reader.str();
        else if (reader.tag == 4 && reader.wire == 0) prio = reader.val;
        else if (reader.tag == 5 && reader.wire == 2) tag = reader.str();
        else if (reader.tag == 6 && reader.wire == 2) message = reader.str();
      }
      // Priorities below 4 are dropped; 4, 5 and 6 become I, W and E, and 7 or more becomes F.
      if (prio < 4) return; // below info just fills the page
      String letter = prio >= 7 ? "F" : prio == 6 ? "E" : prio == 5 ? "W" : "I";
      // Only the last 12 characters of the time text are kept.
      if (time.length() > 12) time = time.substring(time.length() - 12); // keep only the last 12 characters
      // Each entry is cut at 220 characters.
      entries.add(cut(time + " " + letter + " " + tag + ": " + message.trim(), 220));
    }
  }

  /** Lector de protobuf crudo (suficiente para el tombstone). */
  private static final class ProtoReader {
    /**
     * One array shared by the root reader and every sub-reader; sub() passes the same array with
     * narrower bounds.
     */
    final byte[] data;

    /**
     * Read position and exclusive end within data; a sub-reader gets the bounds of one
     * length-delimited field.
     */
    int pos, end;

    /**
     * Field number and wire type of the field last read by next().
     */
    int tag, wire;

    /**
     * Meaningful only after next() has read a wire-type-0 field.
     */
    long val;

    /**
     * Bounds of the last length-delimited field; the next call to next() overwrites them, so str()
     * or sub() must be called before advancing.
     */
    int lenStart, lenEnd;

    ProtoReader(byte[] data, int off, int end) {
      this.data = data;
      this.pos = off;
      this.end = end;
    }

    /**
     * Seven bits per byte, lowest group first: the bytes 0x96 0x01 give 22 + (1 << 7) = 150.
     * Running past end or past ten bytes throws.
     */
    long varint() {
      long result = 0;
      for (int shift = 0; shift < 64; shift += 7) {
        if (pos >= end) throw new IllegalStateException("varint");
        byte b = data[pos++];
        result |= (long) (b & 0x7F) << shift;
        if ((b & 0x80) == 0) return result;
      }
      throw new IllegalStateException("varint");
    }

    /**
     * Reads one key and its value. The key is tag << 3 | wire, so key 0x30 (48) is tag 6 with wire
     * 0; returns false at the end of this message.
     */
    boolean next() {
      if (pos >= end) return false;
      long key = varint();
      tag = (int) (key >>> 3);
      wire = (int) (key & 7);
      switch (wire) {
        case 0:
          val = varint();
          break;
        case 2:
          long len = varint();
          // pos + len is computed as a long, so a huge length cannot wrap around int and slip past
          // the bound check.
          if (len < 0 || pos + len > end) throw new IllegalStateException("length");
          lenStart = pos;
          // pos jumps past the payload, so the next call reads the following field; the payload
          // itself is read only through str() or sub().
          lenEnd = pos = pos + (int) len;
          break;
        case 1:
          // Fixed 64-bit and 32-bit values are skipped after a bound check, so unknown fields of
          // these types do not stop the walk.
          if (pos + 8 > end) throw new IllegalStateException("fixed64");
          pos += 8;
          break; // not needed: skipped
        case 5:
          if (pos + 4 > end) throw new IllegalStateException("fixed32");
          pos += 4;
          break; // not needed but the parser must walk the message
        default:
          // Group wire types 3 and 4, and the invalid types 6 and 7, throw, which ends the parse
          // in Tombstone.read's catch.
          throw new IllegalStateException("wire " + wire);
      }
      return true;
    }

    String str() {
      // Decodes the bytes of the last length-delimited field as UTF-8.
      return new String(data, lenStart, lenEnd - lenStart, StandardCharsets.UTF_8);
    }

    ProtoReader sub() {
      // A reader over the last length-delimited field, used to walk a nested message.
      return new ProtoReader(data, lenStart, lenEnd);
    }
  }
}
