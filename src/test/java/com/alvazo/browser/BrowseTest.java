/*
 * Drives MainActivity's core browsing through its views and WebView callbacks. The tests cover
 * normalising URL-bar input, the go, stop and reload button, history kept only outside incognito,
 * and tabs opened from VIEW intents. They also cover the tabs panel, cookie handling in incognito
 * tabs, back, forward and home navigation, and fullscreen custom views. Each test starts from the
 * single tab built by Base.launch, acts as the user or the WebView would, and reads activity
 * fields such as cur, tabs, startView, tabBadge and root.
 */
package com.alvazo.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;

public class BrowseTest extends Base {

  /**
   * Child i of the bottom bar, the last child of root. As the tests use them, 1 is forward, 2 is
   * home, 3 is the tabs panel and 4 is the menu; 0 goes back, or home when there is no back
   * history.
   */
  View navButton(int i) { return ((ViewGroup) a.root.getChildAt(a.root.getChildCount() - 1)).getChildAt(i); }

  /**
   * Input is trimmed, a bare host gets https, and an IP with a port or localhost gets http. An
   * existing scheme is kept. Text with a space, or ending in a dot, becomes a search query with +
   * for spaces, and blank input gives null.
   */
  @Test public void normalizeRules() {
    assertEquals("https://example.com/a", a.normalize("  example.com/a "));
    assertEquals("http://192.168.1.1:8080/x", a.normalize("192.168.1.1:8080/x"));
    assertEquals("http://localhost:3000", a.normalize("localhost:3000"));
    assertEquals("ftp://host/f", a.normalize("ftp://host/f"));
    assertEquals("https://www.google.com/search?q=red+cars", a.normalize("red cars"));
    assertEquals("https://www.google.com/search?q=end.", a.normalize("end."));
    assertNull(a.normalize("   "));
  }

  /**
   * Before onPageFinished the button acts as stop, so a click does not reload (0 reloads). After
   * the page finishes, the same click reloads exactly once.
   */
  @Test public void urlBarGoesAndButtonReloadsOrStops() {
    a.urlBar.setText("example.com");
    a.urlBar.onEditorAction(EditorInfo.IME_ACTION_GO);
    assertEquals("https://example.com", loaded());
    assertEquals(View.GONE, a.startView.getVisibility());
    assertEquals("https://example.com", a.urlBar.getText().toString());
    client().onPageStarted(a.cur.wv, "https://example.com/", null);
    assertEquals(View.VISIBLE, a.progress.getVisibility());
    assertEquals("\u2715", a.goBtn.getText().toString());
    a.goBtn.performClick();
    assertEquals(0, shadowOf(a.cur.wv).getReloadInvocations());
    client().onPageFinished(a.cur.wv, "https://example.com/");
    a.goBtn.performClick();
    assertEquals(1, shadowOf(a.cur.wv).getReloadInvocations());
  }

  /**
   * Four finished pages leave two entries: revisiting a.com keeps a single row for it at index 0
   * (newest first), and about:blank is not recorded. A page finished in the tab from newTab(true,
   * null) adds nothing.
   */
  @Test public void historyIsKeptOutsideIncognito() throws Exception {
    page("https://a.com/");
    page("https://b.com/");
    page("https://a.com/");
    page("about:blank");
    assertEquals(2, a.hist().length());
    assertEquals("https://a.com/", a.hist().getJSONObject(0).getString("u"));
    a.newTab(true, null);
    page("https://c.com/");
    assertEquals(2, a.hist().length());
  }

