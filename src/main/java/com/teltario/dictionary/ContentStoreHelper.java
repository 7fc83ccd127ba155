/*
 * Records a word lookup by inserting a row with the word, the dictionary name and an integer code
 * through the content resolver at a fixed provider URI. The code is chosen by the running app's
 * package name from a static map filled once when the class loads.
 */
package com.teltario.dictionary;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

public class ContentStoreHelper {
    private Context mContext = null;

    public static final Uri dictionaryUri = Uri
            .parse("content://com.teltario.mydictionary.provider.MyContentProvider/ID");
    private static HashMap<String, Integer> mPackageMap = new HashMap<String, Integer>();
    static {
        mPackageMap.put("com.teltario.mydictionary", 0);
        mPackageMap.put("com.teltario.dictionary", 1);
        mPackageMap.put("com.teltario.reader", 2);
    }

    public ContentStoreHelper(Context ctx) {
        mContext = ctx;
    }

    public void storeHistory(String word, String dictname) {
        String currentPackageName = mContext.getPackageName();

        try {
            // An unlisted package name makes get return null, and unboxing it throws; the catch
            // then swallows that, so no row is inserted.
            int resource = mPackageMap.get(currentPackageName);

            ContentValues cv = new ContentValues();
            cv.put("word", word);
            cv.put("dictionary", dictname);
            cv.put("resource", Integer.valueOf(resource));

            mContext.getContentResolver().insert(dictionaryUri, cv); // insert
                                                                     // data to
                                                                     // database
        } catch (Exception e) {

        }
    }
}
