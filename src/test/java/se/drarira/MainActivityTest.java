/*
 * These tests check MainActivity's WebView behaviour under Robolectric: the home load and user
 * agent, link handling in its WebViewClient, full-screen video through its WebChromeClient, the
 * order of steps on the back key, and the bridge calls fetchText and openVlc. open() wraps a URL
 * in a main-frame GET request and passes it to shouldOverrideUrlLoading. A result of false means
 * the WebView keeps the page; true means the activity dealt with it, usually by starting an
 * activity the test reads back from the shadow application. fetched() polls the main looper,
 * because fetchText answers later by evaluating a JavaScript callback in the page.
 */
package se.drarira;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  Application app = RuntimeEnvironment.getApplication();
  /**
   * The controller is kept so the launch test can save instance state from this same activity.
   */
  ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
  MainActivity a = c.get();
  MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("IPTVAndroid");

  /**
   * The request claims a main frame, a user gesture and no redirect, so the client sees an
   * ordinary top-level link tap.
   */
  boolean open(String url) {
    WebResourceRequest req = new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
    return shadowOf(a.web).getWebViewClient().shouldOverrideUrlLoading(a.web, req);
  }

  @Test public void launchLoadsHomeWithBridgeAndRestoresState() {
    assertEquals("se.drarira", app.getPackageName());
    assertEquals(MainActivity.HOME, shadowOf(a.web).getLastLoadedUrl());
    // The token is appended to the WebView's default user agent, hence endsWith rather than
    // equals.
    assertTrue(a.web.getSettings().getUserAgentString().endsWith(" DrariRaAndroid/261118.12"));
    assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, a.web.getSettings().getMixedContentMode());
    assertFalse(bridge.isTV());
    assertTrue(bridge.canDownload());
    Bundle saved = new Bundle(); c.saveInstanceState(saved);
    // Given a saved bundle, the new activity loads no URL itself, so the shadow records no last
    // loaded URL.
    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
    assertNull(shadowOf(again.web).getLastLoadedUrl());
  }

  @Test public void televisionIsToldToThePageAndUserAgent() {
    // The UI mode is set before the activity is built, so its setup sees a television.
    shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    MainActivity tv = Robolectric.buildActivity(MainActivity.class).setup().get();
    // On a TV a second token follows the first one.
    assertTrue(tv.web.getSettings().getUserAgentString().endsWith(" DrariRaAndroid/261118.12 DrariRaTV/261118.12"));
    assertTrue(((MainActivity.Bridge) shadowOf(tv.web).getJavascriptInterface("IPTVAndroid")).isTV());
  }

  @Test public void linkPolicyKeepsPortalPagesAndHandsOthersOn() {
    // A false result keeps these pages inside the WebView, including the Google sign-in page.
    assertFalse(open("https://player.example/watch/1"));
    assertFalse(open("https://accounts.google.com/signin"));
    // Any other http(s) page goes to a browsable ACTION_VIEW intent.
    assertTrue(open("https://other.example/page"));
    Intent view = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals("https://other.example/page", view.getDataString());
    // The intent: URI is parsed: its scheme=http gives the data URL, its package picks VLC, and
    // the activity adds a "title" extra.
    assertTrue(open("intent://cdn.example/v.mp4#Intent;scheme=http;package=org.videolan.vlc;end"));
    Intent vlc = shadowOf(app).getNextStartedActivity();
    assertEquals("org.videolan.vlc", vlc.getPackage());
    assertEquals("http://cdn.example/v.mp4", vlc.getDataString());
    assertEquals("IPTV MediaPortal", vlc.getStringExtra("title"));
  }

  @Test public void linkFallbacksWhenNoAppCanOpenIt() {
    // With activity checking on, starting an intent that nothing resolves fails, which simulates
    // VLC or another player not being installed.
    shadowOf(app).checkActivities(true);
    assertTrue(open("intent://cdn.example/v.mp4#Intent;scheme=http;package=org.videolan.vlc;end"));
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("VLC kunde inte startas."));
    String other = "intent://cdn.example/v.mp4#Intent;scheme=http;package=com.other.player;end";
    // A target other than VLC gets a different toast when no chooser can be found.
    assertTrue(open(other));
    assertEquals("Installera VLC från Play Butik för att spela filmen.", ShadowToast.getTextOfLatestToast());
    ComponentName chooser = new ComponentName("android", "Chooser");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
    IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER); filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, filter);
    assertTrue(open(other));
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals("Spela med", started.getStringExtra(Intent.EXTRA_TITLE));
    Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("video/*", inner.getType());
    assertEquals("http://cdn.example/v.mp4", inner.getDataString());
  }

  @Test public void fullScreenVideoReplacesTheWebViewAndBack() {
    View video = new View(a);
    // Showing the custom view hides the WebView and attaches the video view to the activity's
    // root; hiding it undoes both.
    shadowOf(a.web).getWebChromeClient().onShowCustomView(video, () -> {});
    assertEquals(View.GONE, a.web.getVisibility());
    assertSame(a.root, video.getParent());
    shadowOf(a.web).getWebChromeClient().onHideCustomView();
    assertEquals(View.VISIBLE, a.web.getVisibility());
    assertNull(video.getParent());
  }

  @Test public void backKeyLeavesFullScreenThenAsksThePageThenGoesBackThenFinishes() {
    ShadowWebView w = shadowOf(a.web);
    w.getWebChromeClient().onShowCustomView(new View(a), () -> {});
    a.onBackPressed();
    // While in full screen, back only loads a javascript: URL that calls exitFullscreen when the
    // page has it.
    assertEquals("javascript:document.exitFullscreen&&document.exitFullscreen()", w.getLastLoadedUrl());
    w.getWebChromeClient().onHideCustomView();
    a.onBackPressed();
    // The page answers "ok", meaning it handled back itself, so no history step happens.
    w.getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
    assertEquals(0, w.getGoBackInvocations());
    w.setCanGoBack(true);
    a.onBackPressed();
    // On "none" with history available, the activity calls goBack.
    w.getLastEvaluatedJavascriptCallback().onReceiveValue("\"none\"");
    assertEquals(1, w.getGoBackInvocations());
    assertFalse(a.isFinishing());
    w.setCanGoBack(false);
    a.onBackPressed();
    // On "none" with no history left, the activity finishes.
    w.getLastEvaluatedJavascriptCallback().onReceiveValue("\"none\"");
    assertTrue(a.isFinishing());
  }

  /**
   * Returns the rest of the callback script after its prefix, e.g. `200,"body")`: the status, the
   * body as a JSON string and the closing parenthesis.
   */
  String fetched(String id, String url) throws Exception {
    assertTrue(bridge.fetchText(id, url));
    String prefix = "window.__iptvFetchDone&&window.__iptvFetchDone(\"" + id + "\",";
    // Up to 500 rounds of idle-then-sleep 20 ms gives the background fetch about 10 seconds to
    // answer.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(a.web).getLastEvaluatedJavascript();
      if (js != null && js.startsWith(prefix)) return js.substring(prefix.length());
      Thread.sleep(20);
    }
    throw new AssertionError("no answer for " + url);
  }

  @Test public void fetchTextHandsTheBodyAndStatusToThePage() throws Exception {
    // Port 0 lets the system pick a free port, which is read back for the base URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      byte[] body = (x.getRequestURI().getPath().equals("/list") ? "#EXTM3U \"a\"" : "gone").getBytes("UTF-8");
      x.sendResponseHeaders(x.getRequestURI().getPath().equals("/list") ? 200 : 404, body.length);
      x.getResponseBody().write(body); x.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      // The quotes in the body arrive escaped inside the JSON string literal.
      assertEquals("200,\"#EXTM3U \\\"a\\\"\")", fetched("f1", base + "/list"));
      assertEquals("404,\"gone\")", fetched("f2", base + "/missing"));
    } finally { server.stop(0); }
    // With the server stopped, the failed connection is reported as status 0 with an empty body.
    assertEquals("0,\"\")", fetched("f3", base + "/list"));
  }

  @Test public void fetchTextAndVlcOnlyServeTrustedPagesAndWebUrls() {
    // Non-web schemes are refused whatever page is loaded: file: for fetchText and rtsp: for
    // openVlc.
    assertFalse(bridge.fetchText("x", "file:///etc/hosts"));
    assertFalse(bridge.openVlc("rtsp://cdn.example/live", "Live"));
    // Even a plain-http page on portal.example is refused, not only a different host.
    for (String page : new String[] { "https://other.example/", "http://portal.example/home" }) {
      a.web.loadUrl(page);
      assertFalse(bridge.fetchText("x", "https://portal.example/list"));
      assertFalse(bridge.openVlc("https://cdn.example/v.mp4", "Film"));
    }
    // No refused call started any activity.
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test public void openVlcStartsVlcWithTheMedia() {
    assertTrue(bridge.openVlc("https://cdn.example/v.mp4", "Film"));
    Intent vlc = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, vlc.getAction());
    assertEquals("org.videolan.vlc", vlc.getPackage());
    assertEquals("video/*", vlc.getType());
    assertEquals("https://cdn.example/v.mp4", vlc.getDataString());
    assertEquals("Film", vlc.getStringExtra("title"));
  }
}
