/*
 * Hosts the portal in a full-screen WebView and exposes a JavaScript bridge named IPTVAndroid for
 * downloads, a download queue, external playback and background text fetches. Bridge methods run
 * on a WebView background thread, so most of those that act hop to the UI thread through
 * runOnUiThread, check trustedPage there, and block on a FutureTask with a timeout. Link
 * navigation goes through open, which keeps portal hosts in the WebView and hands other URLs to
 * other apps. Single downloads go through save into DownloadQueue.enqueue, batches go through
 * DownloadQueue.add, and fullscreen video swaps a custom view into root in place of the WebView.
 */
package se.drarira;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  static final String HOME = "https://portal.example/home";
  /**
   * custom is non-null only while the page shows fullscreen video; onBackPressed uses it to decide
   * how to handle back.
   */
  WebView web; View custom; FrameLayout root; boolean tvDevice;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
    tvDevice = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    root = new FrameLayout(this); web = new WebView(this); root.addView(web); setContentView(root);
    WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true);
    s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true); s.setTextZoom(100); s.setCacheMode(WebSettings.LOAD_DEFAULT);
    s.setMediaPlaybackRequiresUserGesture(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    // The TV token is appended only on television devices, letting the page tell both kinds apart
    // from the user agent.
    s.setUserAgentString(s.getUserAgentString() + " DrariRaAndroid/261118.12" + (tvDevice ? " DrariRaTV/261118.12" : ""));
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
    web.addJavascriptInterface(new Bridge(), "IPTVAndroid");
    // Downloads started by the page's own links land in the Downloads root under a name guessed
    // from the URL and headers.
    web.setDownloadListener((u, ua, cd, mime, len) -> save(u, URLUtil.guessFileName(u, cd, mime)));
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        // Returning false keeps the URL in the WebView; open returns true when it has handed the
        // URL elsewhere.
        return open(req.getUrl().toString());
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onShowCustomView(View view, CustomViewCallback callback) {
        custom = view; root.addView(view); web.setVisibility(View.GONE);
      }
      @Override public void onHideCustomView() {
        // Only removeView is guarded by the null check; clearing custom and showing the WebView
        // always run.
        if (custom != null) root.removeView(custom); custom = null; web.setVisibility(View.VISIBLE);
      }
    });
    // After recreation the saved history from onSaveInstanceState is restored instead of reloading
    // the home page.
    if (b != null) web.restoreState(b); else web.loadUrl(HOME);
  }

  class Bridge {
    /**
     * Runs trustedPage on the UI thread and waits up to three seconds; a timeout or interruption
     * counts as untrusted.
     */
    boolean fromTrustedPage() {
      FutureTask<Boolean> check = new FutureTask<>(MainActivity.this::trustedPage);
      runOnUiThread(check);
      try { return check.get(3, TimeUnit.SECONDS); } catch (Exception e) { return false; }
    }
    @JavascriptInterface public boolean isTV() {
      return tvDevice;
    }
    @JavascriptInterface public boolean canDownload() { return true; }
    /**
     * Returns before the check or the save runs, so the page gets no id or error back from this
     * call.
     */
    @JavascriptInterface public void download(final String url, final String name) {
      runOnUiThread(new Runnable() { @Override public void run() { if (trustedPage()) save(url, name); } });
    }
    /**
     * Returns the download id as a string, or "-1" when the page check fails, the save fails or
     * five seconds pass; the folder is cleaned here and again in enqueue.
     */
    @JavascriptInterface public String downloadTo(final String url, final String name, final String downloadDir) {
      final String folder = safeFolder(downloadDir);
      FutureTask<Long> task = new FutureTask<>(new Callable<Long>() {
        @Override public Long call() { return trustedPage() ? save(url, name, folder) : -1L; }
      });
      runOnUiThread(task);
      try { return String.valueOf(task.get(5, TimeUnit.SECONDS)); }
      catch (Exception e) { return "-1"; }
    }
    @JavascriptInterface public String downloadStatus(String rawId) {
      Cursor cursor = null;
      try {
        // A non-numeric or null id throws and ends in "unknown", the same as a missing row.
        long id = Long.parseLong(rawId);
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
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
    /**
     * Each item's folder is cleaned before it is stored; one element that is not an object fails
     * the whole batch and returns false.
     */
    @JavascriptInterface public boolean queueDownloads(String json) {
      if (!fromTrustedPage()) return false;
      try {
        JSONArray source = new JSONArray(json);
        JSONArray safe = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
          JSONObject item = source.getJSONObject(i);
          item.put("folder", safeFolder(item.optString("folder")));
          safe.put(item);
        }
        DownloadQueue.add(MainActivity.this, safe.toString());
        return true;
      } catch (Exception e) {
        return false;
      }
    }
    @JavascriptInterface public String queuedId(String key) {
      // Returns "" until DownloadQueue.next has started the item with this key.
      return getSharedPreferences(DownloadQueue.PREFS, MODE_PRIVATE).getString("id_" + key, "");
    }
    @JavascriptInterface public int queueWaiting() { return DownloadQueue.waiting(MainActivity.this); }
    @JavascriptInterface public boolean deleteDownload(String rawId, String downloadDir, String fileName) {
      if (!fromTrustedPage()) return false;
      try {
        // A null id parses as "" and throws, which skips straight to the file fallback.
        long id = Long.parseLong(rawId == null ? "" : rawId);
        if (id > 0) {
          DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
          // A zero count from remove, a non-positive id or a parse error all fall through to
          // deleting the file by path.
          if (dm.remove(id) > 0) return true;
        }
      } catch (Exception e) { /* file removal fallback below */ }
      try {
        String folder = safeFolder(downloadDir);
        // The fallback only deletes inside folders whose cleaned name starts with the app folder;
        // the file name is cleaned like safeName, so "a/b" becomes "a_b".
        if (!folder.startsWith("IPTV MediaPortal") || fileName == null) return false;
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(new File(downloads, folder), fileName.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_"));
        return file.exists() && file.delete();
      } catch (Exception e) {
        return false;
      }
    }
    @JavascriptInterface public boolean fetchText(final String id, final String url) {
      // Returns true at once; the result reaches the page later through window.__iptvFetchDone
      // with the given id, the status and the body.
      if (!fromTrustedPage() || (!url.startsWith("http://") && !url.startsWith("https://"))) return false;
      new Thread(new Runnable() { @Override public void run() {
        int status = 0; String body = ""; HttpURLConnection con = null;
        try {
          con = (HttpURLConnection) new URL(url).openConnection();
          con.setConnectTimeout(15000); con.setReadTimeout(30000); con.setInstanceFollowRedirects(true);
          con.setRequestProperty("User-Agent", "IPTVSmartersPro");
          status = con.getResponseCode();
          // For status 400 and above the error stream is read, so the page still gets the body of
          // an error response.
          InputStream stream = status < HttpURLConnection.HTTP_BAD_REQUEST ? con.getInputStream() : con.getErrorStream();
          if (stream != null) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536]; int read;
            while ((read = stream.read(buffer)) > 0) output.write(buffer, 0, read);
            // The body is decoded as UTF-8 whatever the response declares; a network failure is
            // reported as status 0 with an empty body.
            stream.close(); body = output.toString("UTF-8");
          }
        } catch (Exception e) { status = 0; body = ""; }
        finally { if (con != null) con.disconnect(); }
        // JSONObject.quote escapes id and body into valid JavaScript string literals before they
        // are spliced into the script.
        final String js = "window.__iptvFetchDone&&window.__iptvFetchDone(" +
          JSONObject.quote(id) + "," + status + "," + JSONObject.quote(body) + ")";
        runOnUiThread(new Runnable() { @Override public void run() { web.evaluateJavascript(js, null); } });
      }}).start();
      return true;
    }
    @JavascriptInterface public boolean openVlc(final String url, final String title) {
      FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
        @Override public Boolean call() {
          if (!trustedPage()) return false;
          return playVlc(url, title);
        }
      });
      runOnUiThread(task);
      // cancel(false) only stops the task if the UI thread has not started it yet.
      try { return task.get(3, TimeUnit.SECONDS); }
      catch (Exception e) { task.cancel(false); return false; }
    }
  }

  boolean trustedPage() {
    // A null URL is parsed as "", whose scheme is null, so the check fails.
    Uri current = Uri.parse(web.getUrl() == null ? "" : web.getUrl());
    return "https".equals(current.getScheme()) &&
      ("portal.example".equals(current.getHost()) ||
       "player.example".equals(current.getHost()));
  }

  boolean playVlc(String url, String title) {
    try {
      Uri media = Uri.parse(url);
      String scheme = media.getScheme();
      // Only http or https URLs with a host are handed on; a launch error, such as the target
      // package not being installed, returns false.
      if ((!"http".equals(scheme) && !"https".equals(scheme)) || media.getHost() == null) return false;
      Intent vlc = new Intent(Intent.ACTION_VIEW);
      vlc.setDataAndType(media, "video/*"); vlc.setPackage("org.videolan.vlc");
      vlc.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); vlc.putExtra("title", title);
      startActivity(vlc); return true;
    } catch (Exception e) { return false; }
  }

  static String safeFolder(String value) {
    return value == null ? "" : value.replaceAll("[\\\\:*?\"<>|\\r\\n]", "_").replace("..", "_");
  }

  void save(String url, String name) { save(url, name, ""); }

  long save(String url, String name, String downloadDir) {
    try {
      // A null or blank name is replaced by a file name guessed from the URL alone.
      String safe = name == null || name.trim().isEmpty() ? URLUtil.guessFileName(url, null, null) : name;
      long id = DownloadQueue.enqueue(this, url, safe, downloadDir);
      if (id > 0) return id;
      // Throwing on a -1 id routes that case into the same toast as any other failure.
      throw new IllegalArgumentException();
    } catch (Exception e) {
      Toast.makeText(this, "Kunde inte starta nedladdningen.", Toast.LENGTH_LONG).show();
      return -1;
    }
  }

  boolean open(String url) {
    if (url.startsWith("intent:")) {
      try {
        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        // Intent URLs naming this player package are played through playVlc; other intent URLs
        // fall through to the generic launch below.
        if ("org.videolan.vlc".equals(intent.getPackage())) {
          if (!playVlc(intent.getDataString(), "IPTV MediaPortal"))
            Toast.makeText(this, "VLC kunde inte startas. Kontrollera att appen är installerad och aktiverad.", Toast.LENGTH_LONG).show();
          return true;
        }
      } catch (Exception ignored) {}
    }
    // Keep portal pages and the Google sign-in page in the WebView.
    if (url.startsWith("http://") || url.startsWith("https://")) {
      String host = Uri.parse(url).getHost();
      if (host != null && (
        host.equals("portal.example") ||
        host.equals("player.example") ||
        host.equals("accounts.google.com")
      )) return false;
    }
    try {
      // The browsable category and the cleared component and selector make the intent resolve only
      // through browsable filters, not through a target named in the URL.
      Intent i = url.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      i.addCategory(Intent.CATEGORY_BROWSABLE);
      i.setComponent(null);
      i.setSelector(null);
      startActivity(i);
    } catch (Exception e) {
      try {
        // When launching fails, the URL is parsed as an intent URI again and its data is offered
        // in a video chooser.
        Intent fallback = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        Intent vlc = new Intent(Intent.ACTION_VIEW); vlc.setDataAndType(fallback.getData(), "video/*");
        startActivity(Intent.createChooser(vlc, "Spela med"));
      } catch (Exception inner) {
        Toast.makeText(this, "Installera VLC från Play Butik för att spela filmen.", Toast.LENGTH_LONG).show();
        // Any failure to open the store listing is ignored, leaving only the toast.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.videolan.vlc"))); } catch (Exception ignored) {}
      }
    }
    // Every URL that reaches this point has been handed to another app, so the WebView does not
    // load it.
    return true;
  }

  @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }
  @Override public void onBackPressed() {
    if (custom != null) web.loadUrl("javascript:document.exitFullscreen&&document.exitFullscreen()");
    else web.evaluateJavascript("window.__iptvBack?window.__iptvBack():'none'", v -> {
      // evaluateJavascript returns a JSON-encoded value such as "\"ok\"", so contains is used; any
      // other result falls back to WebView history, then to closing the activity.
      if (v != null && v.contains("ok")) return;
      if (web.canGoBack()) web.goBack(); else finish();
    });
  }
}
