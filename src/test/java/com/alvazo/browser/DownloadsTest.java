/*
 * Exercises downloads end to end against a StubServer built over a temporary folder and a
 * StubMediaProvider set up for the "media" authority, whose inserted rows are read back. Downloads
 * start through the current tab's DownloadListener or through Dl.add. Each test then waits on the
 * Dl.list entry with waitFor while worker threads post progress. It checks the bytes published at
 * the entry's uri, the media rows, the part file and the "dls" preference. restored seeds a
 * half-finished entry and part file, then relaunches the activity to test resuming.
 */
package com.alvazo.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import stubs.StubMediaProvider;
import stubs.StubServer;

public class DownloadsTest extends Base {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  StubServer server;
  StubMediaProvider media;
  /**
   * 300000 pseudo-random bytes; seed 7 makes song.mp3 identical in every run, so byte comparisons
   * are repeatable.
   */
  byte[] data = new byte[300000];

  @Before public void serve() throws Exception {
    new Random(7).nextBytes(data);
    Files.write(new File(folder.getRoot(), "song.mp3").toPath(), data);
    server = new StubServer(0, folder.getRoot());
    media = Robolectric.setupContentProvider(StubMediaProvider.class, "media");
  }

  @After public void stopServer() { server.stop(); }

  /**
   * Reads the whole file back through the content resolver at d.uri, so it checks what was
   * published rather than the part file.
   */
  byte[] published(Dl d) throws Exception {
    try (java.io.InputStream in = app.getContentResolver().openInputStream(Uri.parse(d.uri))) { return in.readAllBytes(); }
  }

  ListView downloads() {
    menu(DOWNLOADS);
    return (ListView) shadowOf(dialog()).getView();
  }

  /** A download that an earlier run saved half done: its part file holds these bytes. */
  Dl restored(byte[] part) throws Exception {
    // The stored entry claims RUN. After the relaunch below it must come back as PAUSE, and only
    // the item click in the downloads list starts it again.
    JSONObject o = new JSONObject().put("id", "r1").put("url", server.url("/song.mp3")).put("name", "song.mp3").put("state", Dl.RUN);
    sp.edit().putString("dls", new JSONArray().put(o).toString()).commit();
    File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    dir.mkdirs();
    Files.write(new File(dir, "r1.part").toPath(), part);
    // A new activity is built only after the preference and the part file exist, so it starts from
    // that stored state.
    a = start(null);
    Dl d = Dl.list.get(0);
    assertEquals(Dl.PAUSE, d.state);
    downloads().performItemClick(null, 0, 0);
    waitFor(() -> d.state == Dl.DONE);
    return d;
  }

  /**
   * Checks the media row's display name and relative path, and that the part file is gone after
   * success. Dl.init reloads the finished entry from preferences, and clicking a finished row
   * opens its uri with the MIME type given at start. Adding the same name again yields
   * song(1).mp3.
   */
  @Test public void downloadFinishesIntoMediaStoreAndIsKept() throws Exception {
    String url = server.url("/song.mp3");
    shadowOf(a.cur.wv).getDownloadListener().onDownloadStart(url, "UA", "attachment; filename=\"song.mp3\"", "audio/mpeg", data.length);
    assertTrue(toast().endsWith("song.mp3"));
    Dl d = Dl.list.get(0);
    waitFor(() -> d.state == Dl.DONE);
    assertArrayEquals(data, published(d));
    assertEquals("song.mp3", media.rows.get(0).getAsString("_display_name"));
    assertEquals("Download/ALVAZO", media.rows.get(0).getAsString("relative_path"));
    assertFalse(d.part().exists());
    Dl.list.clear();
    Dl.init(app);
    assertEquals(d.uri, Dl.list.get(0).uri);
    assertEquals(Dl.DONE, Dl.list.get(0).state);
    downloads().performItemClick(null, 0, 0);
    Intent open = shadowOf(a).getNextStartedActivity();
    assertEquals(Uri.parse(d.uri), open.getData());
    assertEquals("audio/mpeg", open.getType());
    assertEquals("song(1).mp3", Dl.add(url, null, null, "song.mp3", null).name);
    // Lets the second download finish before stopServer runs after the test.
    waitFor(() -> Dl.list.get(0).state == Dl.DONE);
  }

  /**
   * With 70000 zero bytes already in the part file, the output keeps them as they are and appends
   * bytes 70000 to 299999 of the source. So only the remainder was fetched, while total still
   * reports the full 300000.
   */
  @Test public void resumeAsksForTheRestWithRange() throws Exception {
    byte[] part = new byte[70000];
    Dl d = restored(part);
    byte[] out = published(d);
    assertEquals(data.length, d.total);
    assertArrayEquals(part, Arrays.copyOf(out, part.length));
    assertArrayEquals(Arrays.copyOfRange(data, part.length, data.length), Arrays.copyOfRange(out, part.length, out.length));
  }

  /**
   * The part already holds all 300000 bytes, as zeros. Those zeros are what gets published, so the
   * complete part is used as it is rather than refetched.
   */
  @Test public void completePartIsPublishedOn416() throws Exception {
    byte[] part = new byte[data.length];
    assertArrayEquals(part, published(restored(part)));
  }

  /**
   * The 40 MB file gives pause time to land mid-transfer: the part stays with fewer bytes done. A
   * long click on the row then removes the entry, deletes the part and stores an empty list.
   */
  @Test public void pauseKeepsThePartAndRemoveDropsIt() throws Exception {
    Files.write(new File(folder.getRoot(), "big.bin").toPath(), new byte[40_000_000]);
    Dl d = Dl.add(server.url("/big.bin"), null, null, "big.bin", null);
    d.pause();
    waitFor(() -> d.state == Dl.PAUSE);
    assertTrue(d.part().exists());
    assertTrue(d.done < 40_000_000);
    downloads().getOnItemLongClickListener().onItemLongClick(null, null, 0, 0);
    assertTrue(Dl.list.isEmpty());
    assertFalse(d.part().exists());
    assertEquals("[]", sp.getString("dls", null));
  }

  /**
   * The slash and question mark in the name become underscores, and a path the stub cannot serve
   * ends in FAIL.
   */
  @Test public void missingFileFails() throws Exception {
    Dl d = Dl.add(server.url("/nothing"), null, null, "x/y?.txt", null);
    assertEquals("x_y_.txt", d.name);
    waitFor(() -> d.state == Dl.FAIL);
  }
}
