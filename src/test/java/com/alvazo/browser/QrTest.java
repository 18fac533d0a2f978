package com.alvazo.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;

public class QrTest extends Base {

  /**
   * Starts the scanner through the link and returns a RESULT_OK intent with the "text" extra to
   * MainActivity.
   */
  void scanned(String text) {
    click("alvazo://qr");
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("text", text));
  }

  /**
   * A URL, even with an upper-case scheme, is shown in the dialog and loaded unchanged by the
   * positive button. Plain text is copied by the neutral button or searched by the positive one.
   */
  @Test public void scannedUrlOpensAndTextSearches() {
    scanned("HTTPS://example.com/qr");
    assertEquals("HTTPS://example.com/qr", message());
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals("HTTPS://example.com/qr", loaded());
    scanned("hello qr");
    press(AlertDialog.BUTTON_NEUTRAL);
    ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("hello qr", cm.getPrimaryClip().getItemAt(0).getText().toString());
    scanned("hello qr");
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals("https://www.google.com/search?q=hello+qr", loaded());
  }

  @Test public void cameraFrameWithACodeIsDecoded() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    QrActivity q = Robolectric.buildActivity(QrActivity.class).setup().get();
    BitMatrix m = new QRCodeWriter().encode("https://example.com/from-camera", BarcodeFormat.QR_CODE, 240, 240);
    // A 240x240 4:2:0 frame has 57600 luma bytes followed by 28800 chroma bytes, 86400 in all.
    // Only the luma plane is filled, with 0 for dark modules and 255 for light ones.
    byte[] frame = new byte[240 * 240 * 3 / 2];
    for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) frame[y * 240 + x] = (byte) (m.get(x, y) ? 0 : 255);
    Camera cam = Camera.open();
    Camera.Parameters p = cam.getParameters();
    p.setPreviewSize(240, 240);
    cam.setParameters(p);
    // An all-zero frame of the same size decodes nothing, so the activity keeps running.
    q.onPreviewFrame(new byte[frame.length], cam);
    assertFalse(q.isFinishing());
    q.last = 0;
    q.onPreviewFrame(frame, cam);
    assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());
    assertEquals("https://example.com/from-camera", shadowOf(q).getResultIntent().getStringExtra("text"));
    assertTrue(q.isFinishing());
  }

  /**
   * Setup asks for CAMERA with request code 7, and a denied answer finishes with RESULT_CANCELED.
   */
  @Test public void deniedCameraCancels() {
    QrActivity q = Robolectric.buildActivity(QrActivity.class).setup().get();
    assertEquals(7, shadowOf(q).getLastRequestedPermission().requestCode);
    q.onRequestPermissionsResult(7, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(Activity.RESULT_CANCELED, shadowOf(q).getResultCode());
    assertTrue(q.isFinishing());
  }
}
