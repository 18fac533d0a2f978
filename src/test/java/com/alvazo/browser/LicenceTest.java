/*
 * Covers trial and licence handling: the About dialog during the trial, and actDialog, shown after
 * the trial has ended. It also covers the static Lic helpers for device codes, key checks, expiry
 * dates, DER encoding and base64url decoding. Trial age is set by writing the "first" preference
 * and relaunching.
 */
package com.alvazo.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;

public class LicenceTest extends Base {

  /**
   * Text of the primary clip; throws if the clipboard holds nothing.
   */
  String clipboard() {
    return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
  }

  /**
   * A fresh install shows no activation dialog. The surrounding spaces in " 7 " keep the check
   * from matching a 7 inside the hex device code.
   */
  @Test public void trialShowsDaysLeftAndCopiesTheCode() {
    assertNull(a.actDialog);
    menu(ABOUT);
    assertTrue(message().contains(a.deviceCode));
    assertTrue(message().contains(" 7 "));
    press(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(a.deviceCode, clipboard());
  }

  @Test public void endedTrialRefusesAWrongKey() {
    // First use eight days in the past ends the trial, so the relaunch shows actDialog.
    sp.edit().putLong("first", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).apply();
    MainActivity m = start(null);
    assertTrue(m.actDialog.isShowing());
    LinearLayout box = (LinearLayout) shadowOf(m.actDialog).getView();
    ((EditText) box.getChildAt(2)).setText("NB1-20991231-" + "A".repeat(86));
    // A well-formed key of A characters is refused: the dialog stays open and no "code" is stored.
    // The other buttons copy the device code or share it, and onStart shows the dialog again.
    m.actDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(m.actDialog.isShowing());
    assertEquals("", sp.getString("code", ""));
    m.actDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    assertEquals(m.deviceCode, clipboard());
    m.actDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    Intent send = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(m.deviceCode));
    m.onStart();
    assertTrue(m.actDialog.isShowing());
  }

  /**
   * deviceCode gives three groups of four upper-case hex digits, the same for the same input and
   * different for other input. check returns null for an empty key, another prefix, a missing
   * third part, a bad signature and non-base64 characters. notExpired accepts today's yyyyMMdd
   * date and rejects a past one.
   */
  @Test public void keyRules() {
    String dev = Lic.deviceCode("abc");
    assertTrue(dev.matches("[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}"));
    assertEquals(dev, Lic.deviceCode("abc"));
    assertNotEquals(dev, Lic.deviceCode("abd"));
    assertNull(Lic.check(dev, ""));
    assertNull(Lic.check(dev, "NB2-20991231-" + "A".repeat(86)));
    assertNull(Lic.check(dev, "NB1-20991231"));
    assertNull(Lic.check(dev, "NB1-20991231-" + "A".repeat(86)));
    assertNull(Lic.check(dev, "NB1-20991231-!!"));
    assertFalse(Lic.notExpired("20000101"));
    assertTrue(Lic.notExpired(new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date())));
  }

  /**
   * The first half has two leading zero bytes and 0x8F at index 2, leaving 30 significant bytes.
   * Its top bit is set, so a 0x00 is prepended and the INTEGER length is 31. The second half
   * starts 0x11, keeps all 32 bytes, and its length byte sits at 4+31+1. For b64u, '-'=62, '_'=63
   * and '8'=60 give the bits 111110 111111 111100, that is 0xFB 0xFF.
   */
  @Test public void derEncodingKeepsIntegersPositive() {
    byte[] sig = new byte[64];
    sig[2] = (byte) 0x8F; sig[31] = 1;
    sig[32] = 0x11; sig[63] = 2;
    byte[] der = Lic.toDer(sig);
    assertEquals(0x30, der[0]);
    assertEquals(der.length - 2, der[1]);
    assertEquals(31, der[3]);
    assertEquals(0, der[4]);
    assertEquals((byte) 0x8F, der[5]);
    assertEquals(32, der[4 + 31 + 1]);
    assertArrayEquals(new byte[] {(byte) 0xFB, (byte) 0xFF}, Lic.b64u("-_8"));
  }
}
