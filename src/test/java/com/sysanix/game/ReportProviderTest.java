/*
 * Checks that the attachment share hands out, read back through the content resolver, carries the
 * shared file name and exactly the report's full text.
 */
package com.sysanix.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportProviderTest {

  /** The provider is found through the manifest, as the receiving app would reach it. */
  @Test public void sharedAttachmentOpensAsTheFullReport() throws Exception {
    // An ANR with no trace is enough for find to return a report.
    Launch.record(ApplicationExitInfo.REASON_ANR, 0,
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND, System.currentTimeMillis(), null);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    CrashReport report = CrashReport.find(activity);
    CrashReport.share(activity, report);

    Intent chooser = shadowOf(activity).getNextStartedActivity();
    // The chooser wraps the send intent, whose EXTRA_STREAM is the content URI served by
    // ReportProvider.
    Uri uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals("reporte_mu_amerika.txt\n" + report.full, Launch.attachment(activity, uri));
  }
}
