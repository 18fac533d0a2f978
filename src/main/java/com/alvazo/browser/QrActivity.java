/*
 * Full-screen camera scanner that returns the text of the first barcode ZXing decodes. onCreate
 * builds the overlay, requests the camera permission if needed and registers for surface events.
 * open() runs from surfaceCreated or from a granted permission, and starts preview only once both
 * exist. Preview frames are decoded at most every 150 ms, and a success returns the text in the
 * "text" extra with RESULT_OK. The camera is released on pause or when the surface is destroyed.
 */
package com.alvazo.browser;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class QrActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    Camera cam;
    SurfaceView sv;
    /**
     * Reused across frames and reset after each failed decode.
     */
    MultiFormatReader reader = new MultiFormatReader();
    long last;
    /**
     * Ignores frames that still arrive after a successful decode, before finish() takes effect.
     */
    boolean done;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // TRY_HARDER trades speed for accuracy, which the 150 ms throttle offsets.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
        FrameLayout fr = new FrameLayout(this);
        fr.setBackgroundColor(Color.BLACK);
        sv = new SurfaceView(this);
        fr.addView(sv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        TextView tip = new TextView(this);
        tip.setText("وجّه الكاميرا على كود QR");
        tip.setTextColor(Color.WHITE);
        tip.setTextSize(18f);
        tip.setGravity(Gravity.CENTER);
        tip.setBackgroundColor(0xAA6C2BD9);
        tip.setPadding(20, 30, 20, 30);
        fr.addView(tip, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
        TextView cancel = new TextView(this);
        cancel.setText("إلغاء");
        cancel.setTextColor(Color.WHITE);
        cancel.setTextSize(18f);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackgroundColor(0xCC14101F);
        cancel.setPadding(20, 36, 20, 36);
        cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        fr.addView(cancel, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(fr);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 7);
        sv.getHolder().addCallback(this);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // A denial, or an empty result from a dismissed dialog, closes with RESULT_CANCELED.
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) open(sv.getHolder());
        else { setResult(RESULT_CANCELED); finish(); }
    }

    void open(SurfaceHolder h) {
        // Both callers may fire, so this guard avoids opening twice and waits until the permission
        // is granted.
        if (cam != null || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            cam = Camera.open();
            // Rotates only the on-screen preview for portrait; the frame bytes passed to
            // onPreviewFrame stay in sensor orientation.
            cam.setDisplayOrientation(90);
            Camera.Parameters p = cam.getParameters();
            if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            Camera.Size best = null;
            for (Camera.Size s : p.getSupportedPreviewSizes()) {
                // Chooses the widest preview no wider than 1280 to bound decode cost: among 1920,
                // 1280 and 640 it picks 1280.
                if (s.width <= 1280 && (best == null || s.width > best.width)) best = s;
            }
            if (best != null) p.setPreviewSize(best.width, best.height);
            cam.setParameters(p);
            cam.setPreviewDisplay(h);
            cam.setPreviewCallback(this);
            cam.startPreview();
        } catch (Throwable t) { finish(); }
    }

    public void surfaceCreated(SurfaceHolder h) { open(h); }
    public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) { }
    public void surfaceDestroyed(SurfaceHolder h) { release(); }

    void release() {
        if (cam != null) {
            // The callback is cleared before stopping so no frame reaches a released camera; the
            // camera is freed so other apps can use it.
            try { cam.setPreviewCallback(null); cam.stopPreview(); cam.release(); } catch (Throwable t) { }
            cam = null;
        }
    }

    @Override
    protected void onPause() { super.onPause(); release(); }

    public void onPreviewFrame(byte[] data, Camera camera) {
        if (done) return;
        long now = System.currentTimeMillis();
        if (now - last < 150) return;
        last = now;
        try {
            Camera.Size s = camera.getParameters().getPreviewSize();
            // Uses the leading luminance plane of the preview buffer over the full frame, without
            // cropping or rotation.
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(data, s.width, s.height, 0, 0, s.width, s.height, false);
            // Throws when no code is found, which the catch turns into a retry on a later frame.
            Result r = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(src)));
            done = true;
            Intent out = new Intent(); out.putExtra("text", r.getText());
            setResult(RESULT_OK, out); finish();
        } catch (Throwable t) {
            reader.reset();
        }
    }
}
