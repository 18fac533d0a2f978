/*
 * Keeps a saved list of HTTP downloads. Each download runs on its own thread into a private
 * ".part" file and is then published to the shared Downloads folder. init must run first, because
 * it sets the context that part(), save() and finish() use and, while the list is empty, loads it
 * from shared preferences. add() picks a unique name, puts the entry at the front of the list and calls
 * start(), which spawns work(). work() resumes from the part file's length, saves progress while
 * streaming and hands a complete file to finish(). pause() and remove() only raise the stop flag,
 * which the read loop checks between chunks.
 */
package com.alvazo.browser;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dl {
    /**
     * RUN while a worker thread owns the entry, PAUSE for new, stopped or restored entries, DONE
     * once published, FAIL after an error; only PAUSE and FAIL let start() launch a thread.
     */
    public static final int RUN = 0, PAUSE = 1, DONE = 2, FAIL = 3;
    public String id, url, name, ua, cookie, mime;
    public String uri = "";
    /**
     * total is -1 while the size is unknown; done is reset from the part file's length at every
     * work() start, so the saved value is only for display.
     */
    public long total = -1, done = 0;
    public int state = PAUSE;
    /**
     * Written by the caller's thread in pause()/remove() and read by the worker loop, hence
     * volatile.
     */
    volatile boolean stop;
    Thread th;
    /**
     * Newest entries come first because add() inserts at index 0; unique() checks names against
     * this list only, not against files on disk.
     */
    static ArrayList<Dl> list = new ArrayList<>();
    static Context ctx;

    public static void init(Context c) {
        ctx = c.getApplicationContext();
        if (!list.isEmpty()) return;
        try {
            // Reads the JSON array that save() writes under key "dls"; a missing key yields "[]"
            // and an empty list, and a malformed entry stops loading at that point.
            JSONArray a = new JSONArray(ctx.getSharedPreferences("nb", Context.MODE_PRIVATE).getString("dls", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Dl d = new Dl();
                d.id = o.getString("id"); d.url = o.getString("url"); d.name = o.getString("name");
                d.ua = o.optString("ua"); d.cookie = o.optString("cookie"); d.mime = o.optString("mime"); d.uri = o.optString("uri");
                d.total = o.optLong("total", -1); d.done = o.optLong("done");
                // No worker thread survives a process restart, so a saved RUN becomes PAUSE;
                // otherwise start() would refuse it forever.
                d.state = o.optInt("state"); if (d.state == RUN) d.state = PAUSE;
                list.add(d);
            }
        } catch (Exception e) { }
    }

    /**
     * Rewrites the whole list as one JSON string each time; it is called from worker threads as
     * well as the UI, so it, add() and remove() lock the class, and apply() commits asynchronously.
     */
    static synchronized void save() {
        try {
            JSONArray a = new JSONArray();
            for (Dl d : list) {
                JSONObject o = new JSONObject();
                o.put("id", d.id).put("url", d.url).put("name", d.name).put("ua", d.ua).put("cookie", d.cookie)
                 .put("mime", d.mime).put("uri", d.uri).put("total", d.total).put("done", d.done).put("state", d.state);
                a.put(o);
            }
            ctx.getSharedPreferences("nb", Context.MODE_PRIVATE).edit().putString("dls", a.toString()).apply();
        } catch (Exception e) { }
    }

    public static synchronized Dl add(String url, String ua, String cookie, String name, String mime) {
        Dl d = new Dl();
        // The creation time in milliseconds also names the part file via part().
        d.id = System.currentTimeMillis() + "";
        d.url = url; d.ua = ua; d.cookie = cookie; d.mime = mime;
        d.name = unique(name);
        list.add(0, d);
        d.start();
        return d;
    }

    /**
     * Replaces characters illegal in file names, then appends a counter before the extension:
     * "a/b.zip" becomes "a_b.zip", then "a_b(1).zip", "a_b(2).zip" if taken; since d must be > 0,
     * ".rc" is all base and becomes ".rc(1)".
     */
    static String unique(String n) {
        n = n.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (n.length() == 0) n = "file";
        String base = n, ext = "";
        int d = n.lastIndexOf('.');
        if (d > 0) { base = n.substring(0, d); ext = n.substring(d); }
        String out = n; int i = 1;
        while (exists(out)) out = base + "(" + (i++) + ")" + ext;
        return out;
    }

    static boolean exists(String n) {
        for (Dl d : list) if (d.name.equals(n)) return true;
        return false;
    }

    File part() {
        // App-specific external Downloads directory, falling back to internal storage when
        // external storage is unavailable and the call returns null.
        File ext = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (ext == null) ext = ctx.getFilesDir();
        ext.mkdirs();
        return new File(ext, id + ".part");
    }

    public void start() {
        // Prevents a second thread for an entry already running or finished.
        if (state == RUN || state == DONE) return;
        state = RUN; stop = false;
        th = new Thread(new Runnable() { public void run() { work(); } });
        th.start();
    }

    public void pause() { stop = true; }

    void work() {
        HttpURLConnection c = null;
        long lastsave = 0;
        try {
            File part = part();
            // The resume offset comes from the bytes actually on disk, e.g. 5000 bytes leads to
            // "Range: bytes=5000-".
            done = part.exists() ? part.length() : 0;
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            if (ua != null && ua.length() > 0) c.setRequestProperty("User-Agent", ua);
            if (cookie != null && cookie.length() > 0) c.setRequestProperty("Cookie", cookie);
            if (done > 0) c.setRequestProperty("Range", "bytes=" + done + "-");
            c.connect();
            int code = c.getResponseCode();
            boolean append = false;
            // 206 means the server honoured the Range, so bytes are appended and total is parsed
            // after the slash: "bytes 5000-9999/10000" gives 10000.
            if (code == 206) {
                append = true;
                String cr = c.getHeaderField("Content-Range");
                if (cr != null && cr.contains("/")) {
                    try { total = Long.parseLong(cr.substring(cr.indexOf('/') + 1).trim()); } catch (Exception e) { }
                }
            } else if (code == 200) {
                // 200 means the full body is being resent, so the part file is discarded and
                // counting restarts; the length is -1 when the server omits it.
                done = 0; total = c.getContentLengthLong();
                if (part.exists()) part.delete();
            } else if (code == 416 && done > 0) {
                finish(part); return;
            } else {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part, append)) {
                byte[] buf = new byte[32768];
                int n;
                // stop is checked before each 32 KB read, so a pause takes effect after at most one
                // chunk; read returns -1 at end of stream.
                while (!stop && (n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Progress is persisted at most every three seconds to limit preference writes.
                    if (now - lastsave > 3000) { save(); lastsave = now; }
                }
            }
            // On pause the part file is kept so the next start() resumes from it.
            if (stop) { state = PAUSE; save(); return; }
            finish(part);
        } catch (Throwable t) {
            // An exception caused by stopping, such as a closed connection, counts as a pause, not
            // a failure.
            state = stop ? PAUSE : FAIL; save();
        } finally {
            if (c != null) c.disconnect();
        }
    }

    void finish(File part) {
        try {
            // API 29+ inserts a MediaStore Downloads row under Downloads/ALVAZO and copies the
            // part file into it; older versions move the file into the public Downloads/ALVAZO
            // directory.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver cr = ctx.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                if (mime != null && mime.length() > 0) cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/ALVAZO");
                Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                try (OutputStream o = cr.openOutputStream(uri); FileInputStream in = new FileInputStream(part)) {
                    byte[] b = new byte[65536];
                    int n;
                    while ((n = in.read(b)) > 0) o.write(b, 0, n);
                }
                this.uri = uri.toString();
                part.delete();
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ALVAZO");
                dir.mkdirs();
                File dst = new File(dir, name);
                // renameTo fails across file systems, so it falls back to copy then delete.
                if (!part.renameTo(dst)) { copy(part, dst); part.delete(); }
                this.uri = "file://" + dst.getAbsolutePath();
            }
            // Sets total to the bytes written so progress reads complete even when the size was
            // unknown.
            total = done; state = DONE;
        } catch (Throwable t) {
            state = FAIL;
        }
        save();
    }

    static void copy(File a, File b) throws IOException {
        try (FileInputStream in = new FileInputStream(a); FileOutputStream out = new FileOutputStream(b)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    public static synchronized void remove(Dl d) {
        // Raising stop lets a running worker leave its loop; the entry is dropped from the list
        // whether or not the thread has exited.
        d.stop = true;
        d.part().delete();
        list.remove(d); save();
    }
}
