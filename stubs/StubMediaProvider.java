/*
 * Stand-in, not part of the app: the MediaStore provider (authority "media") that Android gives a
 * device and Robolectric does not. Runs and tests register it; it keeps each inserted row and
 * gives each row a file under the cache folder, so that a finished download (Dl.finish) can be
 * read back.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;

public class StubMediaProvider extends ContentProvider {
    public final ArrayList<ContentValues> rows = new ArrayList<>();

    @Override public boolean onCreate() { return true; }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        File dir = new File(getContext().getCacheDir(), "media");
        dir.mkdirs();
        return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
