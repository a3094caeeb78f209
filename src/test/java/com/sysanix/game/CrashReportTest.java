/*
 * Robolectric tests of CrashReport.find and markSeen: each test records exits through
 * Launch.record, sometimes with trace bytes or files in the external files directory, then checks
 * the title, full text and summary of the report found. Native tombstones are built here as raw
 * protobuf bytes by proto and varint, so the decoder is tested without a real crash.
 */
package com.sysanix.game;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ApplicationExitInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

  /**
   * A started activity gives the tests a context whose external files directory CrashReport reads
   * and writes.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /**
   * One base time per test; exits are placed at fixed offsets from it, so their order is known.
   */
  private final long now = System.currentTimeMillis();

  /**
   * Importance is always foreground here, and a null trace gives no stream at all rather than an
   * empty one.
   */
  private static void record(int reason, int status, long time, byte[] trace) {
    Launch.record(reason, status, IMPORTANCE_FOREGROUND, time, trace == null ? null : new ByteArrayInputStream(trace));
  }

  /**
   * Puts UTF-8 text at the given relative path under the external files directory, creating parent
   * folders first.
   */
  private void write(String name, String text) throws Exception {
    File file = new File(activity.getExternalFilesDir(null), name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(UTF_8));
  }

  /** Protobuf by hand: pairs of tag and value, a number as a varint, a String or byte[] as a length. */
  private static byte[] proto(Object... fields) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < fields.length; i += 2) {
      int tag = (Integer) fields[i];
      // A Number becomes wire type 0 followed by a varint: tag 6 with 42 gives the bytes 0x30
      // 0x2A.
      if (fields[i + 1] instanceof Number) {
        varint(out, tag << 3);
        varint(out, ((Number) fields[i + 1]).longValue());
      } else {
        byte[] bytes = fields[i + 1] instanceof String ? ((String) fields[i + 1]).getBytes(UTF_8) : (byte[]) fields[i + 1];
        // Anything else becomes wire type 2: tag 4 with "Render" gives 0x22, then length 6, then
        // the six bytes; nested messages are passed in as the byte[] of an inner proto call.
        varint(out, tag << 3 | 2);
        varint(out, bytes.length);
        out.write(bytes, 0, bytes.length);
      }
    }
    return out.toByteArray();
  }

  private static void varint(ByteArrayOutputStream out, long value) {
    // Seven bits per byte, lowest group first, with the high bit set while more groups follow:
    // 0x1a2b4 (107188) becomes 0xB4 0xC5 0x06.
    for (; (value & ~0x7FL) != 0; value >>>= 7) out.write((int) (value & 0x7F) | 0x80);
    out.write((int) value);
  }

  @Test public void nativeCrashDecodesTheTombstoneAndSurvivesABrokenOne() {
    // A frame with pc, function, offset, library path and build id; the test expects it back as
    // the #00 line, with the pc padded to eight hex digits and only the library's file name.
    byte[] top = proto(1, 0x1a2b4, 4, "Render", 5, 16, 6, "/data/app/lib/arm64/libmain.so", 8, "b1d");
    // Field 6 holds 42, the id of the thread expected under Hilo; thread 7 and its frames are
    // absent from the expected block. Of the two log entries, only the priority 6 one is expected,
    // shown with its time of day, E, its tag and its message with trailing blank space cut.
    byte[] tombstone = proto(
        6, 42,
        10, proto(1, 11, 2, "SIGSEGV", 4, "SEGV_MAPERR", 8, 1, 9, 0),
        14, "abort!",
        15, proto(1, "null pointer dereference"),
        16, proto(1, 7, 2, proto(2, "Otro", 4, proto(1, 1, 6, "libotro.so"))),
        16, proto(1, 42, 2, proto(2, "GameThread", 4, top, 4, proto(1, 0x500, 6, "/data/app/lib/arm64/libmain.so", 8, "b1d"))),
        18, proto(2, proto(1, "2026-12-16 10:00:00.123", 4, 3, 5, "dbg", 6, "debug"),
            2, proto(1, "2026-12-16 10:00:00.456", 4, 6, 5, "libc", 6, "Fatal signal 11 \n")));
    record(ApplicationExitInfo.REASON_CRASH_NATIVE, 11, now - 1000, tombstone);
    CrashReport report = CrashReport.find(activity);
    assertEquals("El juego tuvo un error y se cerró (SIGSEGV).", report.title);
    assertTrue(report.full, report.full.contains("\nSeñal: SIGSEGV (SEGV_MAPERR) en 0x0\nMensaje: abort!\n"
        + "Causa: null pointer dereference\nHilo: GameThread\n--- Hilo que se cerró ---\n"
        + "#00 pc 0001a2b4 libmain.so (Render+16) [b1d]\n#01 pc 00000500 libmain.so\n"
        + "--- Últimas líneas del sistema ---\n10:00:00.456 E libc: Fatal signal 11\n--- Registro"));
    assertTrue(report.summary.contains("Hilo que se cerró:\n#00 pc 0001a2b4 libmain.so"));

    // Marking the first report seen lets the next find reach the newer exit recorded at now.
    CrashReport.markSeen(activity, report);
    // The same tombstone cut short by three bytes must give exactly one note that it could not be
    // read, and the game log section must still follow it.
    record(ApplicationExitInfo.REASON_CRASH_NATIVE, 6, now, Arrays.copyOf(tombstone, tombstone.length - 3));
    String full = CrashReport.find(activity).full;
    assertEquals(full, 1, full.split("\\(tombstone ilegible: ", -1).length - 1);
    assertTrue(full.contains("--- Registro del juego"));
  }

  @Test public void anrKeepsTheTraceFirst80Lines() {
    StringBuilder trace = new StringBuilder();
    for (int i = 1; i <= 100; i++) trace.append("linea ").append(i).append('\n');
    record(ApplicationExitInfo.REASON_ANR, 0, now, trace.toString().getBytes(UTF_8));
    String full = CrashReport.find(activity).full;
    assertTrue(full.contains("--- ANR (primeras líneas) ---\nlinea 1\n"));
    assertTrue(full.contains("\nlinea 80\n"));
    assertFalse(full.contains("linea 81"));
  }

  @Test public void javaCrashTraceGoesWithItsOwnExitOnly() throws Exception {
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    List<Throwable> passedOn = new ArrayList<Throwable>();
    // This previous default handler collects whatever is passed on, so the test can check that the
    // installed handler chains to it.
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn.add(error));
    try {
      CrashReport.installJavaHandler(activity);
      RuntimeException boom = new RuntimeException("boom");
      // The handler is called directly with a named thread, and the same error must reach the
      // previous handler.
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("juego"), boom);
      assertEquals(Arrays.asList(boom), passedOn);
    } finally {
      // Restores the runner's own handler so later tests are not affected.
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
    // Where the installed handler is expected to have saved the Java trace.
    File saved = new File(activity.getExternalFilesDir(null), "launcher/crash_java.txt");
    // A traceless exit at the same time as the crash picks up the saved Java trace.
    record(ApplicationExitInfo.REASON_CRASH, 0, now, null);
    CrashReport report = CrashReport.find(activity);
    assertTrue(report.full, report.full.contains("--- Error de Java ---\nHilo: juego\njava.lang.RuntimeException: boom\n"));

    // An exit ten minutes later gets no Java section, and marking that exit seen removes the saved
    // file.
    record(ApplicationExitInfo.REASON_CRASH, 0, now + 10 * 60 * 1000, null);
    report = CrashReport.find(activity);
    assertFalse(report.full.contains("--- Error de Java ---"));
    CrashReport.markSeen(activity, report);
    assertFalse(saved.exists());
  }

  @Test public void onlyReportedExitsNewerThanTheSeenOneAreOffered() {
    record(ApplicationExitInfo.REASON_ANR, 0, now - 3000, null);
    // A signal exit while cached and a self exit are both newer than the ANR, yet the ANR is the
    // exit offered.
    Launch.record(ApplicationExitInfo.REASON_SIGNALED, 9, IMPORTANCE_CACHED, now - 2000, null);
    record(ApplicationExitInfo.REASON_EXIT_SELF, 0, now - 1000, null);
    CrashReport report = CrashReport.find(activity);
    assertEquals("El juego dejó de responder y Android lo cerró.", report.title);

    // Seen up to now - 3000: an exit at that time ends the scan, even before a newer one.
    CrashReport.markSeen(activity, report);
    record(ApplicationExitInfo.REASON_CRASH, 0, now, null);
    // Recorded last, this exit is listed first, ahead of the one at now.
    record(ApplicationExitInfo.REASON_CRASH, 0, now - 3000, null);
    assertNull(CrashReport.find(activity));
  }

  @Test public void headCarriesOptionsAndTheLatestSessionAndTheSummaryIsCapped() throws Exception {
    // Holds a CRLF line, an unwanted key, an empty key, a line without '=' and FrameRate twice;
    // the head is expected to show GraphicsMode, the first FrameRate, MSAA, and HD=sí from the
    // Data/HD folder made below.
    write("Config.ini", "MSAA=4\r\nOtra=1\n=x\nsin igual\nFrameRate=60\nGraphicsMode=2\nFrameRate=30\n");
    new File(activity.getExternalFilesDir(null), "Data/HD").mkdirs();
    // Only text after the last Log Begin marker counts; each System line has 300 characters and is
    // expected to be cut to 210 plus an ellipsis.
    StringBuilder log = new StringBuilder("sesion vieja\n###### Log Begin ######\n> OpenGL: Mali-G78\n");
    for (int i = 0; i < 8; i++) log.append("> System: ").append(String.valueOf(i).repeat(300)).append('\n');
    // The frame-rate line, the HD texture line and the blank line are expected to be dropped, so
    // the full text ends with the last System line and Mapa cargado.
    log.append("> Frame rate (10 s): 60\nHD texture: x\n\nMapa cargado\n");
    write("MuError.log", log.toString());
    record(ApplicationExitInfo.REASON_CRASH, 0, now, null);
    CrashReport report = CrashReport.find(activity);

    assertTrue(report.full, report.full.contains("\nApp: 1.0.0 (22)\n"));
    assertTrue(report.full, report.full.contains("\nOpciones: GraphicsMode=2 FrameRate=60 MSAA=4 HD=sí\n"
        + "> OpenGL: Mali-G78\n> System: " + "0".repeat(210) + "…\n"));
    assertTrue(report.full, report.full.contains("la última vez) ---\n###### Log Begin ######\n> OpenGL: Mali-G78\n> System: "
        + "0".repeat(210) + "…\n"));
    assertTrue(report.full, report.full.endsWith("> System: " + "7".repeat(210) + "…\nMapa cargado\n"));
    assertFalse(report.full, report.full.contains("sesion vieja") || report.full.contains("> Frame rate") || report.full.contains("HD texture"));
    // The summary is expected to be 1901 characters plus the note that the full report goes in the
    // attachment.
    assertEquals(1901 + "(el reporte completo va en el archivo adjunto)".length(), report.summary.length());
  }
}
