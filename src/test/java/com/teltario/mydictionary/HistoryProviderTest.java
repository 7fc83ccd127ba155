package com.teltario.mydictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A lookup on the main screen leaves its row in the history provider, found from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class HistoryProviderTest {
    @Test
    public void aLookupLeavesItsRowInTheProvider() {
        MyDictionary a = Start.launch();
        Start.search(a, "apple");
        Uri uri = Uri.parse("content://com.teltario.mydictionary.provider.MyContentProvider/ID");
        try (Cursor c = a.getContentResolver().query(uri, new String[] {"word", "dictionary", "resource"},
                "word = ?", new String[] {"apple"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("en", c.getString(1));
            assertEquals(0, c.getInt(2)); // this app's own package
        }
    }
}
