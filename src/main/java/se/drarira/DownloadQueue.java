/*
 * Keeps a persistent first-in-first-out list of download requests in shared preferences and feeds
 * them one at a time to the system DownloadManager. The list is a JSON array under "q", and the id
 * of the download it last started is stored under "active". add appends items and starts one if
 * nothing is running. onReceive advances the list when a broadcast for the active id arrives. next
 * pops items until one enqueues, then records that item's id under "id_" plus its key so the page
 * can look it up. The queue methods that edit state are static synchronized on the class, so edits
 * from these entry points do not interleave.
 */
package se.drarira;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadQueue extends BroadcastReceiver {
  static final String PREFS = "iptv_dl_queue";

  /**
   * Replaces backslash, slash, colon, wildcards, quote, angle brackets, pipe, CR and LF with
   * underscores, so "a/b:c" becomes "a_b_c"; null gives "".
   */
  static String safeName(String v) { return v == null ? "" : v.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_"); }
  /**
   * Unlike safeName this keeps forward slashes so nested subfolders survive, and turns each ".."
   * into "_", so "x/../y" becomes "x/_/y".
   */
  static String safeFolder(String v) { return v == null ? "" : v.replaceAll("[\\\\:*?\"<>|\\r\\n]", "_").replace("..", "_"); }
  // Creates the folder with a .nomedia marker so media scanners skip it.
  static void hide(File dir) {
    try {
      // The result of mkdirs is ignored and any failure here is swallowed, so enqueue carries on
      // even when the folder or marker cannot be created.
      dir.mkdirs(); File nomedia = new File(dir, ".nomedia");
      if (!nomedia.exists()) nomedia.createNewFile();
    } catch (Exception ignored) {}
  }

  /**
   * Returns the DownloadManager id, or -1 when the URL is not http or https; the destination is
   * relative to the public Downloads directory.
   */
  static long enqueue(Context c, String url, String name, String folder) {
    Uri uri = Uri.parse(url);
    String scheme = uri.getScheme();
    if (scheme == null || (!scheme.equals("http") && !scheme.equals("https"))) return -1;
    String safe = safeName(name);
    DownloadManager.Request req = new DownloadManager.Request(uri);
    req.setTitle(safe);
    req.setDescription("IPTV MediaPortal");
    req.addRequestHeader("User-Agent", "VLC/3.0.20 LibVLC/3.0.20");
    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    req.setAllowedOverMetered(true); req.setAllowedOverRoaming(true);
    File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    // The fixed app folder is always created and hidden, even when no subfolder is given.
    hide(new File(downloads, "IPTV MediaPortal"));
    String safeDir = safeFolder(folder);
    String destination = safe;
    // With folder "IPTV MediaPortal/Movies" and name "Film.mp4" the destination becomes "IPTV
    // MediaPortal/Movies/Film.mp4".
    if (!safeDir.isEmpty()) { hide(new File(downloads, safeDir)); destination = safeDir + "/" + safe; }
    try {
      req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destination);
    } catch (Exception e) {
      // If the nested destination is rejected, the file goes flat into the Downloads root with the
      // app name as a prefix.
      req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "IPTV MediaPortal - " + safe);
    }
    DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
    return dm.enqueue(req);
  }

  static synchronized JSONArray read(Context c) {
    // A missing or unparseable value yields an empty array, so a corrupt entry resets the queue
    // instead of throwing.
    try { return new JSONArray(c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("q", "[]")); }
    catch (Exception e) { return new JSONArray(); }
  }

  static synchronized void write(Context c, JSONArray q, long active) {
    // apply updates the in-memory preferences at once and writes to disk later, so a following
    // read already sees the new list.
    c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString("q", q.toString()).putLong("active", active).apply();
  }

  /**
   * The batch must be a JSON array of objects; any parse error drops the whole batch, and the
   * stored queue is unchanged because write runs only after the loop.
   */
  static synchronized void add(Context c, String json) {
    try {
      JSONArray current = read(c);
      JSONArray add = new JSONArray(json);
      for (int i = 0; i < add.length(); i++) current.put(add.getJSONObject(i));
      long active = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("active", -1);
      write(c, current, active);
      if (!running(c)) next(c);
    } catch (Exception ignored) {}
  }

  static boolean running(Context c) {
    long active = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("active", -1);
    // An active id of -1 or 0 means nothing has been started.
    if (active <= 0) return false;
    // A download that reports "unknown", for example one that was removed, counts as not running,
    // so add will start the next item.
    return status(c, active).equals("running");
  }

  /**
   * Maps the row status to "done" or "failed", and every other status such as pending or paused to
   * "running"; a missing row or any error gives "unknown".
   */
  static String status(Context c, long id) {
    Cursor cursor = null;
    try {
      DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
      cursor = dm.query(new DownloadManager.Query().setFilterById(id));
      if (cursor == null || !cursor.moveToFirst()) return "unknown";
      int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
      if (status == DownloadManager.STATUS_SUCCESSFUL) return "done";
      if (status == DownloadManager.STATUS_FAILED) return "failed";
      return "running";
    } catch (Exception e) {
      return "unknown";
    } finally {
      if (cursor != null) cursor.close();
    }
  }

  static synchronized void next(Context c) {
    JSONArray q = read(c);
    SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    while (q.length() > 0) {
      JSONObject item = q.optJSONObject(0);
      JSONArray rest = new JSONArray();
      for (int i = 1; i < q.length(); i++) rest.put(q.opt(i));
      // Entries that are not objects, and items whose enqueue returns -1 or throws, are dropped
      // and the loop tries the next one. With [bad-url, good], the first yields -1, q becomes
      // [good], the second starts, and the empty rest is written with its id as active.
      if (item != null) {
        long id = -1;
        try { id = enqueue(c, item.optString("url"), item.optString("name"), item.optString("folder")); }
        catch (Exception ignored) {}
        if (id > 0) {
          // Stored as a string so queuedId can hand it to the page; an item without a key is
          // stored under "id_".
          prefs.edit().putString("id_" + item.optString("key"), String.valueOf(id)).apply();
          write(c, rest, id);
          return;
        }
      }
      q = rest;
    }
    // Reached only when every remaining item was dropped, which clears the active id.
    write(c, q, -1);
  }

  static synchronized int waiting(Context c) {
    return read(c).length();
  }

  @Override public void onReceive(Context c, Intent intent) {
    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
    long active = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("active", -1);
    // Downloads started directly through save are never the active one, so their completion does
    // not advance the queue.
    if (id != active) return;
    next(c);
  }
}
