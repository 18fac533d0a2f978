package com.alvazo.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Date;

import org.junit.Test;

public class PageTest extends Base {

  /**
   * Under the WebView contract, null lets the request go to the network; here an empty response
   * means blocked.
   */
  WebResourceResponse fetch(String url) { return client().shouldInterceptRequest(a.cur.wv, req(url)); }

  /**
   * isAd matches the listed host, a subdomain of it, an ads. host and a /pagead/ path, but not an
   * ordinary page or a data: URI. A blocked fetch returns an empty body, and after idle blocked is
   * 1 and moreBadge shows. The ADBLOCK row turns the preference off, and then nothing is blocked.
   */
  @Test public void adHostsAreBlockedAndCounted() throws Exception {
    assertTrue(a.isAd(Uri.parse("https://doubleclick.net/x")));
    assertTrue(a.isAd(Uri.parse("https://stats.doubleclick.net/x")));
    assertTrue(a.isAd(Uri.parse("https://ads.example.com/")));
    assertTrue(a.isAd(Uri.parse("https://example.com/pagead/ad.js")));
    assertFalse(a.isAd(Uri.parse("https://example.com/page")));
    assertFalse(a.isAd(Uri.parse("data:text/plain,x")));
    assertEquals(0, fetch("https://adnxs.com/ad.js").getData().readAllBytes().length);
    assertNull(fetch("https://example.com/app.js"));
    idle();
    assertEquals(1, a.blocked);
    assertEquals(View.VISIBLE, a.moreBadge.getVisibility());
    menu(ADBLOCK);
    assertFalse(a.sp.getBoolean("adblock", true));
    assertNull(fetch("https://adnxs.com/ad.js"));
  }

  /**
   * With saver on, an https load sends Save-Data: on and network images are blocked. The http load
   * carries no extra headers, and turning saver off lets images load again on the current tab.
   */
  @Test public void saverSendsSaveDataAndBlocksImages() {
    menu(SAVER);
    assertTrue(a.sp.getBoolean("saver", false));
    assertNotNull(toast());
    a.go("example.com");
    assertEquals("on", shadowOf(a.cur.wv).getLastAdditionalHttpHeaders().get("Save-Data"));
    assertTrue(a.cur.wv.getSettings().getBlockNetworkImage());
    a.go("http://example.com");
    assertNull(shadowOf(a.cur.wv).getLastAdditionalHttpHeaders());
    menu(SAVER);
    assertFalse(a.cur.wv.getSettings().getBlockNetworkImage());
  }

  /**
   * Both toggles change every open tab's user agent and force-dark setting. The two toggles leave
   * two reloads on the current tab, and turning desktop off restores the user agent read earlier.
   */
  @Test public void nightAndDesktopApplyToEveryTab() {
    a.newTab(false, "example.com");
    String mobile = a.cur.wv.getSettings().getUserAgentString();
    menu(DESKTOP);
    menu(NIGHT);
    for (MainActivity.Tab t : a.tabs) {
      assertEquals(MainActivity.DESKTOP_UA, t.wv.getSettings().getUserAgentString());
      assertEquals(WebSettings.FORCE_DARK_ON, t.wv.getSettings().getForceDark());
    }
    assertEquals(2, shadowOf(a.cur.wv).getReloadInvocations());
    menu(DESKTOP);
    assertEquals(mobile, a.cur.wv.getSettings().getUserAgentString());
  }

