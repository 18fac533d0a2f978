/*
 * Shared JUnit base for the Robolectric tests. Before each test it clears Dl.list, calls
 * Start.localWifi, opens the "nb" preferences and builds MainActivity, so every subclass starts
 * from a freshly created activity in field a. The helpers then drive that activity from outside.
 * client, click and page make the calls a WebView would make to the app's WebViewClient, menu taps
 * a row of the menu panel, and dialog, message, press and toast read what the app last showed.
 * Work posted to the main looper runs only when idle runs it, and waitFor does that in a loop.
 */
package com.alvazo.browser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts MainActivity as the launcher does, on Wi-Fi whose gateway is this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {
  // Rows of the menu panel (showMenu), in the order it adds them.
  static final int NEW_TAB = 2, INCOGNITO = 3, ADD_FAV = 4, SHARE = 5, FAVS = 7, HISTORY = 8, DOWNLOADS = 9,
      TECH = 11, ADBLOCK = 14, SAVER = 15, NIGHT = 16, DESKTOP = 17, LOCK = 18, ABOUT = 19;
  Application app;
  /**
   * Same "nb" preference file the tests read and seed directly; DownloadsTest writes "dls" into it
   * before relaunching, and other tests read "favs", "adblock" or "lock".
   */
  SharedPreferences sp;
  MainActivity a;

  /**
   * Dl.list is read through the class, so it outlives each test and is cleared before the activity
   * is built. Start.localWifi runs before start so that whatever it sets up is already in place
   * when the activity is created.
   */
  @Before public void launch() throws Exception {
    Dl.list.clear();
    Start.localWifi();
    app = RuntimeEnvironment.getApplication();
    sp = app.getSharedPreferences("nb", 0);
    a = start(null);
  }

  /**
   * Builds MainActivity with Robolectric's setup (create, start, resume) and the given launch
   * intent, where null means none. Tests call it again to get a fresh launch over the same
   * preferences.
   */
  MainActivity start(Intent i) { return Robolectric.buildActivity(MainActivity.class, i).setup().get(); }

  /**
   * Runs every task queued on the main looper so far; under Robolectric, posted work only runs
   * when the looper is idled like this.
   */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /**
   * Fake main-frame GET request with a user gesture, wrapping the given URL, for calling
   * WebViewClient hooks directly.
   */
  static WebResourceRequest req(final String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return null; }
    };
  }

  /**
   * Looked up anew on each call through a.cur, so it follows tab switches and new tabs.
   */
  WebViewClient client() { return shadowOf(a.cur.wv).getWebViewClient(); }

  /** A link click in the current tab, as WebView hands it to the app. */
  boolean click(String url) { return client().shouldOverrideUrlLoading(a.cur.wv, req(url)); }

  /**
   * Last URL given to loadUrl on the current tab; RouterTest expects null when nothing was loaded.
   */
  String loaded() { return shadowOf(a.cur.wv).getLastLoadedUrl(); }

  /** The page finished loading in the current tab. */
  void page(String url) { client().onPageStarted(a.cur.wv, url, null); client().onPageFinished(a.cur.wv, url); }

  /**
   * Child 4 of the bottom bar (root's last child) opens the menu; the row is then picked from the
   * LinearLayout inside the menuDialog ScrollView, using the row constants above.
   */
  void menu(int row) {
    ((ViewGroup) a.root.getChildAt(a.root.getChildCount() - 1)).getChildAt(4).performClick();
    ((ViewGroup) ((ScrollView) shadowOf(a.menuDialog).getView()).getChildAt(0)).getChildAt(row).performClick();
  }

  static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

  static String message() { return String.valueOf(shadowOf(dialog()).getMessage()); }

  /**
   * Idles after the click so that whatever the button handler posts has run before the test checks
   * state.
   */
  static void press(int button) { dialog().getButton(button).performClick(); idle(); }

  static String toast() { return ShadowToast.getTextOfLatestToast(); }

  /** Runs the main looper until what a worker thread posts makes the condition true. */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Polls at most 400 times with a 25 ms sleep, about 10 seconds, and idles after each sleep so
    // worker results reach the UI. The final assert fails the test if the condition never became
    // true.
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) { Thread.sleep(25); idle(); }
    assertTrue(done.getAsBoolean());
  }

}
