/*
 * Checks the favourites and history lists opened from the menu, reading back through favs(), the
 * "favs" preference, the dialog's ListView and toasts.
 */
package com.alvazo.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;

public class ListsTest extends Base {

  ListView list() { return (ListView) shadowOf(dialog()).getView(); }

  /**
   * Adding on the start page stores nothing, and adding the same page twice stores it once; the
   * newest favourite is first. A long click deletes one row, the negative button clears them all,
   * and opening the empty list shows a new toast.
   */
  @Test public void favouritesAddOpenDeleteAndClear() throws Exception {
    menu(ADD_FAV);
    assertEquals(0, a.favs().length());
    page("https://a.com/");
    menu(ADD_FAV);
    menu(ADD_FAV);
    assertEquals(1, a.favs().length());
    page("https://b.com/");
    menu(ADD_FAV);
    assertEquals("https://b.com/", a.favs().getJSONObject(0).getString("u"));
    menu(FAVS);
    assertEquals(2, list().getAdapter().getCount());
    list().performItemClick(null, 1, 1);
    assertEquals("https://a.com/", loaded());
    menu(FAVS);
    list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
    assertEquals(1, a.favs().length());
    assertEquals(1, list().getAdapter().getCount());
    press(AlertDialog.BUTTON_NEGATIVE);
    assertEquals("[]", a.sp.getString("favs", null));
    String before = toast();
    menu(FAVS);
    assertNotEquals(before, toast());
  }

  /**
   * The newest visit is row 0, and its label ends with the URL. Clicking row 1 loads a.com and
   * dismisses the dialog.
   */
  @Test public void historyListsNewestFirstAndOpens() {
    page("https://a.com/");
    page("https://b.com/");
    menu(HISTORY);
    assertTrue(list().getAdapter().getItem(0).toString().endsWith("https://b.com/"));
    list().performItemClick(null, 1, 1);
    assertEquals("https://a.com/", loaded());
    assertFalse(dialog().isShowing());
  }
}
