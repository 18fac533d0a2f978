/*
 * Launches MainActivity under Robolectric through the app's launch intent and prints what its
 * first screen holds: toolbar labels, URL bar, tab count, home page, activation dialog state,
 * drawables and network addresses. localWifi runs first so the shadowed Wi-Fi values are in place
 * before the activity starts.
 */
package com.alvazo.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** Starts the app under Robolectric, as the launcher would, and prints its first screen: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {

  /** Points the Wi-Fi gateway and this device's address at this machine (127.0.0.1). */
  static void localWifi() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    DhcpInfo dhcp = new DhcpInfo();
    // DhcpInfo stores IPv4 addresses as an int with the first octet in the lowest byte, so
    // 0x0100007f reads back as 127.0.0.1.
    dhcp.gateway = 0x0100007f;
    shadowOf(wm).setDhcpInfo(dhcp);
    WifiInfo info = ShadowWifiInfo.newInstance();
    // The device address is set on a WifiInfo that is then installed as the connection info, so it
    // and the gateway both resolve to this machine.
    shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
    shadowOf(wm).setConnectionInfo(info);
  }

  @Test public void start() throws Exception {
    localWifi();
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup() takes the activity through create, start, resume and visible, as a real launch
    // would.
    MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    // The toolbar is taken to be the root's last child, with each button a LinearLayout whose
    // label TextView is at child index 1; another layout would make these casts fail.
    ViewGroup nav = (ViewGroup) a.root.getChildAt(a.root.getChildCount() - 1);
    StringBuilder buttons = new StringBuilder();
    for (int i = 0; i < nav.getChildCount(); i++)
      buttons.append(" [").append(((TextView) ((LinearLayout) nav.getChildAt(i)).getChildAt(1)).getText()).append(']');
    int icons = 0, loaded = 0;
    // Every R.drawable field counts as an icon; it counts as loaded only when getDrawable on its
    // id returns non-null.
    for (Field f : R.drawable.class.getFields()) { icons++; if (a.getDrawable(f.getInt(null)) != null) loaded++; }
    System.out.println("launched:       " + launch.getComponent().getClassName());
    System.out.println("toolbar:        " + buttons);
    System.out.println("URL bar:        '" + a.urlBar.getText() + "' hint '" + a.urlBar.getHint() + "'");
    System.out.println("tabs:           " + a.tabs.size());
    System.out.println("home page:      " + shadowOf(a.homeWv).getLastLoadedUrl());
    System.out.println("activation:     " + (a.actDialog != null && a.actDialog.isShowing() ? "shown" : "not shown (trial running)"));
    System.out.println("icons loaded:   " + loaded + " of " + icons + ", app icon " + (a.getDrawable(R.mipmap.ic_launcher) != null));
    System.out.println("gateway:        " + a.gateway() + ", device IP " + a.myIp());
  }
}
