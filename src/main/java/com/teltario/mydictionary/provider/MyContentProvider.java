/*
 * Keeps the lookup history in one SQLite table, history, in history.db, with the columns _id,
 * word, dictionary and resource. An insert adds a row and returns the uri with the new id
 * appended. A query reads that table with the caller's projection, selection, arguments and sort
 * order.
 */
package com.teltario.mydictionary.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The lookup history that ContentStoreHelper writes to: one row of (word, dictionary, resource)
 * per successful lookup, from this app and the other packages it lists.
 */
public class MyContentProvider extends ContentProvider {
    private static final String TABLE = "history";
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the file lazily: the onCreate below runs on the first
        // getWritableDatabase or getReadableDatabase call that finds no database, so this method
        // touches no disk.
        mHelper = new SQLiteOpenHelper(getContext(), "history.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " word TEXT, dictionary TEXT, resource INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 when the row could not be written, and that becomes
        // null; otherwise the id goes on the given uri, so .../ID with row 7 becomes .../ID/7.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The uri is not examined, so every query reads the whole history table, narrowed only by
        // the selection.
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
