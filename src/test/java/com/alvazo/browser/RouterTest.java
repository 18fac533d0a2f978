package com.alvazo.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

public class RouterTest extends Base {

  @Test public void routerPageAndIpUseTheGateway() {
    assertTrue(click("alvazo://router"));
    assertEquals("http://127.0.0.1", loaded());
    a.go("example.com");
    click("alvazo://ip");
    // A split limit of -1 keeps trailing empty parts, so parts minus one counts the matches
    // exactly: the address appears twice.
    assertEquals(2, message().split("127\\.0\\.0\\.1", -1).length - 1);
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals("http://127.0.0.1", loaded());
  }

  @Test public void withoutGatewayTheToolsPanelOpens() {
    // An empty DhcpInfo means no gateway: a toast appears, the tools panel opens with nine items
    // instead of ten, and nothing loads.
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
    click("alvazo://router");
    assertNotNull(toast());
    assertEquals(9, shadowOf(dialog()).getItems().length);
    assertNull(loaded());
  }

  /**
   * Item 0 names the gateway and opens it. Item 9 pings it, and the message finally shows the
   * address and a time in ms.
   */
  @Test public void toolsPanelOpensGatewayAndPingsIt() throws Exception {
    menu(TECH);
    ShadowAlertDialog panel = shadowOf(dialog());
    CharSequence[] items = panel.getItems();
    assertEquals(10, items.length);
    assertTrue(items[0].toString().contains("127.0.0.1 "));
    panel.clickOnItem(0);
    assertEquals("http://127.0.0.1", loaded());
    menu(TECH);
    shadowOf(dialog()).clickOnItem(9);
    waitFor(() -> message().startsWith("127.0.0.1 ") && message().contains(" ms)"));
  }

  @Test public void speedTestMeasuresTheStubDownload() throws Exception {
    StubServer server = new StubServer(0, new File("."));
    try {
      // 3000000 bytes are reported as 2.9 MB, since 3000000 / 1048576 is about 2.86.
      a.sp.edit().putString("speed_url", server.url("/__down?bytes=3000000")).apply();
      click("alvazo://speed");
      String waiting = message();
      waitFor(() -> !message().equals(waiting));
      assertTrue(message(), message().contains("2.9 MB") && message().contains(" ms"));
      int closed;
      // Binding port 0 and then closing the socket gives a port with nothing listening, so the
      // second run fails and its message has no ms.
      try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
      a.sp.edit().putString("speed_url", "http://127.0.0.1:" + closed + "/__down?bytes=1").apply();
      a.speedTest();
      waitFor(() -> !message().equals(waiting));
      assertFalse(message().contains(" ms"));
    } finally {
      server.stop();
    }
  }
}
