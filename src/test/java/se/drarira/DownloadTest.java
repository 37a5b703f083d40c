/*
 * These tests drive MainActivity's download code under Robolectric through two entry points: the
 * WebView's download listener and the "IPTVAndroid" JavaScript bridge. They then read the requests
 * the shadow DownloadManager recorded to check titles, destinations and statuses. Request ids pass
 * through the bridge as decimal strings, and "-1" means the call was refused. Because the @Before
 * request takes id 0, bridge downloads get ids from 1 upward, and the queue tests fire completion
 * broadcasts for ids 1 and 2 on that basis.
 */
package se.drarira;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  Application app = RuntimeEnvironment.getApplication();
  DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
  File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
  /**
   * JUnit builds a new test instance for each test, so every test gets a freshly set-up activity
   * and its own shadow download state.
   */
  MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
  /**
   * The bridge is the object the activity registered on its WebView under "IPTVAndroid", read back
   * from the shadow; the cast fails if that object is not a Bridge.
   */
  MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("IPTVAndroid");

  // Robolectric's DownloadManager numbers its first request 0, a real one starts at 1.
  @Before public void takeIdZero() { dm.enqueue(new DownloadManager.Request(Uri.parse("https://cdn.example/0"))); }

  DownloadManager.Request request(long id) { return shadowOf(dm).getRequest(id); }
  String title(long id) { return shadowOf(request(id)).getTitle().toString(); }
  long last() { return shadowOf(dm).getRequestCount() - 1; }

  @Test public void pageDownloadIsNamedByTheServer() {
    // The URL path is /get, so the expected name film.mp4 can only come from the
    // Content-Disposition header.
    shadowOf(a.web).getDownloadListener().onDownloadStart("https://cdn.example/get?id=7", "UA", "attachment; filename=\"film.mp4\"", "video/mp4", 10);
    assertEquals("film.mp4", title(last()));
    assertEquals(new File(downloads, "film.mp4").getPath(), shadowOf(request(last())).getDestination().getPath());
  }

  @Test public void downloadCleansTheNameOrGuessesIt() {
    // Each of '/', ':' and '?' becomes '_', so "a/b:c?.mp4" turns into "a_b_c_.mp4".
    bridge.download("https://cdn.example/v.mp4", "a/b:c?.mp4");
    assertEquals("a_b_c_.mp4", title(last()));
    // A blank name falls back to the last path segment of the URL, "v.mp4".
    bridge.download("https://cdn.example/v.mp4", " ");
    assertEquals("v.mp4", title(last()));
  }

  @Test public void badUrlIsRefusedWithAToast() {
    assertEquals("-1", bridge.downloadTo("ftp://cdn.example/v.mp4", "v.mp4", "Film"));
    assertEquals("Kunde inte starta nedladdningen.", ShadowToast.getTextOfLatestToast());
    // A count of 1 means only the @Before request exists, so the refused ftp URL enqueued nothing.
    assertEquals(1, shadowOf(dm).getRequestCount());
  }

  @Test public void downloadToPutsTheFileInAHiddenFolder() {
    String id = bridge.downloadTo("https://cdn.example/v.mp4", "v.mp4", "IPTV MediaPortal/Film");
    assertEquals(new File(downloads, "IPTV MediaPortal/Film/v.mp4").getPath(), shadowOf(request(Long.parseLong(id))).getDestination().getPath());
    // Both the leaf folder and the top folder get a .nomedia file.
    assertTrue(new File(downloads, "IPTV MediaPortal/Film/.nomedia").exists());
    assertTrue(new File(downloads, "IPTV MediaPortal/.nomedia").exists());
    // Path segments are cleaned one by one: ".." becomes "_", and ':' and '*' each become '_',
    // giving "_/Other__".
    id = bridge.downloadTo("https://cdn.example/v.mp4", "v.mp4", "../Other:*");
    assertEquals(new File(downloads, "_/Other__/v.mp4").getPath(), shadowOf(request(Long.parseLong(id))).getDestination().getPath());
  }

  @Test public void downloadStatusTellsRunningDoneFailedAndUnknown() {
    String id = bridge.downloadTo("https://cdn.example/v.mp4", "v.mp4", "");
    assertEquals("running", bridge.downloadStatus(id));
    // Setting the status on the shadow request changes what the bridge's status query sees.
    shadowOf(request(Long.parseLong(id))).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    assertEquals("done", bridge.downloadStatus(id));
    shadowOf(request(Long.parseLong(id))).setStatus(DownloadManager.STATUS_FAILED);
    assertEquals("failed", bridge.downloadStatus(id));
    // "99" was never enqueued and "x" is not a number; both map to "unknown".
    assertEquals("unknown", bridge.downloadStatus("99"));
    assertEquals("unknown", bridge.downloadStatus("x"));
  }

  @Test public void downloadQueueAndDeleteOnlyServeTrustedPages() throws Exception {
    File file = new File(downloads, "IPTV MediaPortal/v.mp4"); file.getParentFile().mkdirs(); file.createNewFile();
    // Once another origin is loaded, each bridge call below is refused, and the request count of 1
    // shows that download() enqueued nothing either.
    a.web.loadUrl("https://other.example/");
    bridge.download("https://cdn.example/v.mp4", "v.mp4");
    assertEquals("-1", bridge.downloadTo("https://cdn.example/v.mp4", "v.mp4", ""));
    assertFalse(bridge.queueDownloads("[{\"key\":\"a\",\"url\":\"https://cdn.example/a.mp4\",\"name\":\"a.mp4\"}]"));
    assertFalse(bridge.deleteDownload("", "IPTV MediaPortal", "v.mp4"));
    assertEquals(1, shadowOf(dm).getRequestCount());
    assertTrue(file.exists());
  }

  /**
   * Sends the completion broadcast to this app's package, then idles the main looper so the
   * activity's receiver runs before the caller asserts.
   */
  void finished(long id) {
    Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
    app.sendBroadcast(done.setPackage(app.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void queueRunsOneDownloadAtATime() {
    assertTrue(bridge.queueDownloads("[{\"key\":\"a\",\"url\":\"https://cdn.example/a.mp4\",\"name\":\"a.mp4\"},"
      + "{\"key\":\"b\",\"url\":\"https://cdn.example/b.mp4\",\"name\":\"b.mp4\",\"folder\":\"Film\"}]"));
    // Only the first item starts at once, as id 1; "b" waits with an empty id.
    assertEquals("1", bridge.queuedId("a"));
    assertEquals("", bridge.queuedId("b"));
    assertEquals(1, bridge.queueWaiting());
    finished(1);
    assertEquals("2", bridge.queuedId("b"));
    // Finishing id 1 starts "b" as id 2, placed in its own "folder" under Downloads.
    assertEquals(new File(downloads, "Film/b.mp4").getPath(), shadowOf(request(2)).getDestination().getPath());
    assertEquals(0, bridge.queueWaiting());
  }

  @Test public void queueSkipsBadItemsAndIgnoresOtherDownloads() {
    assertTrue(bridge.queueDownloads("[{\"key\":\"a\",\"url\":\"https://cdn.example/a.mp4\",\"name\":\"a.mp4\"},"
      + "{\"key\":\"bad\",\"url\":\"ftp://cdn.example/x\",\"name\":\"x\"},{\"key\":\"c\",\"url\":\"https://cdn.example/c.mp4\",\"name\":\"c.mp4\"}]"));
    // Text that is not JSON is rejected with false.
    assertFalse(bridge.queueDownloads("not json"));
    // Id 0 is the @Before request, not a queued one, so the queue does not advance: two items
    // still wait, and only two requests exist.
    finished(0);
    assertEquals(2, bridge.queueWaiting());
    assertEquals(2, shadowOf(dm).getRequestCount());
    finished(1);
    // The ftp item is skipped without ever getting an id, so "c" takes id 2.
    assertEquals("", bridge.queuedId("bad"));
    assertEquals("2", bridge.queuedId("c"));
    assertEquals(0, bridge.queueWaiting());
  }

  @Test public void deleteDownloadByIdOrByFileOnlyWithinThePortalFolder() throws Exception {
    String id = bridge.downloadTo("https://cdn.example/v.mp4", "v.mp4", "");
    assertTrue(bridge.deleteDownload(id, "", ""));
    // Deleting by id removes the request, so its status becomes "unknown".
    assertEquals("unknown", bridge.downloadStatus(id));
    File inside = new File(downloads, "IPTV MediaPortal - Film/v.mp4"), outside = new File(downloads, "Other/v.mp4");
    inside.getParentFile().mkdirs(); inside.createNewFile(); outside.getParentFile().mkdirs(); outside.createNewFile();
    assertFalse(bridge.deleteDownload("", "Other", "v.mp4"));
    // A folder outside the "IPTV MediaPortal" prefix is refused, and so is one that reaches
    // outside it through "..".
    assertFalse(bridge.deleteDownload("", "IPTV MediaPortal/../Other", "v.mp4"));
    assertTrue(outside.exists());
    // Id 99 matches no request, yet the call returns true because the file named by folder and
    // name is deleted.
    assertTrue(bridge.deleteDownload("99", "IPTV MediaPortal - Film", "v.mp4"));
    assertFalse(inside.exists());
  }
}
