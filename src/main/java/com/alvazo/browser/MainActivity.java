/*
 * Runs a single-activity tabbed web browser: onCreate builds the whole view tree in code, opens
 * one tab, then handles any VIEW intent, the screen lock and the activation check. Each Tab owns a
 * WebView stacked in the content frame, and cur together with its home flag decides whether that
 * WebView or the start-page frame is shown, so most actions end by calling showCur. Typed or
 * tapped text goes through normalize and go into the current tab, and the WebView clients feed
 * page state back into the tab, the address bar, the history list and the blocked-request counter.
 * Favorites, history, settings and activation data live as strings and booleans in one
 * SharedPreferences file. Results from the voice, credential, file-picker and QR screens come back
 * through onActivityResult, keyed by request code.
 */
package com.alvazo.browser;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

  /**
   * Colors are ARGB ints with full alpha; BAR paints the system bars and the top and bottom bars,
   * while FIELD and INCOG tint the search pill for normal and incognito tabs in showCur.
   */
  static final int BAR = 0xFF0B1730, BG = 0xFF070E1C, CARD = 0xFF11203C,
      CARD2 = 0xFF16294A, FIELD = 0xFF0D1A31, CYAN = 0xFF35C7F0, PURPLE = 0xFF3B6FE0,
      LIGHT = 0xFFE8F2FF, DIM = 0xFF8AA3C0, INCOG = 0xFF2A1B4A;
  /**
   * DESKTOP_UA replaces the WebView's own user agent while the desktop setting is on; VER appears
   * in the about dialog and on the code-built start page.
   */
  static final String VER = "3.0", DESKTOP_UA =
      "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
  /**
   * Host names that isAd matches either exactly or as a parent domain of the requested host; they
   * are copied into adSet so each lookup is a hash-set check rather than a scan.
   */
  static final String[] AD_HOSTS = {
      "doubleclick.net", "googlesyndication.com", "googleadservices.com", "adservice.google.com",
      "google-analytics.com", "adnxs.com", "taboola.com", "outbrain.com", "popads.net", "popcash.net",
      "propellerads.com", "adsterra.com", "exoclick.com", "juicyads.com", "trafficjunky.com",
      "mgid.com", "revcontent.com", "criteo.com", "criteo.net", "pubmatic.com", "rubiconproject.com",
      "openx.net", "amazon-adsystem.com", "scorecardresearch.com", "moatads.com", "2mdn.net",
      "an.yandex.ru", "onclickads.net", "clickadu.com", "hilltopads.net", "a-ads.com", "adcolony.com",
      "applovin.com", "unityads.unity3d.com", "ads.yahoo.com", "advertising.com", "smartadserver.com",
      "adform.net", "casalemedia.com", "contextweb.com", "yieldmo.com", "bidswitch.net", "teads.tv",
      "zedo.com", "adskeeper.com", "adsrvr.org", "serving-sys.com", "quantserve.com", "hotjar.com",
      "mc.yandex.ru", "ad.mail.ru", "tpc.googlesyndication.com", "pagead2.googlesyndication.com",
      "ads.pubmatic.com", "adbrite.com", "infolinks.com", "bidvertiser.com", "ero-advertising.com",
      "tsyndicate.com", "realsrv.com", "syndication.exoclick.com", "popunderjs.com", "mopub.com",
      "inmobi.com", "chartboost.com" };

  static final String HOME_TITLE = "\u0646\u0627\u0645\u0648\u0633 \u0628\u0631\u0627\u0648\u0632\u0631";

  /**
   * One preference file holds the flags adblock, saver, night, desktop, lock and apps_open, the
   * JSON strings favs and hist, the entered code, the optional speed_url and the first-run time.
   */
  SharedPreferences sp;
  /**
   * Open tabs in creation order; closeTab falls back to the last entry, and after onCreate cur
   * stays pointed at a member of this list.
   */
  ArrayList<Tab> tabs = new ArrayList<>();
  Tab cur;
  LinearLayout root, searchWrap;
  FrameLayout content, startView;
  /**
   * urlBar is the top address field; homeSearch belongs only to the code-built start page.
   */
  EditText urlBar, homeSearch;
  ProgressBar progress;
  TextView goBtn, tabLabel, tabBadge, moreBadge, moreLabel;
  WebView homeWv;
  /**
   * Pending file-chooser callback from a page; it is answered and cleared in onActivityResult for
   * request 66, or answered with null when a new chooser replaces it.
   */
  ValueCallback<Uri[]> fileCb;
  /**
   * Non-null while a page is fullscreen through onShowCustomView; back presses then leave
   * fullscreen instead of navigating.
   */
  View customView;
  WebChromeClient.CustomViewCallback customCb;
  /**
   * Number of requests blocked by isAd since the activity was created; it is only changed on the
   * main thread through posts to h.
   */
  int blocked = 0;
  /**
   * True while the credential screen is pending and the browser UI is hidden.
   */
  boolean locked = false;
  /**
   * Wall-clock time of the last onStop; it stays 0 until the first stop, which keeps onStart from
   * locking again right after onCreate has already locked.
   */
  long stopTime = 0;
  Handler h = new Handler();
  /**
   * actDialog is non-null while the activation dialog exists, which lets checkActivation avoid
   * duplicates; menuDialog lets menu rows close the menu.
   */
  AlertDialog actDialog, menuDialog;
  HashSet<String> adSet = new HashSet<String>(Arrays.asList(AD_HOSTS));
  /**
   * mobileUa caches the WebView's default user agent the first time applySettings runs, so turning
   * the desktop setting off can restore it.
   */
  String deviceCode, mobileUa = null;

  /**
   * Converts dp to pixels with rounding: at density 2.75, dp(16) is 16 * 2.75 + 0.5 = 44.5, which
   * the int cast truncates to 44.
   */
  int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    sp = getSharedPreferences("nb", MODE_PRIVATE);
    Dl.init(this);
    // The device code is derived from ANDROID_ID through Lic; it is shown in the activation and
    // about dialogs and passed with the stored code to every activation check.
    deviceCode = Lic.deviceCode(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
    // Stores the first-run time only once; checkActivation and about measure the seven-day trial
    // from it.
    if (sp.getLong("first", 0) == 0) sp.edit().putLong("first", System.currentTimeMillis()).apply();
    getWindow().setStatusBarColor(BAR); getWindow().setNavigationBarColor(BAR);
    // buildUi must run before newTab, because newTab adds the WebView into content and showCur
    // writes to urlBar, progress and searchWrap.
    buildUi();
    newTab(false, null);
    // The first tab exists before handleIntent runs, so a launching VIEW link opens in a second
    // tab while the blank first tab stays behind it.
    handleIntent(getIntent());
    // Lock and activation checks come last so the credential screen and activation dialog appear
    // over an already built UI.
    if (sp.getBoolean("lock", false)) lockNow();
    checkActivation();
  }

  @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); handleIntent(i); }
  /**
   * Only VIEW intents that carry data open a page, each in a fresh non-incognito tab; other
   * actions and null intents are ignored.
   */
  void handleIntent(Intent i) {
    if (i == null) return;
    if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null) newTab(false, i.getDataString());
  }

  @Override protected void onStop() { super.onStop(); stopTime = System.currentTimeMillis(); }
  @Override protected void onStart() {
    super.onStart();
    // Relocks only when the lock setting is on and the app was stopped for more than 30 seconds;
    // for example stopped at 10000 ms and started at 45000 ms gives 35000 > 30000, so lockNow
    // runs.
    if (stopTime > 0 && sp.getBoolean("lock", false) && System.currentTimeMillis() - stopTime > 30000) lockNow();
    checkActivation();
  }

  /**
   * Writes the WebView cookie store to persistent storage whenever the activity leaves the
   * foreground.
   */
  @Override protected void onPause() { super.onPause(); CookieManager.getInstance().flush(); }

  void checkActivation() {
    // A null result from Lic.check counts as no usable code; a non-null result must also pass
    // Lic.notExpired before the app counts as activated.
    String exp = Lic.check(deviceCode, sp.getString("code", ""));
    boolean ok = exp != null && Lic.notExpired(exp);
    // Remaining trial time in ms: seven days minus the time since first run. Example: eight days
    // after first run, over is 604800000 - 691200000 = -86400000, so without activation the dialog
    // is forced.
    long over = 7L * 24 * 3600 * 1000 - (System.currentTimeMillis() - sp.getLong("first", System.currentTimeMillis()));
    // A new dialog is only built when none is showing, and an activated or still-in-trial state
    // dismisses a leftover one; expired is true when a code was parsed but has lapsed.
    if (!ok && over <= 0) { if (!(actDialog != null && actDialog.isShowing())) showActivation(exp != null); }
    else if (actDialog != null) { actDialog.dismiss(); actDialog = null; }
  }

  /**
   * Builds a non-cancelable dialog holding the device code, an input field and three buttons;
   * actDialog keeps it so checkActivation can skip duplicates and dismiss it later.
   */
  void showActivation(boolean expired) {
    LinearLayout box = vbox();
    box.setPadding(dp(20), dp(20), dp(20), dp(10));
    TextView msg = tv(expired
        ? "\u0627\u0646\u062a\u0647\u062a \u0645\u062f\u0629 \u0627\u0644\u062a\u0641\u0639\u064a\u0644. \u0623\u0631\u0633\u0644 \u0643\u0648\u062f \u0627\u0644\u062c\u0647\u0627\u0632 \u0644\u0635\u0627\u062d\u0628 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0639\u0634\u0627\u0646 \u064a\u0627\u062e\u062f \u0643\u0648\u062f \u062c\u062f\u064a\u062f."
        : "\u0627\u0646\u062a\u0647\u062a \u0627\u0644\u062a\u062c\u0631\u0628\u0629 \u0627\u0644\u0645\u062c\u0627\u0646\u064a\u0629 (7 \u0623\u064a\u0627\u0645). \u0623\u0631\u0633\u0644 \u0643\u0648\u062f \u0627\u0644\u062c\u0647\u0627\u0632 \u0644\u0635\u0627\u062d\u0628 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0639\u0634\u0627\u0646 \u064a\u0627\u062e\u062f \u0643\u0648\u062f \u0627\u0644\u062a\u0641\u0639\u064a\u0644.",
        15, LIGHT);
    box.addView(msg);
    TextView code = tv(deviceCode, 26, CYAN);
    code.setGravity(Gravity.CENTER); code.setPadding(0, dp(14), 0, dp(14));
    // Forces left-to-right so the code reads in order inside the right-to-left layout.
    code.setTextDirection(View.TEXT_DIRECTION_LTR);
    box.addView(code);
    final EditText input = new EditText(this);
    input.setHint("\u0627\u0644\u0635\u0642 \u0643\u0648\u062f \u0627\u0644\u062a\u0641\u0639\u064a\u0644 \u0647\u0646\u0627");
    input.setTextColor(Color.WHITE); input.setHintTextColor(DIM);
    input.setTextDirection(View.TEXT_DIRECTION_LTR); input.setSingleLine(false);
    box.addView(input);
    AlertDialog.Builder ab = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle("\u062a\u0641\u0639\u064a\u0644 \u0646\u0627\u0645\u0648\u0633 \u0628\u0631\u0627\u0648\u0632\u0631").setView(box).setCancelable(false);
    // Buttons get null listeners here and real ones after show(), because builder listeners
    // dismiss the dialog on every click, while the positive button must keep it open when the code
    // is wrong.
    ab.setPositiveButton("\u062a\u0641\u0639\u064a\u0644", null);
    ab.setNeutralButton("\u0645\u0634\u0627\u0631\u0643\u0629 \u0643\u0648\u062f \u0627\u0644\u062c\u0647\u0627\u0632", null);
    ab.setNegativeButton("\u0646\u0633\u062e \u0627\u0644\u0643\u0648\u062f", null);
    actDialog = ab.create(); actDialog.show();
    actDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The trimmed input is validated with the same Lic calls as checkActivation; only a
        // passing code is saved under code, and the returned string is shown split after its
        // fourth and sixth characters.
        String t = input.getText().toString().trim();
        String e = Lic.check(deviceCode, t);
        if (e != null && Lic.notExpired(e)) {
          sp.edit().putString("code", t).apply();
          Toast.makeText(MainActivity.this, "\u062a\u0645 \u0627\u0644\u062a\u0641\u0639\u064a\u0644. \u064a\u0646\u062a\u0647\u064a " + e.substring(0, 4) + "/" + e.substring(4, 6) + "/" + e.substring(6),
              Toast.LENGTH_LONG).show();
          actDialog.dismiss(); actDialog = null;
        } else Toast.makeText(MainActivity.this, "\u0627\u0644\u0643\u0648\u062f \u063a\u0644\u0637 \u0623\u0648 \u0645\u0646\u062a\u0647\u064a \u0623\u0648 \u0644\u062c\u0647\u0627\u0632 \u062a\u0627\u0646\u064a", Toast.LENGTH_LONG).show();
      }
    });
    actDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Shares the device code as plain text through the system chooser so it can be sent from
        // any messaging app.
        Intent s = new Intent(Intent.ACTION_SEND); s.setType("text/plain");
        s.putExtra(Intent.EXTRA_TEXT, "\u0643\u0648\u062f \u062c\u0647\u0627\u0632\u064a \u0644\u0646\u0627\u0645\u0648\u0633 \u0628\u0631\u0627\u0648\u0632\u0631: " + deviceCode);
        startActivity(Intent.createChooser(s, "\u0645\u0634\u0627\u0631\u0643\u0629"));
      }
    });
    actDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { copy(deviceCode); Toast.makeText(MainActivity.this, "\u062a\u0645 \u0627\u0644\u0646\u0633\u062e", Toast.LENGTH_SHORT).show(); }
    });
  }

  // \u0642\u0641\u0644 \u0627\u0644\u0628\u0635\u0645\u0629 \u0628\u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0642\u0641\u0644 \u0627\u0644\u062a\u0644\u064a\u0641\u0648\u0646 (PIN/Pattern/Password) \u0625\u0646 \u0643\u0627\u0646 \u0645\u0641\u0639\u0651\u0644
  void lockNow() {
    // Does nothing when the device has no PIN, pattern or password or the platform gives no
    // credential intent; otherwise hides root and waits for request 55, where success shows it
    // again and failure finishes the activity.
    KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    if (km != null && km.isDeviceSecure()) {
      Intent it = km.createConfirmDeviceCredentialIntent(
          "\u0646\u0627\u0645\u0648\u0633 \u0628\u0631\u0627\u0648\u0632\u0631",
          "\u0623\u062b\u0628\u062a \u0623\u0646\u0643 \u0635\u0627\u062d\u0628 \u0627\u0644\u062c\u0647\u0627\u0632 (\u0628\u0635\u0645\u0629 \u0623\u0648 \u0631\u0642\u0645 \u0633\u0631\u064a)");
      if (it != null) { locked = true; root.setVisibility(View.INVISIBLE); startActivityForResult(it, 55); return; }
    }
  }

  /**
   * Dispatches by request code: 88 comes from startVoice, 55 from lockNow, 66 from
   * onShowFileChooser and 77 from startQr.
   */
  @Override protected void onActivityResult(int req, int res, Intent data) {
    if (req == 88) {
      if (res == RESULT_OK && data != null) {
        final ArrayList<String> rs = data.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);
        if (rs != null && rs.size() > 0 && homeWv != null) {
          final String q = rs.get(0);
          // The first recognized phrase is passed to the start page's alvazoVoice script function;
          // JSONObject.quote escapes it into one string literal, and any script error is
          // swallowed.
          homeWv.post(new Runnable() { public void run() {
            try { homeWv.evaluateJavascript("alvazoVoice(" + JSONObject.quote(q) + ")", null); } catch (Exception ignored) {}
          }});
        }
      }
      return;
    }
    if (req == 55) {
      // Cancelling or failing the credential screen closes the activity, so the hidden content is
      // never shown without confirmation.
      if (res == RESULT_OK) { locked = false; root.setVisibility(View.VISIBLE); }
      else finish();
      return;
    }
    if (req == 66) {
      if (fileCb != null) {
        // parseResult turns the picker result into the Uri array the page waits for, or null on
        // cancel; the field is cleared so the callback is answered only once.
        fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
        fileCb = null;
      }
      return;
    }
    // The scanned text arrives in the text extra and is handled only when the scanner reports
    // success.
    if (req == 77 && res == RESULT_OK && data != null) handleQr(data.getStringExtra("text"));
  }

  // ===== \u0639\u0646\u0627\u0635\u0631 \u0648\u0627\u062c\u0647\u0629 =====

  ImageView icon(int res, int color, int size) {
    // Square, color-tinted icon sized in dp, with layout params meant for LinearLayout parents.
    ImageView v = new ImageView(this);
    v.setImageResource(res);
    v.setColorFilter(color);
    v.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
    return v;
  }

  LinearLayout barItem(int ic, String label, View.OnClickListener l) {
    // Bottom-bar item: a vertical stack of an icon inside a FrameLayout and a label, weighted 1 so
    // items share the bar width equally. addBadge and buildUi rely on child 0 being that
    // FrameLayout and child 1 the label.
    LinearLayout it = new LinearLayout(this);
    it.setOrientation(LinearLayout.VERTICAL);
    it.setGravity(Gravity.CENTER);
    it.setPadding(0, dp(4), 0, dp(4));
    it.setOnClickListener(l);
    FrameLayout wrap = new FrameLayout(this);
    ImageView iv = new ImageView(this);
    iv.setImageResource(ic); iv.setColorFilter(LIGHT);
    wrap.addView(iv, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
    it.addView(wrap, new LinearLayout.LayoutParams(MATCH_PARENT, dp(26)));
    TextView t = tv(label, 10, DIM);
    t.setGravity(Gravity.CENTER);
    it.addView(t);
    it.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    return it;
  }

  TextView addBadge(LinearLayout it, int w, int ht) {
    // Adds a hidden cyan badge inside the FrameLayout of a barItem and returns it so callers can
    // set its text and visibility later.
    FrameLayout wrap = (FrameLayout) it.getChildAt(0);
    TextView b = tv("", 9, BG);
    b.setGravity(Gravity.CENTER);
    b.setTypeface(null, Typeface.BOLD);
    b.setBackground(round(CYAN, 9));
    b.setVisibility(View.GONE);
    wrap.addView(b, new FrameLayout.LayoutParams(dp(w), dp(ht), 8388662));
    return b;
  }

  AlertDialog panel(LinearLayout box) {
    // Wraps content in a ScrollView inside a rounded dialog; callers show it and keep the returned
    // dialog so row clicks can dismiss it.
    ScrollView sv = new ScrollView(this); sv.addView(box);
    AlertDialog d = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setView(sv).create();
    if (d.getWindow() != null) d.getWindow().setBackgroundDrawable(round(BAR, 18));
    return d;
  }

  TextView panelBtn(String label, View.OnClickListener l) {
    // Action button for panel footers; equal weights with zero width split the row evenly among
    // buttons.
    TextView b = tv(label, 13, CYAN);
    b.setGravity(Gravity.CENTER); b.setBackground(round(CARD2, 12));
    b.setPadding(0, dp(10), 0, dp(10)); b.setOnClickListener(l);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
    p.leftMargin = dp(3); p.rightMargin = dp(3);
    b.setLayoutParams(p);
    return b;
  }

  LinearLayout vbox() {
    LinearLayout b = new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL); return b;
  }
  TextView tv(String t, int sp_size, int color) {
    TextView v = new TextView(this); v.setText(t); v.setTextSize(sp_size); v.setTextColor(color); return v;
  }
  GradientDrawable round(int color, int radius) {
    // Shape drawable with a solid color and a radius in dp; a new instance is made each call, so
    // views never share one.
    GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d;
  }

  TextView barBtn(String t, View.OnClickListener l) {
    TextView b = tv(t, 13, LIGHT);
    b.setGravity(Gravity.CENTER); b.setPadding(0, dp(12), 0, dp(12)); b.setOnClickListener(l);
    b.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    return b;
  }

  // ===== \u0628\u0646\u0627\u0621 \u0627\u0644\u0634\u0627\u0634\u0629 =====

  void buildUi() {
    // Root is a vertical right-to-left column: top bar, 3 dp progress bar, a weighted content
    // frame, then the navigation bar.
    root = vbox();
    root.setBackgroundColor(BG);
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

    // \u0627\u0644\u0634\u0631\u064a\u0637 \u0627\u0644\u0639\u0644\u0648\u064a
    LinearLayout top = new LinearLayout(this);
    top.setBackgroundColor(BAR);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(dp(10), dp(8), dp(10), dp(8));

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.mipmap.ic_launcher);
    top.addView(logo, new LinearLayout.LayoutParams(dp(28), dp(28)));

    searchWrap = new LinearLayout(this);
    searchWrap.setBackground(round(FIELD, 22));
    searchWrap.setGravity(Gravity.CENTER_VERTICAL);
    searchWrap.setPadding(dp(12), 0, dp(2), 0);
    searchWrap.addView(icon(R.drawable.ic_search, DIM, 16));
    urlBar = new EditText(this);
    urlBar.setSingleLine(true); urlBar.setTextColor(LIGHT); urlBar.setHintTextColor(DIM);
    urlBar.setHint("\u0627\u0628\u062d\u062b \u0623\u0648 \u0627\u0643\u062a\u0628 \u0639\u0646\u0648\u0627\u0646"); urlBar.setTextSize(14);
    // Addresses are shown left-to-right even inside the right-to-left bar.
    urlBar.setTextDirection(View.TEXT_DIRECTION_LTR);
    urlBar.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    urlBar.setBackground(null); urlBar.setPadding(dp(8), dp(4), dp(8), dp(4));
    urlBar.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    urlBar.setImeOptions(EditorInfo.IME_ACTION_GO); urlBar.setSelectAllOnFocus(true);
    // Any editor action, not only Go, loads the field's text through go.
    urlBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView v, int a, KeyEvent ke) {
        go(urlBar.getText().toString()); return true; }
    });
    searchWrap.addView(urlBar, new LinearLayout.LayoutParams(0, dp(40), 1));
    ImageView qr = icon(R.drawable.ic_qr, CYAN, 17);
    qr.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { startQr(); } });
    searchWrap.addView(qr, new LinearLayout.LayoutParams(dp(32), dp(32)));
    LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(0, dp(42), 1);
    searchLp.leftMargin = dp(8); searchLp.rightMargin = dp(4);
    top.addView(searchWrap, searchLp);

    goBtn = tv("\u21bb", 20, LIGHT);
    goBtn.setGravity(Gravity.CENTER);
    goBtn.setOnClickListener(new View.OnClickListener() {
      // One button with three roles: stop while the progress bar is visible, reload when a page is
      // shown, and submit the address field on the start page. onPageStarted and onPageFinished
      // swap its glyph to match.
      @Override public void onClick(View v) {
        if (cur == null) return;
        if (progress.getVisibility() == View.VISIBLE) cur.wv.stopLoading();
        else if (!cur.home) cur.wv.reload();
        else go(urlBar.getText().toString());
      }
    });
    top.addView(goBtn, new LinearLayout.LayoutParams(dp(34), dp(42)));
    root.addView(top);

    // \u0634\u0631\u064a\u0637 \u0627\u0644\u062a\u062d\u0645\u064a\u0644
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    progress.setProgressTintList(ColorStateList.valueOf(CYAN));
    progress.setVisibility(View.GONE);
    root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));

    // \u0645\u0646\u0637\u0642\u0629 \u0627\u0644\u0645\u062d\u062a\u0648\u0649 (\u0627\u0644\u0635\u0641\u062d\u0627\u062a)
    content = new FrameLayout(this);
    // Weight 1 with zero height lets content fill all space between the bars.
    root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

    // \u0635\u0641\u062d\u0629 \u0627\u0644\u0628\u062f\u0627\u064a\u0629
    startView = new FrameLayout(this);
    startView.setBackgroundColor(BG);
    // startView is added first, and newTab inserts each WebView at index 0, so the start page
    // stays above the WebViews in drawing order.
    content.addView(startView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    // \u0634\u0631\u064a\u0637 \u0627\u0644\u062a\u0646\u0642\u0644
    LinearLayout nav = new LinearLayout(this);
    nav.setBackgroundColor(BAR);
    nav.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    nav.setPadding(dp(4), dp(4), dp(4), dp(6));
    LinearLayout backItem = barItem(R.drawable.ic_back, "\u0631\u062c\u0648\u0639", new View.OnClickListener() { @Override public void onClick(View v) { goBack(); } });
    nav.addView(backItem);
    LinearLayout forwardItem = barItem(R.drawable.ic_forward, "\u0644\u0644\u0623\u0645\u0627\u0645", new View.OnClickListener() {
      // The tab leaves the start page before goForward so its WebView is visible again while
      // history continues.
      @Override public void onClick(View v) { if (cur != null && cur.wv.canGoForward()) { cur.home = false; showCur(); cur.wv.goForward(); } }
    });
    nav.addView(forwardItem);
    LinearLayout homeItem = barItem(R.drawable.ic_home, "\u0627\u0644\u0631\u0626\u064a\u0633\u064a\u0629", new View.OnClickListener() {
      // Home only flips the tab to the start page and clears its url; the WebView and its loaded
      // page are kept.
      @Override public void onClick(View v) { if (cur != null) { cur.home = true; cur.url = ""; showCur(); } }
    });
    nav.addView(homeItem);
    LinearLayout tabsItem = barItem(R.drawable.ic_tabs, "\u062a\u0628\u0648\u064a\u0628\u0627\u062a", new View.OnClickListener() { @Override public void onClick(View v) { showTabs(); } });
    // Child 1 of a barItem is its label TextView.
    tabLabel = (TextView) tabsItem.getChildAt(1);
    tabBadge = addBadge(tabsItem, 15, 14);
    nav.addView(tabsItem);
    LinearLayout moreItem = barItem(R.drawable.ic_more, "\u0627\u0644\u0645\u0632\u064a\u062f", new View.OnClickListener() { @Override public void onClick(View v) { showMenu(); } });
    moreLabel = (TextView) moreItem.getChildAt(1);
    moreBadge = addBadge(moreItem, 8, 8);
    nav.addView(moreItem);
    root.addView(nav);

    setContentView(root);
  }

  // ===== \u0627\u0644\u062a\u0628\u0648\u064a\u0628\u0627\u062a =====

  public class Tab { WebView wv; boolean home = true, incog; String title = "\u062a\u0628\u0648\u064a\u0628 \u062c\u062f\u064a\u062f", url = ""; }

  void newTab(boolean incog, String url) {
    Tab t = new Tab(); t.incog = incog;
    // makeWebView reads t.incog, so incog is set first; the WebView starts hidden until showCur
    // decides.
    t.wv = makeWebView(t);
    t.wv.setVisibility(View.GONE);
    content.addView(t.wv, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    tabs.add(t);
    // select makes the new tab current and shows the start page, since a new Tab starts with home
    // true; a non-null url then loads through go.
    select(t);
    if (url != null) go(url);
  }

  /**
   * The cookie switch is process-wide, so it follows whichever tab is selected: off for an
   * incognito tab, on otherwise.
   */
  void select(Tab t) { cur = t; CookieManager.getInstance().setAcceptCookie(!t.incog); showCur(); }

  void showCur() {
    // Only the current tab's WebView can be visible, and only when that tab is not on the start
    // page.
    for (Tab t : tabs) t.wv.setVisibility((t == cur && !t.home) ? View.VISIBLE : View.GONE);
    if (cur.home) {
      // buildStart creates the home WebView only on first use, so later calls return at once.
      buildStart();
      startView.setVisibility(View.VISIBLE);
      urlBar.setText("");
    } else {
      startView.setVisibility(View.GONE);
      urlBar.setText(cur.url);
    }
    if (tabBadge != null) {
      // The count badge appears only with two or more tabs; for example three tabs show 3.
      if (tabs.size() > 1) { tabBadge.setText(String.valueOf(tabs.size())); tabBadge.setVisibility(View.VISIBLE); }
      else tabBadge.setVisibility(View.GONE);
    }
    if (searchWrap != null) searchWrap.setBackground(round(cur.incog ? INCOG : FIELD, 22));
    // Progress is hidden on every switch; the next onPageStarted for the current tab shows it
    // again.
    progress.setVisibility(View.GONE);
  }

  void closeTab(Tab t) {
    boolean wasIn = t.incog;
    content.removeView(t.wv);
    // Incognito tabs get their cache, form data and history cleared before destroy; errors here
    // are ignored so the tab is still removed.
    if (wasIn) { try { t.wv.clearCache(true); t.wv.clearFormData(); t.wv.clearHistory(); } catch (Throwable ign) {} }
    t.wv.destroy();
    tabs.remove(t);
    // Closing the only tab opens a fresh normal tab, so tabs is never left empty; closing the
    // current tab selects the last remaining one.
    if (tabs.isEmpty()) newTab(false, null);
    else if (cur == t) select(tabs.get(tabs.size() - 1));
    else showCur();
  }

  void showTabs() {
    LinearLayout box = vbox(); box.setBackgroundColor(BAR); box.setPadding(dp(10), dp(8), dp(10), dp(12));
    // A one-element array lets row listeners, created before the dialog, reach it once dd[0] is
    // assigned at the end.
    final AlertDialog[] dd = new AlertDialog[1];
    for (int i = 0; i < tabs.size(); i++) {
      final Tab t = tabs.get(i);
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setBackground(round(t == cur ? CARD2 : CARD, 14));
      row.setPadding(dp(12), dp(10), dp(12), dp(10));
      LinearLayout txt = new LinearLayout(this); txt.setOrientation(LinearLayout.VERTICAL);
      TextView titleText = tv(t.home ? "\u0627\u0644\u0635\u0641\u062d\u0629 \u0627\u0644\u0631\u0626\u064a\u0633\u064a\u0629" : t.title, 14, LIGHT);
      titleText.setMaxLines(1); titleText.setEllipsize(TextUtils.TruncateAt.END); txt.addView(titleText);
      TextView urlText = tv(t.home ? "\u0627\u0628\u062f\u0623 \u0645\u0646 \u0647\u0646\u0627" : t.url, 11, DIM);
      urlText.setMaxLines(1); urlText.setEllipsize(TextUtils.TruncateAt.END); txt.addView(urlText);
      row.addView(txt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      if (t == cur) { TextView cTag = tv("\u0627\u0644\u062d\u0627\u0644\u064a", 10, CYAN); cTag.setPadding(0, 0, dp(8), 0); row.addView(cTag); }
      TextView closeBtn = tv("\u2715", 15, DIM); closeBtn.setPadding(dp(10), dp(2), dp(10), dp(2));
      // Closing a tab reopens the list so titles, count and highlight reflect the new state.
      closeBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dd[0].dismiss(); closeTab(t); showTabs(); } });
      row.addView(closeBtn);
      row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { select(t); dd[0].dismiss(); } });
      LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); rp.bottomMargin = dp(8);
      box.addView(row, rp);
    }
    // The heading is inserted at index 0 after the rows, using the final tab count.
    TextView head = tv("\u0627\u0644\u062a\u0628\u0648\u064a\u0628\u0627\u062a (" + tabs.size() + ")", 16, LIGHT);
    head.setPadding(dp(4), dp(6), dp(4), dp(10)); box.addView(head, 0);
    LinearLayout acts = new LinearLayout(this); acts.setOrientation(LinearLayout.HORIZONTAL); acts.setPadding(0, dp(8), 0, 0);
    acts.addView(panelBtn("\u062a\u0628\u0648\u064a\u0628 \u062c\u062f\u064a\u062f", new View.OnClickListener() { @Override public void onClick(View v) { dd[0].dismiss(); newTab(false, null); } }));
    acts.addView(panelBtn("\u062a\u0628\u0648\u064a\u0628 \u062e\u0641\u064a", new View.OnClickListener() { @Override public void onClick(View v) { dd[0].dismiss(); newTab(true, null); } }));
    acts.addView(panelBtn("\u0625\u063a\u0644\u0627\u0642 \u0627\u0644\u062d\u0627\u0644\u064a", new View.OnClickListener() { @Override public void onClick(View v) { dd[0].dismiss(); closeTab(cur); } }));
    box.addView(acts);
    dd[0] = panel(box); dd[0].show();
  }

  // ===== WebView =====

  void applySettings(Tab t) {
    WebSettings s = t.wv.getSettings();
    // Captures the default user agent before any override; applySettings runs at each WebView
    // creation, on every go and on every setting toggle.
    if (mobileUa == null) mobileUa = s.getUserAgentString();
    s.setUserAgentString(sp.getBoolean("desktop", false) ? DESKTOP_UA : mobileUa);
    s.setBlockNetworkImage(sp.getBoolean("saver", false));
    // Force-dark exists only from API 29, so older devices ignore the night setting.
    if (android.os.Build.VERSION.SDK_INT >= 29)
      s.setForceDark(sp.getBoolean("night", false) ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
  }

  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
  WebView makeWebView(final Tab t) {
    final WebView wv = new WebView(this);
    wv.setBackgroundColor(BG);
    WebSettings s = wv.getSettings();
    // Page settings differ for incognito: no DOM storage and no cache. File and content access are
    // off, mixed content is refused, and pages cannot open new windows.
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(!t.incog);
    s.setCacheMode(t.incog ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
    s.setSaveFormData(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setSupportZoom(true); s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false);
    s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true);
    s.setMediaPlaybackRequiresUserGesture(true);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setSupportMultipleWindows(false);
    // applySettings reads t.wv, so the tab must hold this WebView before the call.
    t.wv = wv;
    applySettings(t);
    CookieManager.getInstance().setAcceptCookie(true);
    // Third-party cookies are allowed per WebView only while the saver is off; toggle repeats this
    // for every tab when a setting changes.
    CookieManager.getInstance().setAcceptThirdPartyCookies(wv, !sp.getBoolean("saver", false));

    wv.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
        // WebView calls this off the main thread, so the counter and badge updates are posted to
        // h. A blocked request gets an empty text/plain body instead of network data.
        if (sp.getBoolean("adblock", true) && isAd(req.getUrl())) {
          h.post(new Runnable() { public void run() { blocked++; updateAdBadge(); } });
          return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
        }
        return null;
      }
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        // Returning true tells WebView the app handled the link; handleUrl returns false only for
        // http and https.
        return handleUrl(t, req.getUrl());
      }
      @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
        // Every navigation start marks the tab as off the start page; address bar, progress and
        // button changes apply only when the tab is current.
        t.url = url; t.home = false;
        if (t == cur) { urlBar.setText(url); progress.setVisibility(View.VISIBLE); goBtn.setText("\u2715"); }
      }
      @Override public void onPageFinished(WebView v, String url) {
        // Falls back to the URL when the page has no title; only non-incognito pages whose URL
        // starts with http go into history.
        t.url = url; t.title = (v.getTitle() == null || v.getTitle().length() == 0) ? url : v.getTitle();
        if (t == cur) { progress.setVisibility(View.GONE); goBtn.setText("\u21bb"); }
        if (!t.incog && url != null && url.startsWith("http")) addHistory(t.title, url);
      }
      @Override public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError error) {
        // Certificate errors are accepted only for hosts that isPrivateHost recognizes; every
        // other host is cancelled with a toast.
        if (isPrivateHost(Uri.parse(error.getUrl()).getHost())) handler.proceed();
        else { handler.cancel(); Toast.makeText(MainActivity.this, "\u0634\u0647\u0627\u062f\u0629 \u0627\u0644\u0645\u0648\u0642\u0639 \u063a\u064a\u0631 \u0622\u0645\u0646\u0629\u060c \u062a\u0645 \u0627\u0644\u0645\u0646\u0639", Toast.LENGTH_LONG).show(); }
      }
      @Override public void onReceivedHttpAuthRequest(WebView v, HttpAuthHandler handler, String host, String realm) {
        // The host is shown in the title of the login prompt, and askAuth answers the handler from
        // its buttons.
        askAuth(handler, host);
      }
      @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        // Only main-frame failures swap in a built-in error page; failed images or scripts are
        // left alone. The failed URL is HTML-escaped before insertion and passed as both base and
        // history URL.
        if (req.isForMainFrame()) {
          v.loadDataWithBaseURL(req.getUrl().toString(),
              "<html><body style='background:#0B0B12;color:#E9E1FF;font-family:sans-serif;text-align:center;padding:40px;direction:rtl'>" +
              "<h2>\u062a\u0639\u0630\u0651\u0631 \u0641\u062a\u062d \u0627\u0644\u0635\u0641\u062d\u0629</h2>" +
              "<p>\u062a\u0623\u0643\u062f \u0645\u0646 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a \u0623\u0648 \u0627\u0644\u0631\u0627\u0648\u062a\u0631\u060c \u0623\u0648 \u0645\u0646 \u0635\u062d\u0629 \u0627\u0644\u0639\u0646\u0648\u0627\u0646.</p>" +
              "<p style='color:#9A90B8;direction:ltr'>" + TextUtils.htmlEncode(req.getUrl().toString()) + "</p></body></html>",
              "text/html", "utf-8", req.getUrl().toString());
        }
      }
    });

    wv.setWebChromeClient(new WebChromeClient() {
      // Progress reports from background tabs are ignored.
      @Override public void onProgressChanged(WebView v, int p) { if (t == cur) progress.setProgress(p); }
      @Override public void onReceivedTitle(WebView v, String ti) { t.title = ti; }
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // A previous chooser still waiting is answered with null first, so only one callback is
        // pending at a time.
        if (fileCb != null) fileCb.onReceiveValue(null);
        fileCb = cb;
        // Returning false when the picker cannot start tells the page no chooser is shown.
        try { startActivityForResult(p.createIntent(), 66); return true; }
        catch (Exception e) { fileCb = null; return false; }
      }
      @Override public void onShowCustomView(View view, CustomViewCallback callback) {
        customView = view; customCb = callback;
        // Hides the browser UI and lays the fullscreen view over the whole window with immersive
        // flags.
        root.setVisibility(View.GONE);
        addContentView(view, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      }
      @Override public void onHideCustomView() {
        // Ignores repeated hide calls; otherwise the view is detached from its parent, the browser
        // shown again and the callback told the view is gone.
        if (customView == null) return;
        ((ViewGroup) customView.getParent()).removeView(customView);
        customView = null; root.setVisibility(View.VISIBLE); customCb.onCustomViewHidden();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      }
    });

    wv.setDownloadListener(new DownloadListener() {
      @Override public void onDownloadStart(String url, String ua, String cd, String mime, long length) {
        // The file name is guessed from the URL, Content-Disposition and MIME type, and the
        // cookies for that URL are passed along to Dl.add.
        String name = URLUtil.guessFileName(url, cd, mime);
        Dl d = Dl.add(url, ua, CookieManager.getInstance().getCookie(url), name, mime);
        // A reported length of zero or less is stored as -1; showDownloads shows a percentage and
        // total only when total is positive.
        d.total = length <= 0 ? -1 : length;
        Toast.makeText(MainActivity.this, "\u0628\u062f\u0623 \u0627\u0644\u062a\u062d\u0645\u064a\u0644: " + name, Toast.LENGTH_LONG).show();
      }
    });
    return wv;
  }

  void updateAdBadge() {
    // The dot on the more item shows only whether anything was blocked; the count itself appears
    // in showMenu.
    if (moreBadge == null) return;
    moreBadge.setVisibility(blocked > 0 ? View.VISIBLE : View.GONE);
  }

  boolean isAd(Uri uri) {
    // Lower-cases the host, then tries an exact match, then each parent domain that still contains
    // a dot. For img.cdn.example.com it tries cdn.example.com and example.com, but never com
    // alone.
    String h = uri.getHost(); if (h == null) return false;
    h = h.toLowerCase();
    if (adSet.contains(h)) return true;
    for (int dot = h.indexOf('.'); dot >= 0 && h.indexOf('.', dot + 1) >= 0; dot = h.indexOf('.', dot + 1))
      if (adSet.contains(h.substring(dot + 1))) return true;
    // Falls back to host-prefix and path-segment patterns, so an ads. host or a /pagead/ path is
    // blocked even when the host is not listed.
    String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
    return h.startsWith("ads.") || h.startsWith("adserver.") || path.contains("/adserver/") || path.contains("/pagead/");
  }

  // \u0639\u0646\u0627\u0648\u064a\u0646 \u0627\u0644\u0634\u0628\u0643\u0629 \u0627\u0644\u0645\u062d\u0644\u064a\u0629 \u0645\u0633\u0645\u0648\u062d \u0644\u0647\u0627 \u062a\u062c\u0627\u0648\u0632 \u062e\u0637\u0623 \u0627\u0644\u0634\u0647\u0627\u062f\u0629 (\u0635\u0641\u062d\u0627\u062a \u0627\u0644\u0631\u0627\u0648\u062a\u0631)
  static boolean isPrivateHost(String h) {
    if (h == null) return false;
    if (h.equals("localhost") || h.endsWith(".local") || h.endsWith(".lan")) return true;
    if (!h.matches("[0-9.]+")) return false;
    String[] p = h.split("\\.");
    if (p.length != 4) return false;
    int a, b;
    // Only the first two octets are parsed; a value too large for int makes parseInt throw, which
    // counts as not private.
    try { a = Integer.parseInt(p[0]); b = Integer.parseInt(p[1]); } catch (Exception e) { return false; }
    return a == 10 || a == 127 || (a == 192 && b == 168) || (a == 172 && b >= 16 && b <= 31) || (a == 169 && b == 254);
  }

  // \u0645\u0635\u0627\u062f\u0642\u0629 \u0648\u064a\u0628: \u0633\u062c\u0644 \u062f\u062e\u0648\u0644 \u062f\u0627\u062e\u0644 \u0635\u0641\u062d\u0627\u062a \u0627\u0644\u0631\u0627\u0648\u062a\u0631
  void askAuth(final HttpAuthHandler handler, String host) {
    // Builds a non-cancelable username and password prompt whose two buttons either proceed with
    // the typed credentials or cancel the request.
    LinearLayout box = vbox();
    box.setPadding(dp(20), dp(10), dp(20), 0);
    final EditText user = new EditText(this), pass = new EditText(this);
    user.setHint("\u0627\u0633\u0645 \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645"); pass.setHint("\u0643\u0644\u0645\u0629 \u0627\u0644\u0633\u0631");
    user.setTextDirection(View.TEXT_DIRECTION_LTR); pass.setTextDirection(View.TEXT_DIRECTION_LTR);
    user.setTextColor(Color.WHITE); pass.setTextColor(Color.WHITE);
    user.setHintTextColor(DIM); pass.setHintTextColor(DIM);
    pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    box.addView(user); box.addView(pass);
    new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle("\u062f\u062e\u0648\u0644 " + host).setView(box).setCancelable(false)
        .setPositiveButton("\u062f\u062e\u0648\u0644", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) { handler.proceed(user.getText().toString(), pass.getText().toString()); }
        })
        .setNegativeButton("\u0625\u0644\u063a\u0627\u0621", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) { handler.cancel(); }
        }).show();
  }

  // ===== \u0631\u0648\u0627\u0628\u0637 \u062e\u0627\u0631\u062c\u064a\u0629 =====

  boolean handleUrl(Tab t, Uri uri) {
    // Routes links: http and https return false so the WebView loads them itself, the alvazo
    // scheme runs in-app actions chosen by host, and any other scheme is handed to an external app
    // through ACTION_VIEW.
    String scheme = uri.getScheme() == null ? "" : uri.getScheme();
    if (scheme.equals("http") || scheme.equals("https")) return false;
    if (scheme.equals("alvazo")) {
      String host = uri.getHost() == null ? "" : uri.getHost();
      if (host.equals("app")) {
        Intent li = getPackageManager().getLaunchIntentForPackage(uri.getLastPathSegment());
        if (li != null) startActivity(li);
      } else if (host.equals("router")) openRouter();
      else if (host.equals("speed")) speedTest();
      else if (host.equals("ip")) showIp();
      else if (host.equals("qr")) startQr();
      else if (host.equals("favs")) showFavs();
      else if (host.equals("downloads")) showDownloads();
      else if (host.equals("tech")) techPanel();
      else if (host.equals("go")) go(Uri.decode(uri.getQueryParameter("u")));
      return true;
    }
    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
    catch (Exception e) { Toast.makeText(this, "\u0644\u0627 \u064a\u0648\u062c\u062f \u062a\u0637\u0628\u064a\u0642 \u064a\u0641\u062a\u062d \u0647\u0630\u0627 \u0627\u0644\u0631\u0627\u0628\u0637", Toast.LENGTH_SHORT).show(); }
    // Non-web links always return true, even when no app could open them, so the WebView never
    // tries to load them.
    return true;
  }

  String normalize(String in) {
    in = in == null ? "" : in.trim(); if (in.length() == 0) return null;
    if (in.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) return in;
    // Host-like means no spaces, a dot or colon, and no trailing dot; abc. therefore goes to
    // search.
    if (!in.contains(" ") && (in.contains(".") || in.contains(":")) && !in.endsWith("."))
      return (in.matches("^[0-9.]+(:[0-9]+)?(/.*)?$") || in.matches("^localhost.*")) ? "http://" + in : "https://" + in;
    // URLEncoder uses form encoding, so hello world is sent as q=hello+world.
    try { return "https://www.google.com/search?q=" + URLEncoder.encode(in, "UTF-8"); } catch (Exception e) { return null; }
  }

  void go(String in) {
    // Nothing happens for blank input or before a tab exists.
    String u = normalize(in); if (u == null || cur == null) return;
    // Leaving the start page first lets showCur reveal the WebView and put u into the address bar
    // before loading.
    cur.home = false; cur.url = u; showCur();
    urlBar.clearFocus();
    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(urlBar.getWindowToken(), 0);
    // Settings are reapplied before each load so the desktop, saver and night flags are current.
    applySettings(cur);
    // The Save-Data request header is added only for https URLs while the saver is on.
    if (sp.getBoolean("saver", false) && u.startsWith("https")) {
      HashMap<String, String> hdr = new HashMap<>();
      hdr.put("Save-Data", "on"); cur.wv.loadUrl(u, hdr);
    } else cur.wv.loadUrl(u);
  }

  void goBack() {
    if (customView != null) return;
    // On the start page, back closes the tab if others exist, otherwise it finishes the activity.
    if (cur.home) { if (tabs.size() > 1) closeTab(cur); else finish(); return; }
    if (cur.wv.canGoBack()) cur.wv.goBack();
    else { cur.home = true; cur.url = ""; showCur(); }
  }

  @Override public void onBackPressed() {
    // In fullscreen, back exits the custom view through the current tab's chrome client.
    if (customView != null) cur.wv.getWebChromeClient().onHideCustomView();
    else goBack();
  }

  // ===== \u0627\u0644\u0635\u0641\u062d\u0629 \u0627\u0644\u0631\u0626\u064a\u0633\u064a\u0629 (\u0645\u0646 assets/home.html) =====

  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
  void buildStart() {
    // Creates the start-page WebView once and keeps it in homeWv; later calls do nothing, so the
    // page keeps its own state between visits.
    if (startView == null) return;
    if (homeWv == null) {
      final WebView hv = new WebView(this);
      WebSettings s = hv.getSettings();
      s.setJavaScriptEnabled(true);
      s.setDomStorageEnabled(true);
      s.setLoadWithOverviewMode(true);
      s.setUseWideViewPort(true);
      hv.setBackgroundColor(BG);
      hv.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
      // Exposes HomeBridge to the page as the Alvazo object for voice, QR and toast calls.
      hv.addJavascriptInterface(new HomeBridge(), "Alvazo");
      hv.setWebViewClient(new WebViewClient() {
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
          String u = req.getUrl().toString();
          // Links within the internal start-page host load in place; anything else goes through
          // handleUrl and, for web links, opens in the current tab via go.
          if (u.startsWith("https://alvazo.home")) return false;
          if (cur != null && !handleUrl(cur, req.getUrl())) { cur.home = false; go(u); }
          return true;
        }
        @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
          // Every request from this WebView passes through homeAsset, which serves the start page
          // from app assets.
          return homeAsset(req.getUrl());
        }
      });
      homeWv = hv;
      startView.addView(hv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      // This URL is never fetched from the network: homeAsset answers every request to that host.
      hv.loadUrl("https://alvazo.home/");
    }
  }

  WebResourceResponse homeAsset(Uri uri) {
    // Other hosts return null so WebView loads them normally; known paths map to bundled files,
    // and any other path on this host, or an asset that fails to open, gets an empty response.
    if (uri == null || !"alvazo.home".equals(uri.getHost())) return null;
    String p = uri.getPath();
    try {
      if (p == null || "/".equals(p) || "/index.html".equals(p) || "/home.html".equals(p))
        return new WebResourceResponse("text/html", "utf-8", getAssets().open("home.html"));
      if ("/icon-512.png".equals(p))
        return new WebResourceResponse("image/png", null, getAssets().open("icon-512.png"));
    } catch (Exception ignore) {}
    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
  }

  public class HomeBridge {
    /**
     * JavaScript interface methods run on a WebView thread, not the main one, so each hops to the
     * UI thread before starting activities or showing toasts.
     */
    @JavascriptInterface public void voice() {
      runOnUiThread(new Runnable() { public void run() { startVoice(); } });
    }
    @JavascriptInterface public void qr() {
      runOnUiThread(new Runnable() { public void run() { startQr(); } });
    }
    @JavascriptInterface public void toast(String m) {
      runOnUiThread(new Runnable() { public void run() { Toast.makeText(MainActivity.this, m, Toast.LENGTH_SHORT).show(); } });
    }
  }

  void startVoice() {
    try {
      // Free-form recognition with a fixed language tag; the result returns as request 88, and a
      // device without a recognizer throws, which shows a toast.
      Intent it = new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      it.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      it.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, "ar-EG");
      it.putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, "\u0627\u062a\u0643\u0644\u0645 \u0648\u0627\u0646\u0627 \u0623\u0628\u062d\u062b");
      startActivityForResult(it, 88);
    } catch (Exception e) {
      Toast.makeText(this, "\u0627\u0644\u0628\u062d\u062b \u0628\u0627\u0644\u0635\u0648\u062a \u0645\u0634 \u0645\u062a\u0627\u062d \u0639\u0644\u0649 \u0627\u0644\u062c\u0647\u0627\u0632", Toast.LENGTH_SHORT).show();
    }
  }

  void buildStartNative() {
    // Builds a code-only start page inside startView: header, search field, matched installed
    // apps, fixed site tiles, up to five favorites and tool tiles.
    LinearLayout page = vbox();
    page.setPadding(dp(16), dp(16), dp(16), dp(28));
    page.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

    // ===== \u0647\u064a\u062f\u0631 =====
    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER);
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.mipmap.ic_launcher);
    header.addView(logo, new LinearLayout.LayoutParams(dp(78), dp(78)));
    page.addView(header);

    TextView title = tv("\u0645\u062a\u0635\u0641\u062d \u0627\u0644\u0646\u0627\u0645\u0648\u0633\u0629", 24, LIGHT);
    title.setGravity(Gravity.CENTER); title.setTypeface(null, Typeface.BOLD);
    title.setPadding(0, dp(6), 0, 0); page.addView(title);
    TextView sub = tv("\u0646\u0627\u0645\u0648\u0633 \u0628\u0631\u0627\u0648\u0632\u0631 \u00b7 \u0646\u0633\u062e\u0629 " + VER, 12, DIM);
    sub.setGravity(Gravity.CENTER); sub.setPadding(0, 0, 0, dp(14)); page.addView(sub);

    // ===== \u0634\u0631\u064a\u0637 \u0628\u062d\u062b \u0627\u0644\u0631\u0626\u064a\u0633\u064a\u0629 =====
    LinearLayout sw = new LinearLayout(this);
    sw.setBackground(round(FIELD, 24));
    sw.setGravity(Gravity.CENTER_VERTICAL);
    sw.setPadding(dp(14), dp(4), dp(4), dp(4));
    sw.addView(icon(R.drawable.ic_search, DIM, 18));
    homeSearch = new EditText(this);
    homeSearch.setSingleLine(true); homeSearch.setTextColor(LIGHT); homeSearch.setHintTextColor(DIM);
    homeSearch.setHint("\u0627\u0628\u062d\u062b \u0641\u064a \u062c\u0648\u062c\u0644 \u0623\u0648 \u0627\u0643\u062a\u0628 \u0639\u0646\u0648\u0627\u0646"); homeSearch.setTextSize(14);
    homeSearch.setTextDirection(View.TEXT_DIRECTION_LTR); homeSearch.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    homeSearch.setBackground(null); homeSearch.setPadding(dp(10), dp(6), dp(10), dp(6));
    homeSearch.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    homeSearch.setImeOptions(EditorInfo.IME_ACTION_GO);
    homeSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView v, int a, KeyEvent ke) {
        // The field is cleared before go so the start page shows an empty box next time.
        String q = homeSearch.getText().toString(); homeSearch.setText(""); go(q); return true;
      }
    });
    sw.addView(homeSearch, new LinearLayout.LayoutParams(0, dp(44), 1));
    ImageView qrh = icon(R.drawable.ic_qr, CYAN, 19);
    qrh.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { startQr(); } });
    sw.addView(qrh, new LinearLayout.LayoutParams(dp(38), dp(38)));
    page.addView(sw);

    // \u062a\u0637\u0628\u064a\u0642\u0627\u062a\u064a (\u062a\u0637\u0628\u064a\u0642\u0627\u062a \u0646\u0627\u0645\u0648\u0633 \u0627\u0644\u0645\u062b\u0628\u062a\u0629)
    PackageManager pm = getPackageManager();
    Intent q = new Intent(Intent.ACTION_MAIN); q.addCategory(Intent.CATEGORY_LAUNCHER);
    final GridLayout appsGrid = grid();
    int appsCount = 0;
    // Scans launcher activities, skips this app, and keeps only those whose label or package
    // contains one of the listed substrings.
    for (ResolveInfo ri : pm.queryIntentActivities(q, 0)) {
      String label = String.valueOf(ri.loadLabel(pm));
      String ll = label.toLowerCase();
      final String pkg = ri.activityInfo.packageName;
      if (pkg.equals(getPackageName())) continue;
      if (!(ll.contains("namo") || label.contains("\u0646\u0627\u0645\u0648\u0633") || label.contains("\u0646\u0627\u0645\u0633")
          || pkg.toLowerCase().contains("namo"))) continue;
      addTile(appsGrid, label, ri.loadIcon(pm), new Runnable() {
        public void run() {
          Intent li = getPackageManager().getLaunchIntentForPackage(pkg);
          // The launch intent can be null if the package no longer has a launcher entry, so
          // nothing starts then.
          if (li != null) startActivity(li);
        }
      });
      appsCount++;
    }
    if (appsCount > 0) {
      // The expanded or collapsed state of the apps section persists under apps_open and defaults
      // to expanded.
      final boolean appsOpen = sp.getBoolean("apps_open", true);
      final int shown = appsCount;
      final TextView ah = sectionTitle((appsOpen ? "\u25bc " : "\u25c0 ") + "\u062a\u0637\u0628\u064a\u0642\u0627\u062a\u064a" + " (" + shown + ")");
      ah.setClickable(true);
      page.addView(ah);
      appsGrid.setVisibility(appsOpen ? View.VISIBLE : View.GONE);
      page.addView(appsGrid);
      ah.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Toggles from the grid's current visibility rather than the captured appsOpen, so
          // repeated taps alternate.
          boolean open = appsGrid.getVisibility() != View.VISIBLE;
          appsGrid.setVisibility(open ? View.VISIBLE : View.GONE);
          ah.setText((open ? "\u25bc " : "\u25c0 ") + "\u062a\u0637\u0628\u064a\u0642\u0627\u062a\u064a (" + shown + ")");
          sp.edit().putBoolean("apps_open", open).apply();
        }
      });
    }

    // ===== \u0645\u0648\u0627\u0642\u0639 \u0633\u0631\u064a\u0639\u0629 =====
    page.addView(sectionTitle("\u0645\u0648\u0627\u0642\u0639 \u0633\u0631\u064a\u0639\u0629"));
    GridLayout sites = grid();
    addTile(sites, "\u064a\u0648\u062a\u064a\u0648\u0628", null, new Runnable() { public void run() { go("https://m.youtube.com"); } });
    addTile(sites, "\u062c\u0648\u062c\u0644", null, new Runnable() { public void run() { go("https://www.google.com"); } });
    addTile(sites, "\u0648\u064a\u0643\u064a\u0628\u064a\u062f\u064a\u0627", null, new Runnable() { public void run() { go("https://ar.wikipedia.org"); } });
    addTile(sites, "\u062e\u0631\u0627\u0626\u0637 \u062c\u0648\u062c\u0644", null, new Runnable() { public void run() { go("https://maps.google.com"); } });
    addTile(sites, "\u062a\u0631\u062c\u0645\u0629 \u062c\u0648\u062c\u0644", null, new Runnable() { public void run() { go("https://translate.google.com"); } });
    page.addView(sites);

    // ===== \u0627\u0644\u0645\u0641\u0636\u0644\u0629 =====
    final JSONArray fv = favs();
    if (fv.length() > 0) {
      page.addView(sectionTitle("\u0627\u0644\u0645\u0641\u0636\u0644\u0629"));
      GridLayout fg = grid();
      // At most five favorites get tiles, followed by one tile that opens the full list.
      for (int i = 0; i < Math.min(fv.length(), 5); i++) {
        final JSONObject o = fv.optJSONObject(i);
        addTile(fg, o.optString("t"), null, new Runnable() {
          public void run() { go(o.optString("u")); }
        });
      }
      addTile(fg, "\u0643\u0644 \u0627\u0644\u0645\u0641\u0636\u0644\u0629", null, new Runnable() { public void run() { showFavs(); } });
      page.addView(fg);
    }

    // ===== \u0623\u062f\u0648\u0627\u062a \u0627\u0644\u0631\u0627\u0648\u062a\u0631 =====
    page.addView(sectionTitle("\u0623\u062f\u0648\u0627\u062a \u0627\u0644\u0641\u0646\u064a"));
    GridLayout tg = grid();
    addTile(tg, "\u0635\u0641\u062d\u0629 \u0627\u0644\u0631\u0627\u0648\u062a\u0631", null, new Runnable() { public void run() { openRouter(); } });
    addTile(tg, "\u0641\u062d\u0635 \u0627\u0644\u0633\u0631\u0639\u0629", null, new Runnable() { public void run() { speedTest(); } });
    addTile(tg, "\u0639\u0646\u0648\u0627\u0646 IP", null, new Runnable() { public void run() { showIp(); } });
    addTile(tg, "\u0642\u0627\u0631\u0626 QR", null, new Runnable() { public void run() { startQr(); } });
    addTile(tg, "\u0639\u0646\u0627\u0648\u064a\u0646 \u0627\u0644\u0631\u0627\u0648\u062a\u0631", null, new Runnable() { public void run() { techPanel(); } });
    addTile(tg, "\u0627\u0644\u062a\u062d\u0645\u064a\u0644\u0627\u062a", null, new Runnable() { public void run() { showDownloads(); } });
    page.addView(tg);

    TextView foot = tv("\u0643\u0644 \u062d\u0627\u062c\u0629 \u0641\u064a \u0645\u0643\u0627\u0646 \u0648\u0627\u062d\u062f \u00b7 \u0646\u0627\u0645\u0648\u0633", 11, DIM);
    foot.setGravity(Gravity.CENTER); foot.setPadding(0, dp(18), 0, 0);
    page.addView(foot);

    // Replaces whatever startView held with this page.
    startView.removeAllViews();
    startView.addView(page);
  }

  TextView sectionTitle(String t) {
    TextView sT = tv(t, 15, LIGHT);
    sT.setPadding(dp(4), dp(14), dp(4), dp(8)); return sT;
  }

  GridLayout grid() {
    // Three columns, laid out right to left.
    GridLayout g = new GridLayout(this); g.setColumnCount(3); g.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); return g;
  }

  void addTile(GridLayout g, String label, Drawable d, final Runnable r) {
    LinearLayout tile = vbox();
    tile.setGravity(Gravity.CENTER);
    tile.setPadding(dp(6), dp(14), dp(6), dp(14));
    tile.setBackground(round(CARD2, 16));
    if (d != null) {
      ImageView iv = new ImageView(this); iv.setImageDrawable(d);
      tile.addView(iv, new LinearLayout.LayoutParams(dp(40), dp(40)));
    } else {
      // Tiles without an icon show the label's first character on a colored circle.
      TextView ic = tv(label.substring(0, 1), 20, Color.WHITE);
      ic.setGravity(Gravity.CENTER); ic.setBackground(round(PURPLE, 20));
      tile.addView(ic, new LinearLayout.LayoutParams(dp(40), dp(40)));
    }
    TextView lb = tv(label, 12, LIGHT); lb.setGravity(Gravity.CENTER); lb.setMaxLines(2);
    lb.setPadding(0, dp(6), 0, 0); tile.addView(lb);
    tile.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { r.run(); } });
    // Undefined positions let the grid place tiles in order; weight 1 with width 0 splits each row
    // into three equal columns.
    GridLayout.LayoutParams p = new GridLayout.LayoutParams(
        GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
    p.width = 0; p.setMargins(dp(4), dp(4), dp(4), dp(4));
    g.addView(tile, p);
  }

  // ===== \u0627\u0644\u0642\u0627\u0626\u0645\u0629 =====

  String onoff(String key, boolean def) { return sp.getBoolean(key, def) ? "\u0634\u063a\u0627\u0644" : "\u0645\u0637\u0641\u064a"; }
  void toggle(String key, boolean def) {
    // Flips the preference, then pushes the new settings and third-party cookie rule to every open
    // tab; a page on screen is reloaded so the change takes effect.
    sp.edit().putBoolean(key, !sp.getBoolean(key, def)).apply();
    for (Tab x : tabs) { applySettings(x); CookieManager.getInstance().setAcceptThirdPartyCookies(x.wv, !sp.getBoolean("saver", false)); }
    if (cur != null && !cur.home) cur.wv.reload();
  }

  void showMenu() {
    // Builds the menu as grouped rows; each action row closes the dialog before running its
    // action.
    LinearLayout b = vbox(); b.setBackgroundColor(BAR); b.setPadding(dp(14), dp(4), dp(14), dp(12));

    b.addView(menuGroup("\u0627\u0644\u0635\u0641\u062d\u0629"));
    b.addView(menuAction(R.drawable.ic_plus, "\u062a\u0628\u0648\u064a\u0628 \u062c\u062f\u064a\u062f", null, new Runnable() { public void run() { newTab(false, null); } }));
    b.addView(menuAction(R.drawable.ic_mask, "\u062a\u0628\u0648\u064a\u0628 \u062e\u0641\u064a", null, new Runnable() { public void run() { newTab(true, null); } }));
    b.addView(menuAction(R.drawable.ic_star, "\u0623\u0636\u0641 \u0627\u0644\u0635\u0641\u062d\u0629 \u0644\u0644\u0645\u0641\u0636\u0644\u0629", null, new Runnable() { public void run() { addFav(); } }));
    b.addView(menuAction(R.drawable.ic_share, "\u0645\u0634\u0627\u0631\u0643\u0629 \u0627\u0644\u0635\u0641\u062d\u0629", null, new Runnable() { public void run() { share(); } }));

    b.addView(menuGroup("\u0639\u0646\u062f\u064a"));
    // The favorites row shows the current number of favorites as a badge.
    b.addView(menuAction(R.drawable.ic_star, "\u0627\u0644\u0645\u0641\u0636\u0644\u0629", String.valueOf(favs().length()), new Runnable() { public void run() { showFavs(); } }));
    b.addView(menuAction(R.drawable.ic_clock, "\u0627\u0644\u0633\u062c\u0644", null, new Runnable() { public void run() { showHistory(); } }));
    b.addView(menuAction(R.drawable.ic_download, "\u0627\u0644\u062a\u062d\u0645\u064a\u0644\u0627\u062a", null, new Runnable() { public void run() { showDownloads(); } }));

    b.addView(menuGroup("\u0623\u062f\u0648\u0627\u062a \u0627\u0644\u0641\u0646\u064a"));
    b.addView(menuAction(R.drawable.ic_build, "\u0623\u062f\u0648\u0627\u062a \u0627\u0644\u0631\u0627\u0648\u062a\u0631", null, new Runnable() { public void run() { techPanel(); } }));
    b.addView(menuAction(R.drawable.ic_qr, "\u0642\u0627\u0631\u0626 QR", null, new Runnable() { public void run() { startQr(); } }));

    b.addView(menuGroup("\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a"));
    b.addView(menuSwitch(R.drawable.ic_shield, "\u0645\u0627\u0646\u0639 \u0627\u0644\u0625\u0639\u0644\u0627\u0646\u0627\u062a", "adblock", true));
    b.addView(menuSwitch(R.drawable.ic_signal, "\u062a\u0648\u0641\u064a\u0631 \u0627\u0644\u0628\u0627\u0642\u0629", "saver", false));
    b.addView(menuSwitch(R.drawable.ic_moon, "\u0627\u0644\u0648\u0636\u0639 \u0627\u0644\u0644\u064a\u0644\u064a \u0644\u0644\u0635\u0641\u062d\u0627\u062a", "night", false));
    b.addView(menuSwitch(R.drawable.ic_monitor, "\u0646\u0633\u062e\u0629 \u0627\u0644\u0643\u0645\u0628\u064a\u0648\u062a\u0631", "desktop", false));
    b.addView(menuSwitch(R.drawable.ic_lock, "\u0642\u0641\u0644 \u0627\u0644\u0628\u0635\u0645\u0629", "lock", false));
    b.addView(menuAction(R.drawable.ic_info, "\u0639\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 / \u0627\u0644\u062a\u0641\u0639\u064a\u0644", null, new Runnable() { public void run() { about(); } }));

    // The blocked-request line appears only once something has been blocked in this session.
    if (blocked > 0) {
      TextView adInfo = tv("\u0645\u062d\u062c\u0648\u0628 \u0641\u064a \u0647\u0630\u0647 \u0627\u0644\u062c\u0644\u0633\u0629: " + blocked + " \u0625\u0639\u0644\u0627\u0646", 11, DIM);
      adInfo.setPadding(dp(4), dp(12), dp(4), 0);
      b.addView(adInfo);
    }
    TextView ph = tv("\u0627\u0644\u0645\u0632\u064a\u062f", 16, LIGHT);
    // The title is inserted at the top after the rows are built.
    ph.setPadding(dp(4), dp(8), dp(4), dp(2)); b.addView(ph, 0);
    menuDialog = panel(b); menuDialog.show();
  }

  /**
   * Clears menuDialog after dismissing it, so a second call does nothing.
   */
  void closeMenu() { if (menuDialog != null) { menuDialog.dismiss(); menuDialog = null; } }

  // \u0628\u0646\u0627\u0621 \u0639\u0646\u0627\u0635\u0631 \u0627\u0644\u0642\u0627\u0626\u0645\u0629
  TextView menuGroup(String t) { TextView v = tv(t, 11, DIM); v.setPadding(dp(4), dp(14), dp(4), dp(6)); return v; }

  /**
   * Shared row layout: tinted icon, weighted label, and an optional trailing view such as a count
   * badge or a switch pill.
   */
  LinearLayout menuRowBase(int ic, String label, View trailing) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setBackground(round(CARD, 12));
    row.setPadding(dp(10), dp(9), dp(10), dp(9));
    ImageView v = new ImageView(this); v.setImageResource(ic); v.setColorFilter(CYAN);
    row.addView(v, new LinearLayout.LayoutParams(dp(18), dp(18)));
    TextView lb = tv(label, 14, LIGHT); lb.setPadding(dp(10), 0, 0, 0);
    row.addView(lb, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    if (trailing != null) row.addView(trailing);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    p.bottomMargin = dp(6); row.setLayoutParams(p);
    return row;
  }

  LinearLayout menuAction(int ic, String label, String badge, final Runnable r) {
    TextView badgeV = badge == null ? null : tv(badge, 11, CYAN);
    LinearLayout row = menuRowBase(ic, label, badgeV);
    row.setOnClickListener(new View.OnClickListener() {
      // The menu is dismissed before the action runs, so any dialog the action opens is not
      // stacked over it.
      @Override public void onClick(View v) { closeMenu(); r.run(); }
    });
    return row;
  }

  LinearLayout menuSwitch(int ic, String label, final String key, final boolean def) {
    final TextView pill = tv("", 11, DIM);
    pill.setPadding(dp(10), dp(5), dp(10), dp(5));
    final LinearLayout row = menuRowBase(ic, label, pill);
    // Redraws the pill from the stored preference, so it mirrors sp after a toggle or a refused
    // lock change.
    final Runnable refresh = new Runnable() {
      public void run() {
        boolean on = sp.getBoolean(key, def);
        pill.setText(on ? "\u0634\u063a\u0627\u0644" : "\u0645\u0637\u0641\u064a");
        pill.setTextColor(on ? CYAN : DIM);
        pill.setBackground(round(on ? 0xFF16304F : CARD2, 12));
      }
    };
    refresh.run();
    row.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The lock switch goes through toggleLock, which can refuse; every other key flips through
        // toggle.
        if ("lock".equals(key)) toggleLock();
        else {
          toggle(key, def);
          if ("saver".equals(key)) Toast.makeText(MainActivity.this,
              sp.getBoolean("saver", false) ? "\u062a\u0648\u0641\u064a\u0631 \u0627\u0644\u0628\u0627\u0642\u0629 \u0634\u063a\u0627\u0644: \u0627\u0644\u0635\u0648\u0631 \u0645\u062a\u0648\u0642\u0641\u0629"
                  : "\u062a\u0648\u0641\u064a\u0631 \u0627\u0644\u0628\u0627\u0642\u0629 \u0645\u0637\u0641\u064a", Toast.LENGTH_SHORT).show();
        }
        refresh.run();
      }
    });
    return row;
  }

  void toggleLock() {
    KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    boolean secure = km != null && km.isDeviceSecure();
    // Turning the lock on needs a PIN, pattern or password on the device; turning it off is always
    // allowed.
    if (!sp.getBoolean("lock", false) && !secure) {
      Toast.makeText(this, "\u0641\u0639\u0651\u0644 \u0628\u0635\u0645\u0629 \u0623\u0648 \u0631\u0642\u0645 \u0633\u0631\u064a \u0644\u0644\u062a\u0644\u064a\u0641\u0648\u0646 \u0627\u0644\u0623\u0648\u0644 \u0645\u0646 \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0623\u0645\u0627\u0646", Toast.LENGTH_LONG).show();
      return;
    }
    sp.edit().putBoolean("lock", !sp.getBoolean("lock", false)).apply();
    Toast.makeText(this, sp.getBoolean("lock", false)
        ? "\u0627\u0644\u0642\u0641\u0644 \u0634\u063a\u0627\u0644: \u0647\u064a\u0637\u0644\u0628 \u0628\u0635\u0645\u062a\u0643 \u0639\u0646\u062f \u0627\u0644\u0641\u062a\u062d"
        : "\u0627\u0644\u0642\u0641\u0644 \u0645\u0637\u0641\u064a", Toast.LENGTH_SHORT).show();
  }

  void share() {
    // Nothing is shared from the start page or when the tab has no URL.
    if (cur == null || cur.home || cur.url.length() == 0) return;
    Intent s = new Intent(Intent.ACTION_SEND); s.setType("text/plain");
    s.putExtra(Intent.EXTRA_TEXT, cur.url);
    startActivity(Intent.createChooser(s, "\u0645\u0634\u0627\u0631\u0643\u0629 \u0627\u0644\u0635\u0641\u062d\u0629"));
  }

  void about() {
    String e = Lic.check(deviceCode, sp.getString("code", ""));
    // Shows the activation end date when a valid code is stored, otherwise the trial days left:
    // whole remaining days plus one, never below 0. Example: 2.5 days after first run leaves 4.5
    // days, truncated to 4, plus 1 gives 5.
    String life = e != null && Lic.notExpired(e)
        ? "\u0645\u0641\u0639\u0651\u0644 \u062d\u062a\u0649 " + e.substring(0, 4) + "/" + e.substring(4, 6) + "/" + e.substring(6)
        : "\u062a\u062c\u0631\u0628\u0629 \u0645\u062c\u0627\u0646\u064a\u0629: \u0628\u0627\u0642\u064a " + Math.max(0, (7L * 24 * 3600 * 1000 - (System.currentTimeMillis() - sp.getLong("first", 0))) / (24L * 3600 * 1000) + 1) + " \u064a\u0648\u0645";
    new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle("\u0645\u062a\u0635\u0641\u062d \u0627\u0644\u0646\u0627\u0645\u0648\u0633\u0629 " + VER)
        .setMessage("\u0643\u0648\u062f \u0627\u0644\u062c\u0647\u0627\u0632: " + deviceCode + "\n" + life
            + "\n\n\u0645\u062a\u0635\u0641\u062d \u0646\u0627\u0645\u0648\u0633 \u0628\u0625\u0645\u0643\u0627\u0646\u064a\u0627\u062a \u0627\u0644\u0641\u0646\u064a.")
        .setPositiveButton("\u062a\u0641\u0639\u064a\u0644 \u0628\u0643\u0648\u062f", new DialogInterface.OnClickListener() {
          // Opens the activation dialog even during the trial so a code can be entered early.
          @Override public void onClick(DialogInterface d, int w) { showActivation(false); } })
        .setNegativeButton("\u0646\u0633\u062e \u0643\u0648\u062f \u0627\u0644\u062c\u0647\u0627\u0632", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) { copy(deviceCode); } })
        .show();
  }

  /**
   * Places the text on the system clipboard as plain text.
   */
  void copy(String s) { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("alvazo", s)); }

  // ===== \u0627\u0644\u0645\u0641\u0636\u0644\u0629 \u0648\u0627\u0644\u0633\u062c\u0644 =====

  JSONArray favs() {
    // Both lists are JSON arrays of objects with t and u keys stored as strings; unparsable data
    // reads as an empty list.
    try { return new JSONArray(sp.getString("favs", "[]")); } catch (Exception e) { return new JSONArray(); }
  }
  JSONArray hist() {
    try { return new JSONArray(sp.getString("hist", "[]")); } catch (Exception e) { return new JSONArray(); }
  }

  void addFav() {
    // Requires a page; a URL already in the list is reported and not added again.
    if (cur == null || cur.home) { Toast.makeText(this, "\u0627\u0641\u062a\u062d \u0635\u0641\u062d\u0629 \u0627\u0644\u0623\u0648\u0644", Toast.LENGTH_SHORT).show(); return; }
    try {
      JSONArray a = favs();
      for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("u").equals(cur.url)) {
        Toast.makeText(this, "\u0645\u0648\u062c\u0648\u062f\u0629 \u0641\u064a \u0627\u0644\u0645\u0641\u0636\u0644\u0629", Toast.LENGTH_SHORT).show(); return;
      }
      // The new favorite is put first and the old ones copied after it, keeping newest-first
      // order.
      JSONArray n = new JSONArray();
      n.put(new JSONObject().put("t", cur.title).put("u", cur.url));
      for (int i = 0; i < a.length(); i++) n.put(a.get(i));
      sp.edit().putString("favs", n.toString()).apply();
      Toast.makeText(this, "\u0627\u062a\u0636\u0627\u0641\u062a \u0644\u0644\u0645\u0641\u0636\u0644\u0629", Toast.LENGTH_SHORT).show();
    } catch (Exception e) {}
  }

  void addHistory(String title, String url) {
    try {
      // Builds a new list with this visit first, drops earlier entries with the same URL and stops
      // at 200 entries. Example: with 200 stored, the new entry plus the 199 newest others are
      // kept.
      JSONArray a = hist(); JSONArray n = new JSONArray();
      n.put(new JSONObject().put("t", title).put("u", url));
      for (int i = 0; i < a.length() && n.length() < 200; i++)
        if (!a.getJSONObject(i).getString("u").equals(url)) n.put(a.get(i));
      sp.edit().putString("hist", n.toString()).apply();
    } catch (Exception e) {}
  }

  /**
   * Shows entries as title over URL; a tap opens the URL, and when clearable a long-press deletes
   * that index and reopens the list from freshly read preferences.
   */
  void showUrlList(final String title, final String key, final JSONArray a, boolean clearable) {
    ArrayList<String> items = new ArrayList<>();
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      items.add(o.optString("t") + "\n" + o.optString("u"));
    }
    // An empty list shows a toast instead of a dialog.
    if (items.isEmpty()) { Toast.makeText(this, "\u0641\u0627\u0636\u064a", Toast.LENGTH_SHORT).show(); return; }
    final AlertDialog[] dd = new AlertDialog[1];
    ListView lv = new ListView(this);
    lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items) {
      @Override public View getView(int i, View c, ViewGroup p) {
        TextView tx = (TextView) super.getView(i, c, p); tx.setTextSize(13);
        tx.setTextDirection(View.TEXT_DIRECTION_LTR); return tx;
      }
    });
    AlertDialog.Builder db = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle(title + (clearable ? " (\u0645\u0637\u0648\u0651\u0644\u0627\u064b \u0644\u0644\u062d\u0630\u0641)" : "")).setView(lv)
        .setNegativeButton("\u0645\u0633\u062d \u0627\u0644\u0643\u0644", new DialogInterface.OnClickListener() {
          // Clear all writes an empty array under the given key, then calls buildStart when the
          // current tab is on the start page.
          @Override public void onClick(DialogInterface d, int w) { sp.edit().putString(key, "[]").apply(); if (cur.home) buildStart(); }
        })
        .setPositiveButton("\u0625\u063a\u0644\u0627\u0642", null);
    // dd[0] is set by show, and the item listeners that use it are attached only afterwards.
    dd[0] = db.show();
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> p, View v, int i, long id) { dd[0].dismiss(); go(a.optJSONObject(i).optString("u")); }
    });
    if (clearable) lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override public boolean onItemLongClick(AdapterView<?> p, View v, int i, long id) {
        // Copies every entry except index i and saves the result; a is the snapshot the dialog was
        // built from.
        try { JSONArray n = new JSONArray(); for (int j = 0; j < a.length(); j++) if (j != i) n.put(a.get(j));
          sp.edit().putString(key, n.toString()).apply(); } catch (Exception e) {}
        dd[0].dismiss(); showUrlList(listTitle(key), key, key.equals("favs") ? favs() : hist(), true); return true;
      }
    });
  }

  String listTitle(String key) { return key.equals("favs") ? "\u0627\u0644\u0645\u0641\u0636\u0644\u0629" : "\u0627\u0644\u0633\u062c\u0644"; }
  void showFavs() { showUrlList("\u0627\u0644\u0645\u0641\u0636\u0644\u0629", "favs", favs(), true); }
  void showHistory() { showUrlList("\u0627\u0644\u0633\u062c\u0644", "hist", hist(), true); }

  // ===== \u0627\u0644\u062a\u062d\u0645\u064a\u0644\u0627\u062a =====

  void showDownloads() {
    // Rows read Dl.list by position; a tap acts by state and a long-press removes the item.
    if (Dl.list.isEmpty()) { Toast.makeText(this, "\u0645\u0641\u064a\u0634 \u062a\u062d\u0645\u064a\u0644\u0627\u062a", Toast.LENGTH_SHORT).show(); return; }
    ListView lv = new ListView(this);
    // The adapter is backed by Dl.list itself, so notifyDataSetChanged picks up changes to that
    // list.
    final ArrayAdapter<Dl> ad = new ArrayAdapter<Dl>(this, android.R.layout.simple_list_item_2, android.R.id.text1, Dl.list) {
      @Override public View getView(int i, View c, ViewGroup p) {
        View row = super.getView(i, c, p);
        Dl d = Dl.list.get(i);
        ((TextView) row.findViewById(android.R.id.text1)).setText(d.name);
        String st = d.state == Dl.RUN ? "\u062c\u0627\u0631\u064a \u0627\u0644\u062a\u062d\u0645\u064a\u0644" : d.state == Dl.PAUSE ? "\u0645\u062a\u0648\u0642\u0641 (\u0627\u0636\u063a\u0637 \u0644\u0644\u0627\u0633\u062a\u0643\u0645\u0627\u0644)"
            : d.state == Dl.DONE ? "\u062a\u0645 (\u0627\u0636\u063a\u0637 \u0644\u0644\u0641\u062a\u062d)" : "\u0641\u0634\u0644 (\u0627\u0636\u063a\u0637 \u0644\u0644\u0645\u062d\u0627\u0648\u0644\u0629 \u062a\u0627\u0646\u064a)";
        // A percentage appears only when total is known; for example 512 done of 2048 gives 25%.
        String pct = d.total > 0 ? d.done * 100 / d.total + "%  " : "";
        ((TextView) row.findViewById(android.R.id.text2)).setText(pct + fmt(d.done) + (d.total > 0 ? " / " + fmt(d.total) : "") + "  -  " + st);
        ((TextView) row.findViewById(android.R.id.text2)).setTextColor(DIM);
        return row;
      }
    };
    lv.setAdapter(ad);
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> p, View v, int i, long id) {
        Dl d = Dl.list.get(i);
        // A tap pauses a running item, opens a finished one, and starts any other, which covers
        // retry after failure.
        if (d.state == Dl.RUN) d.pause(); else if (d.state == Dl.DONE) openFile(d); else d.start();
        ad.notifyDataSetChanged();
      }
    });
    lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override public boolean onItemLongClick(AdapterView<?> p, View v, int i, long id) {
        // Long-press removes the item through Dl.remove and refreshes the rows.
        Dl.remove(Dl.list.get(i)); ad.notifyDataSetChanged(); return true;
      }
    });
    final AlertDialog dd = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle("\u0627\u0644\u062a\u062d\u0645\u064a\u0644\u0627\u062a (\u0645\u0637\u0648\u0651\u0644\u0627\u064b \u0644\u0644\u062d\u0630\u0641)").setView(lv)
        .setPositiveButton("\u0625\u063a\u0644\u0627\u0642", null).show();
    // Refreshes the rows every 700 ms while the dialog is showing; the loop ends by not reposting
    // once it is closed.
    h.postDelayed(new Runnable() { public void run() { if (dd.isShowing()) { ad.notifyDataSetChanged(); h.postDelayed(this, 700); } } }, 700);
  }

  static String fmt(long b) {
    // Binary units: 1536 gives 1.5 KB, 1048576 gives 1.0 MB, and values from 1073741824 up are
    // shown in GB with two decimals.
    if (b < 1024) return b + " B";
    if (b < 1048576) return String.format(Locale.US, "%.1f KB", b / 1024.0);
    if (b < 1073741824) return String.format(Locale.US, "%.1f MB", b / 1048576.0);
    return String.format(Locale.US, "%.2f GB", b / 1073741824.0);
  }

  void openFile(Dl d) {
    try {
      Intent it = new Intent(Intent.ACTION_VIEW);
      Uri u = Uri.parse(d.uri);
      if (d.mime == null || d.mime.length() == 0) {
        it.setDataAndType(u, "*/*");
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(it);
      } else {
        it.setDataAndType(u, d.mime);
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(it);
      }
    } catch (Exception e) {
      Toast.makeText(this, "\u0627\u0644\u0645\u0644\u0641 \u0641\u064a \u0645\u062c\u0644\u062f \u0627\u0644\u062a\u0646\u0632\u064a\u0644\u0627\u062a/ALVAZO", Toast.LENGTH_LONG).show();
    }
  }

  // ===== \u0627\u0644\u0631\u0627\u0648\u062a\u0631 =====

  String gateway() {
    try {
      WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
      // DHCP gives the gateway as an int with the first octet in the lowest byte, and 0 means
      // none. Example: 0x0101A8C0 gives 192.168.1.1.
      int g = wm.getDhcpInfo().gateway;
      if (g == 0) return null;
      return (g & 0xff) + "." + ((g >> 8) & 0xff) + "." + ((g >> 16) & 0xff) + "." + ((g >> 24) & 0xff);
    } catch (Throwable e) { return null; }
  }

  String myIp() {
    try {
      WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
      // Same byte order as gateway; 0 means no Wi-Fi address, and any failure returns null.
      int ip = wm.getConnectionInfo().getIpAddress();
      if (ip == 0) return null;
      return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    } catch (Throwable e) { return null; }
  }

  void openRouter() {
    String gw = gateway();
    // Without a gateway, a toast is shown and the list of common router addresses in techPanel
    // opens instead.
    if (gw == null) { Toast.makeText(this, "\u0627\u062a\u0635\u0644 \u0628\u0648\u0627\u064a \u0641\u0627\u064a \u0627\u0644\u0631\u0627\u0648\u062a\u0631 \u0627\u0644\u0623\u0648\u0644. \u0647\u062c\u0631\u0628 \u0627\u0644\u0639\u0646\u0627\u0648\u064a\u0646 \u0627\u0644\u0634\u0627\u0626\u0639\u0629.", Toast.LENGTH_LONG).show(); techPanel(); return; }
    go("http://" + gw);
  }

  void showIp() {
    String gw = gateway(), me = myIp();
    new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle("\u0639\u0646\u0648\u0627\u0646 IP")
        .setMessage("\u0639\u0646\u0648\u0627\u0646 \u062c\u0647\u0627\u0632\u0643: " + (me == null ? "\u063a\u064a\u0631 \u0645\u062a\u0635\u0644 \u0628\u0648\u0627\u064a \u0641\u0627\u064a" : me)
            + "\n\u0639\u0646\u0648\u0627\u0646 \u0627\u0644\u0631\u0627\u0648\u062a\u0631: " + (gw == null ? "-" : gw))
        .setPositiveButton("\u0641\u062a\u062d \u0627\u0644\u0631\u0627\u0648\u062a\u0631", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) { openRouter(); } })
        .setNegativeButton("\u0625\u063a\u0644\u0627\u0642", null).show();
  }

  void techPanel() {
    final String gw = gateway();
    final ArrayList<String> addrs = new ArrayList<>();
    // The detected gateway comes first, then common addresses not already present, so list
    // positions map directly to addrs indices.
    if (gw != null) addrs.add(gw);
    String[] common = {"192.168.1.1", "192.168.0.1", "192.168.100.1", "192.168.1.254", "10.0.0.1", "192.168.10.1"};
    for (String c : common) if (!addrs.contains(c)) addrs.add(c);
    // addrs[0] \u0647\u0648 \u0627\u0644\u0631\u0627\u0648\u062a\u0631 \u0627\u0644\u0645\u062a\u0635\u0644 \u0644\u0648 \u0639\u0631\u0641\u0646\u0627\u0647
    ArrayList<String> its = new ArrayList<>();
    // Only the first entry is marked as the connected router, and only when a gateway was found.
    for (int i = 0; i < addrs.size(); i++) its.add("\u0641\u062a\u062d " + addrs.get(i) + (i == 0 && gw != null ? "  (\u0627\u0644\u0631\u0627\u0648\u062a\u0631 \u0627\u0644\u0645\u062a\u0635\u0644)" : ""));
    its.add("\u0641\u062d\u0635 \u0633\u0631\u0639\u0629 \u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a");
    its.add("\u0639\u0646\u0648\u0627\u0646 IP \u0627\u0644\u062e\u0627\u0635 \u0628\u064a");
    its.add("\u0627\u062e\u062a\u0628\u0627\u0631 \u0648\u0635\u0648\u0644 \u0644\u0644\u0631\u0627\u0648\u062a\u0631 (ping)");
    new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle("\u0648\u0636\u0639 \u0627\u0644\u0641\u0646\u064a").setItems(its.toArray(new String[0]), new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) {
            if (w < addrs.size()) go("http://" + addrs.get(w));
            else if (w == addrs.size()) speedTest();
            else if (w == addrs.size() + 1) showIp();
            else pingGateway(gw);
          } }).show();
  }

  void pingGateway(String gw) {
    // Falls back to a default address when no gateway is known; the check runs on a worker thread
    // and posts its result dialog through h.
    final String target = gw == null ? "192.168.1.1" : gw;
    Toast.makeText(this, "\u062c\u0627\u0631\u064a \u0627\u0644\u0641\u062d\u0635...", Toast.LENGTH_SHORT).show();
    new Thread(new Runnable() { public void run() {
      boolean ok = false; long t0 = System.currentTimeMillis();
      // isReachable waits up to 2500 ms, and the reported time covers both getByName and the
      // reachability check.
      try { ok = InetAddress.getByName(target).isReachable(2500); } catch (Exception e) {}
      final String msg = ok ? target + " \u0634\u063a\u0627\u0644 (" + (System.currentTimeMillis() - t0) + " ms)" : target + " \u0645\u0634 \u0628\u064a\u0631\u062f";
      h.post(new Runnable() { public void run() {
        new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert).setMessage(msg)
            .setPositiveButton("\u062a\u0645\u0627\u0645", null).show(); } });
    } }).start();
  }

  void speedTest() {
    final AlertDialog dd = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle("\u0641\u062d\u0635 \u0627\u0644\u0633\u0631\u0639\u0629").setMessage("\u062c\u0627\u0631\u064a \u0627\u0644\u0641\u062d\u0635 (\u062d\u0648\u0627\u0644\u064a 10 \u062b\u0648\u0627\u0646\u064a\u060c \u0628\u064a\u0633\u062a\u0647\u0644\u0643 \u062d\u062a\u0649 30 \u0645\u064a\u062c\u0627)...")
        .setCancelable(true).show();
    new Thread(new Runnable() { public void run() {
      double mbps = 0; long ping = 0; long total = 0; HttpURLConnection c = null;
      try {
        long t0 = System.currentTimeMillis();
        // The download URL can be replaced through the speed_url preference.
        URL url = new URL(sp.getString("speed_url", "https://speed.cloudflare.com/__down?bytes=30000000"));
        c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        java.io.InputStream in = c.getInputStream();
        // The reported latency is the time until the response stream is available, which includes
        // connecting and receiving headers.
        ping = System.currentTimeMillis() - t0;
        byte[] buf = new byte[65536];
        long start = System.currentTimeMillis(); int n;
        // Reads until end of stream or 10 seconds, whichever comes first.
        while ((n = in.read(buf)) > 0) { total += n; if (System.currentTimeMillis() - start > 10000) break; }
        // Duration is at least 1 ms so the rate never divides by zero; for example 25,000,000
        // bytes in 10000 ms is 200 Mbit over 10 s, giving 20.0 Mbps.
        long dur = Math.max(1, System.currentTimeMillis() - start);
        c.disconnect();
        mbps = (total * 8.0 / 1000000.0) / (dur / 1000.0);
        final String msg = String.format(Locale.US,
            "\u0633\u0631\u0639\u0629 \u0627\u0644\u062a\u062d\u0645\u064a\u0644: %.1f \u0645\u064a\u062c\u0627\u0628\u062a/\u062b\n\u0632\u0645\u0646 \u0627\u0644\u0627\u0633\u062a\u062c\u0627\u0628\u0629: %d ms\n\u062a\u0645 \u062a\u062d\u0645\u064a\u0644 %s \u0641\u064a %.1f \u062b\u0627\u0646\u064a\u0629",
            mbps, ping, fmt(total), dur / 1000.0);
        // The result is posted to the main thread and dropped if the user has closed the dialog.
        h.post(new Runnable() { public void run() { if (dd.isShowing()) dd.setMessage(msg); } });
        return;
      } catch (Exception e) {
        h.post(new Runnable() { public void run() { if (dd.isShowing()) dd.setMessage("\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u0641\u062d\u0635. \u062a\u0623\u0643\u062f \u0645\u0646 \u0648\u062c\u0648\u062f \u0625\u0646\u062a\u0631\u0646\u062a."); } });
      } finally { if (c != null) c.disconnect(); }
    } }).start();
  }

  // ===== QR =====

  void startQr() { startActivityForResult(new Intent(this, QrActivity.class), 77); }

  void handleQr(final String txt) {
    if (txt == null) return;
    // The case-insensitive http or https check only picks the button label; both buttons call go,
    // where normalize turns plain text into a search.
    boolean isUrl = txt.matches("^(?i)https?://.*");
    AlertDialog.Builder b = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle("\u0646\u062a\u064a\u062c\u0629 QR").setMessage(txt);
    if (isUrl) b.setPositiveButton("\u0641\u062a\u062d", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface d, int w) { go(txt); } });
    else b.setPositiveButton("\u0628\u062d\u062b", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface d, int w) { go(txt); } });
    b.setNeutralButton("\u0646\u0633\u062e", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) { copy(txt); } });
    b.setNegativeButton("\u0625\u063a\u0644\u0627\u0642", null).show();
  }
}
