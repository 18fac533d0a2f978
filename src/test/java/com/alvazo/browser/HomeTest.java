package com.alvazo.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class HomeTest extends Base {

  WebViewClient home() { return shadowOf(a.homeWv).getWebViewClient(); }

  /**
   * Body the home client returns for url; a null response makes this throw.
   */
  byte[] served(String url) throws Exception {
    WebResourceResponse r = home().shouldInterceptRequest(a.homeWv, req(url));
    return r.getData().readAllBytes();
  }

  @Test public void homePageIsServedFromAssets() throws Exception {
    assertEquals("https://alvazo.home/", shadowOf(a.homeWv).getLastLoadedUrl());
    String html = new String(served("https://alvazo.home/"), "UTF-8");
    assertTrue(html.contains("function alvazoVoice(q)") && html.contains("alvazo://go?u="));
    byte[] png = served("https://alvazo.home/icon-512.png");
    // Bytes 1 to 3 of every PNG file are the ASCII letters PNG, so this proves real image data
    // came back.
    assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
    assertEquals(0, served("https://alvazo.home/missing.js").length);
    assertNull(home().shouldInterceptRequest(a.homeWv, req("https://example.com/")));
  }

  @Test public void homeLinksReachHandleUrl() {
    assertFalse(home().shouldOverrideUrlLoading(a.homeWv, req("https://alvazo.home/")));
    assertTrue(home().shouldOverrideUrlLoading(a.homeWv, req("alvazo://go?u=kittens")));
    assertEquals("https://www.google.com/search?q=kittens", loaded());
    assertTrue(home().shouldOverrideUrlLoading(a.homeWv, req("alvazo://go")));
    home().shouldOverrideUrlLoading(a.homeWv, req("alvazo://ip"));
    assertTrue(message().contains("127.0.0.1"));
    home().shouldOverrideUrlLoading(a.homeWv, req("https://example.org/x"));
    assertEquals("https://example.org/x", loaded());
    assertFalse(a.cur.home);
  }

  @Test public void bridgeStartsVoiceAndQr() {
    MainActivity.HomeBridge bridge = (MainActivity.HomeBridge) shadowOf(a.homeWv).getJavascriptInterface("Alvazo");
    bridge.voice();
    IntentForResult voice = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
    assertEquals(88, voice.requestCode);
    bridge.qr();
    IntentForResult qr = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(QrActivity.class.getName(), qr.intent.getComponent().getClassName());
    assertEquals(77, qr.requestCode);
  }

  /**
   * Only the first of the two results is used. Its quotes are backslash-escaped so that it stays a
   * single string argument to alvazoVoice, and idle lets any posted work run before the check.
   */
  @Test public void voiceResultSearchesOnHomePage() {
    a.startVoice();
    Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("cats \"x\"", "bats")));
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, result);
    idle();
    assertEquals("alvazoVoice(\"cats \\\"x\\\"\")", shadowOf(a.homeWv).getLastEvaluatedJavascript());
  }
}