  /**
   * Without a secure device, the LOCK row leaves the preference off. With the lock on, a new
   * launch keeps root invisible and asks for the device credential. RESULT_OK makes root visible,
   * and RESULT_CANCELED finishes the activity.
   */
  @Test public void lockNeedsASecureDevice() {
    menu(LOCK);
    assertFalse(a.sp.getBoolean("lock", false));
    KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    shadowOf(km).setIsDeviceSecure(true);
    menu(LOCK);
    assertTrue(a.sp.getBoolean("lock", false));
    MainActivity locked = start(null);
    assertEquals(View.INVISIBLE, locked.root.getVisibility());
    Intent confirm = shadowOf(locked).getNextStartedActivityForResult().intent;
    assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.getAction());
    shadowOf(locked).receiveResult(confirm, MainActivity.RESULT_OK, null);
    assertEquals(View.VISIBLE, locked.root.getVisibility());
    MainActivity refused = start(null);
    shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent, MainActivity.RESULT_CANCELED, null);
    assertTrue(refused.isFinishing());
  }

  /**
   * On the start page share starts nothing. After a load it starts a chooser that wraps
   * ACTION_SEND with the page URL as text.
   */
  @Test public void shareSendsThePageUrl() {
    menu(SHARE);
    assertNull(shadowOf(a).getNextStartedActivity());
    a.go("example.com");
    menu(SHARE);
    Intent chooser = shadowOf(a).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("https://example.com", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test public void sslErrorsPassOnlyOnTheLocalNetwork() {
    final int[] calls = new int[2];
    SslErrorHandler h = new SslErrorHandler() {
      @Override public void proceed() { calls[0]++; }
      @Override public void cancel() { calls[1]++; }
    };
    SslCertificate cert = new SslCertificate("a", "b", new Date(), new Date());
    client().onReceivedSslError(a.cur.wv, h, new SslError(SslError.SSL_UNTRUSTED, cert, "https://192.168.1.1/"));
    client().onReceivedSslError(a.cur.wv, h, new SslError(SslError.SSL_UNTRUSTED, cert, "https://router.lan/"));
    client().onReceivedSslError(a.cur.wv, h, new SslError(SslError.SSL_UNTRUSTED, cert, "https://172.32.0.1/"));
    client().onReceivedSslError(a.cur.wv, h, new SslError(SslError.SSL_UNTRUSTED, cert, "https://bank.com/"));
    assertArrayEquals(new int[] {2, 2}, calls);
    assertNotNull(toast());
  }

  /**
   * The dialog's first two EditTexts are the user name and password; the positive button passes
   * both to the handler's proceed.
   */
  @Test public void authDialogAnswersTheHandler() {
    final String[] got = new String[2];
    HttpAuthHandler h = new HttpAuthHandler() {
      @Override public void proceed(String u, String p) { got[0] = u; got[1] = p; }
    };
    client().onReceivedHttpAuthRequest(a.cur.wv, h, "127.0.0.1", "router");
    LinearLayout box = (LinearLayout) shadowOf(dialog()).getView();
    ((EditText) box.getChildAt(0)).setText("admin");
    ((EditText) box.getChildAt(1)).setText("secret");
    press(AlertDialog.BUTTON_POSITIVE);
    assertArrayEquals(new String[] {"admin", "secret"}, got);
  }

  /**
   * The failing URL appears HTML-escaped in the page given to loadDataWithBaseURL, so markup in a
   * URL shows as text.
   */
  @Test public void mainFrameErrorShowsAnErrorPage() {
    client().onReceivedError(a.cur.wv, req("https://no.such/<b>"), new WebResourceError() {
      public int getErrorCode() { return -2; }
      public CharSequence getDescription() { return "dns"; }
    });
    String html = shadowOf(a.cur.wv).getLastLoadDataWithBaseURL().data;
    assertTrue(html.contains("https://no.such/&lt;b&gt;"));
  }

  /**
   * The first chooser starts an activity for a result with code 66. A second chooser answers the
   * first callback exactly once and leaves its own callback pending, which fail() would otherwise
   * report.
   */
  @Test public void fileChooserStartsAndASecondOneCancelsTheFirst() {
    final int[] answers = {0};
    android.webkit.WebChromeClient.FileChooserParams params = new android.webkit.WebChromeClient.FileChooserParams() {
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[0]; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
    };
    android.webkit.WebChromeClient chrome = shadowOf(a.cur.wv).getWebChromeClient();
    assertTrue(chrome.onShowFileChooser(a.cur.wv, v -> answers[0]++, params));
    assertEquals(66, shadowOf(a).getNextStartedActivityForResult().requestCode);
    assertTrue(chrome.onShowFileChooser(a.cur.wv, v -> fail(), params));
    assertEquals(1, answers[0]);
  }

  @Test public void alvazoLinksAndOutsideSchemes() {
    assertFalse(click("https://example.com"));
    assertTrue(click("alvazo://go?u=red%20cars"));
    assertEquals("https://www.google.com/search?q=red+cars", loaded());
    assertTrue(click("alvazo://qr"));
    assertEquals(QrActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    assertTrue(click("alvazo://unknown"));
    assertTrue(click("alvazo://app/com.other"));
    assertNull(shadowOf(a).getNextStartedActivity());
    assertTrue(click("tel:123"));
    assertEquals(Uri.parse("tel:123"), shadowOf(a).getNextStartedActivity().getData());
    shadowOf(app).checkActivities(true);
    assertTrue(click("market://details?id=x"));
    assertNotNull(toast());
  }
}
