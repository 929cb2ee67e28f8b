/*
 * Checks RNBottomShareType's constants: each one's extra key, its MIME type, and how getExtraValue
 * puts a string into an intent, as a parsed Uri for IMAGE and FILE and as plain text for TEXT.
 */
package com.jalbedex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.sellelor.bottomsheet.RNBottomShareType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RNBottomShareTypeTest {

  @Test
  public void eachTypePutsItsExtra() {
    Intent intent = new Intent();
    RNBottomShareType.IMAGE.getExtraValue(intent, "file:///a.png");
    // IMAGE and TEXT write under different keys, so both extras survive on one intent.
    RNBottomShareType.TEXT.getExtraValue(intent, "hello");
    assertEquals(Uri.parse("file:///a.png"), intent.getParcelableExtra(RNBottomShareType.IMAGE.getExtra()));
    assertEquals("hello", intent.getStringExtra(RNBottomShareType.TEXT.getExtra()));

    Intent file = new Intent();
    RNBottomShareType.FILE.getExtraValue(file, "file:///b.pdf");
    // FILE's key is checked against Intent.EXTRA_STREAM itself, not through getExtra.
    assertEquals(Uri.parse("file:///b.pdf"), file.getParcelableExtra(Intent.EXTRA_STREAM));

    assertEquals(Intent.EXTRA_TEXT, RNBottomShareType.TEXT.getExtra());
    assertEquals("image/*", RNBottomShareType.IMAGE.getType());
    assertEquals("*/*", RNBottomShareType.FILE.getType());
    assertEquals("text/plain", RNBottomShareType.TEXT.getType());
  }
}
