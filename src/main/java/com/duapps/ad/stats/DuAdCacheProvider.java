/*
 * Content provider over a SQLite database of the SDK's cached ad items. Every operation maps the
 * uri's last path segment to a table through getTable. Only 11, the notification table, is known,
 * and any other uri throws IllegalArgumentException. The database helper is built in onCreate, and
 * the database itself is opened on the first query or write.
 */
package com.duapps.ad.stats;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The SDK's cache of ad items in SQLite, one table a content uri. Table 11 holds the notification
 * ad items (id, title, desc, url, image, shown, ts).
 */
public class DuAdCacheProvider extends ContentProvider {
    private static final int TABLE_NOTIFICATION = 11;

    private SQLiteOpenHelper mHelper;

    /**
     * content://PACKAGE.DuAdCacheProvider/TABLE
     */
    public static Uri getContentUri(Context context, int table) {
        return Uri.parse("content://" + context.getPackageName() + ".DuAdCacheProvider/" + table);
    }

    private static String getTable(Uri uri) {
        // Only the last path segment is compared, as text, with the string form of 11.
        if (String.valueOf(TABLE_NOTIFICATION).equals(uri.getLastPathSegment())) {
            return "notification";
        }
        throw new IllegalArgumentException("Unknown uri: " + uri);
    }

    @Override
    public boolean onCreate() {
        // The database is at version 1 and onUpgrade does nothing, so the table is created only
        // when the database file is first made.
        mHelper = new SQLiteOpenHelper(getContext(), "du_ad_cache.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE notification (id INTEGER, title TEXT, desc TEXT, url TEXT, "
                        + "image TEXT, shown INTEGER, ts INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Grouping and having are not supported, so they are passed as null.
        return mHelper.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long row = mHelper.getWritableDatabase().insert(getTable(uri), null, values);
        // SQLite's insert returns -1 on failure, which becomes null. Otherwise the new row id is
        // appended, so row 3 gives a uri ending in /11/3.
        return row < 0 ? null : ContentUris.withAppendedId(uri, row);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of deleted rows; a null selection deletes every row of the table.
        return mHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
    }
}
