/*
 * Drives MainActivity end to end: a recorded native crash is offered with its signal in the title,
 * Copy puts the report on the clipboard, and a second start shows nothing because closing the
 * dialog marked the exit as seen.
 */
package com.sysanix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test public void offersTheCrashCopiesItAndOffersItOnlyOnce() {
    // Status 11 is expected to appear as SIGSEGV in the title, and importance 100 as the number in
    // the copied text.
    Launch.record(ApplicationExitInfo.REASON_CRASH_NATIVE, 11,
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND, System.currentTimeMillis(), null);
    Robolectric.buildActivity(MainActivity.class).setup();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("El juego tuvo un error y se cerró (SIGSEGV).", shadowOf(dialog).getTitle().toString());

    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    // Lets the work posted by the click, including the dismiss, run before the clipboard and the
    // next start are checked.
    shadowOf(Looper.getMainLooper()).idle();
    ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
    String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    assertTrue(copied, copied.startsWith("MU Amerika - reporte de cierre\nCierre: "));
    assertTrue(copied, copied.contains("Motivo de Android: CRASH_NATIVE, estado 11, importancia 100"));

    // Clears the shadow's record of dialogs, so a null result below means the second start showed
    // none.
    ShadowAlertDialog.reset();
    Robolectric.buildActivity(MainActivity.class).setup();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