  /**
   * A VIEW intent at launch opens its URL in a second tab next to the first, and each later VIEW
   * delivered through onNewIntent adds one more. A MAIN intent adds none.
   */
  @Test public void viewIntentsOpenNewTabs() {
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a"));
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, view).setup();
    MainActivity m = c.get();
    assertEquals(2, m.tabs.size());
    assertEquals("https://example.org/a", shadowOf(m.cur.wv).getLastLoadedUrl());
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/b")));
    assertEquals(3, m.tabs.size());
    assertEquals("https://example.org/b", shadowOf(m.cur.wv).getLastLoadedUrl());
    c.newIntent(new Intent(Intent.ACTION_MAIN));
    assertEquals(3, m.tabs.size());
  }

  /**
   * In the panel as used here, rows 1 to tabs.size() are the tabs and row tabs.size()+1 holds the
   * action buttons.
   */
  LinearLayout tabsPanel() {
    navButton(3).performClick();
    return (LinearLayout) ((ScrollView) shadowOf(dialog()).getView()).getChildAt(0);
  }

  /**
   * Clicks button i of the action row; in these tests, 0 adds a tab and 2 closes the current one.
   */
  void tabsAction(int i) { ((ViewGroup) tabsPanel().getChildAt(a.tabs.size() + 1)).getChildAt(i).performClick(); }

  /**
   * The badge shows the count only above one tab. Closing the only tab keeps the count at 1 but
   * leaves a different Tab object as cur, so a replacement tab is made.
   */
  @Test public void tabsOpenSwitchAndClose() {
    MainActivity.Tab first = a.cur;
    tabsAction(0);
    assertEquals(2, a.tabs.size());
    assertEquals("2", a.tabBadge.getText().toString());
    assertEquals(View.VISIBLE, a.tabBadge.getVisibility());
    tabsPanel().getChildAt(1).performClick();
    assertSame(first, a.cur);
    tabsAction(2);
    assertEquals(1, a.tabs.size());
    assertEquals(View.GONE, a.tabBadge.getVisibility());
    tabsAction(2);
    assertEquals(1, a.tabs.size());
    assertNotSame(first, a.cur);
  }

  /**
   * With the incognito tab current, DOM storage is off and CookieManager refuses cookies, and
   * closing that tab clears its cache. After the second closeTab, cookies are accepted again and
   * the cookie set at the start is still there, so the normal cookie store survives.
   */
  @Test public void incognitoTabsKeepNoCookiesAndLeaveNormalOnes() {
    CookieManager cm = CookieManager.getInstance();
    cm.setCookie("https://x.com", "k=v");
    menu(INCOGNITO);
    menu(INCOGNITO);
    assertTrue(a.cur.incog);
    assertFalse(a.cur.wv.getSettings().getDomStorageEnabled());
    assertFalse(cm.acceptCookie());
    MainActivity.Tab in = a.cur;
    a.closeTab(in);
    assertTrue(shadowOf(in.wv).wasClearCacheCalled());
    a.closeTab(a.cur);
    assertTrue(cm.acceptCookie());
    assertEquals("k=v", cm.getCookie("https://x.com"));
  }

  /**
   * Back with page history goes back in the WebView. Nav 0 with no back history goes home. With
   * two tabs, back closes one; on the single remaining tab, which is on home, back finishes the
   * activity.
   */
  @Test public void backForwardAndHome() {
    a.go("a.com");
    shadowOf(a.cur.wv).pushEntryToHistory("https://a.com");
    shadowOf(a.cur.wv).pushEntryToHistory("https://b.com");
    a.onBackPressed();
    assertEquals(1, shadowOf(a.cur.wv).getGoBackInvocations());
    navButton(1).performClick();
    assertEquals(1, shadowOf(a.cur.wv).getGoForwardInvocations());
    navButton(2).performClick();
    assertTrue(a.cur.home);
    assertEquals(View.VISIBLE, a.startView.getVisibility());
    a.go("c.com");
    shadowOf(a.cur.wv).setCanGoBack(false);
    navButton(0).performClick();
    assertTrue(a.cur.home);
    a.newTab(false, null);
    a.onBackPressed();
    assertEquals(1, a.tabs.size());
    assertFalse(a.isFinishing());
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  /**
   * onShowCustomView hides root and attaches the given view. goBack leaves it in place, while
   * onBackPressed calls the hide callback, detaches the view and makes root visible again.
   */
  @Test public void customViewHidesOnBack() {
    WebChromeClient chrome = shadowOf(a.cur.wv).getWebChromeClient();
    final boolean[] hidden = {false};
    View video = new FrameLayout(a);
    chrome.onShowCustomView(video, () -> hidden[0] = true);
    assertEquals(View.GONE, a.root.getVisibility());
    assertNotNull(video.getParent());
    a.goBack();
    assertFalse(hidden[0]);
    a.onBackPressed();
    assertTrue(hidden[0]);
    assertNull(video.getParent());
    assertEquals(View.VISIBLE, a.root.getVisibility());
  }
}
