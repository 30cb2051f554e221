/*
 * Keeps per-URL request state in one SQLite table and exposes it through the KeyValueStore
 * methods. Each DownloadStore is bound to one row, chosen by the key given at construction. The
 * key argument of the get and put methods names a column (url, tln, het, hcl, rc, nf), not a row.
 * Every read loads that whole row with queryRow and picks one value. Every write updates only that
 * row, so ensureRow must have inserted it first or the update changes nothing. Each call opens and
 * closes the database, and errors are logged and swallowed, which turns them into empty results,
 * defaults or false.
 */
package com.duapps.ad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.daldato.library.dxbase.IoUtils;
import com.daldato.library.dxbase.LogConfig;
import com.daldato.library.dxbase.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库操作类，将数据库操作封装，不直接暴露给上层实现。
 */
class DownloadStore implements KeyValueStore {

    /**
     * Holds the table name and the bound row key. The table name is also passed to
     * SQLiteOpenHelper as the database file name, so each table lives in its own database file.
     */
    class DownloadDbHelper extends SQLiteOpenHelper {

        /**
         * Raising this runs onUpgrade, which drops and recreates the table and loses every stored
         * row.
         */
        private static final int DATABASE_VERSION = 1;

        private final String createSql;
        private final String tableName;
        private final String key;

        /**
         * Order matters: queryRow reads the cursor by index 0 to 5 in exactly this order.
         */
        private final String[] columns = {"url", "tln", "het", "hcl", "rc", "nf"};

        public DownloadDbHelper(Context context, String tableName, String key) {
            super(context, tableName, null, DATABASE_VERSION);

            this.key = key;
            this.tableName = tableName;
            // url is the primary key, so a second row with the same url is rejected; ensureRow
            // checks the existing keys before inserting so it never adds one.
            createSql = "CREATE TABLE "
                    + tableName
                    + " (url TEXT PRIMARY KEY , tln INTEGER, het TEXT, hcl TEXT, rc INTEGER, nf INTEGER);";
        }

        @NonNull
        public ContentValues queryRow() {
            // Stays empty when no row matches or the query fails. Callers then get null from
            // getAsString, and getInt and getLong fall back to their defaults.
            ContentValues cv = new ContentValues();

            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = getReadableDatabase();
                cursor = db.query(tableName, columns, "url = ? ",
                        new String[] {key}, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    // Because url is the primary key, at most one row matches, and only that first
                    // row is read.
                    cursor.moveToFirst();

                    cv.put("url", cursor.getString(0));
                    cv.put("tln", cursor.getInt(1));
                    cv.put("het", cursor.getString(2));
                    cv.put("hcl", cursor.getString(3));
                    cv.put("rc", cursor.getInt(4));
                    cv.put("nf", cursor.getInt(5));
                }
            } catch (Exception e) {
                if (LogConfig.debug) {
                    LogUtils.warn("query contentvalue failed" + e);
                }
            } finally {
                IoUtils.closeQuietly(cursor);
                IoUtils.closeQuietly(db);
            }
            return cv;
        }

        public void insertRow(ContentValues cv) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                db.insert(tableName, null, cv);
            } catch (Exception e) {
                if (LogConfig.debug) {
                    LogUtils.warn("insert contentvalue failed" + e);
                }
            } finally {
                IoUtils.closeQuietly(db);
            }
        }

        /**
         * Unlike the other row methods, this one deletes by its key argument rather than by the
         * bound key.
         */
        public void deleteRow(String key) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                db.delete(tableName, "url = ? ",
                        new String[] {String.valueOf(key)});
            } catch (Exception e) {
                if (LogConfig.debug) {
                    LogUtils.warn("query contentvalue failed" + e);
                }
            } finally {
                IoUtils.closeQuietly(db);
            }
        }

        @NonNull
        public List<String> queryKeys() {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            List<String> list = new ArrayList<String>();

            try {
                db = getReadableDatabase();

                // Reads every url in the table; ensureRow then searches this list linearly.
                cursor = db.query(tableName, new String[] {"url"}, null, null, null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        list.add(cursor.getString(cursor
                                .getColumnIndex("url")));
                    } while (cursor.moveToNext());
                    cursor.close();
                }

            } catch (Exception e) {
                if (LogConfig.debug) {
                    LogUtils.warn("getURLKeyList failed" + e);
                }
            } finally {
                IoUtils.closeQuietly(cursor);
                IoUtils.closeQuietly(db);
            }
            return list;
        }

        /**
         * Writes only the columns present in cv to the bound row. Returns true only if a row
         * matched, so it returns false both on an error and when the row was never created.
         */
        public boolean updateRow(ContentValues cv) {
            SQLiteDatabase db = null;
            int rows = 0;
            try {
                db = getWritableDatabase();
                rows =
                        db.update(tableName, cv, "url = ? ",
                                new String[] {key});
            } catch (Exception e) {
                if (LogConfig.debug) {
                    LogUtils.warn("update contentvalue failed" + e);
                }
                return false;
            } finally {
                IoUtils.closeQuietly(db);
            }

            return rows > 0;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (LogConfig.debug) {
                LogUtils.debug("Create db " + tableName);
            }
            db.execSQL(createSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
            if (LogConfig.debug) {
                LogUtils.debug("AppDatabase onUpgrade from " + oldVer + " to " + newVer + ".");
            }
            // Schema changes are handled by discarding all data and recreating the table from
            // createSql.
            db.execSQL("DROP TABLE if exists " + tableName);
            db.execSQL(createSql);
        }
    }

    private DownloadDbHelper dbHelper;

    DownloadStore(Context context, String tableName, String key) {
        dbHelper = new DownloadDbHelper(context, tableName, key);
    }

    @Override
    @Nullable
    public String getString(@NonNull String key) {
        // Each lookup reads the full row from disk and then picks one column. It returns null for
        // an unknown column or a missing row.
        ContentValues cv = dbHelper.queryRow();
        return cv.getAsString(key);
    }

    @Override
    public boolean putInt(@NonNull String key, int value) {
        // cv holds only the one column, so the update leaves the other columns of the row
        // untouched.
        ContentValues cv = new ContentValues();
        cv.put(key, value);
        return dbHelper.updateRow(cv);
    }

    @Override
    public boolean putLong(@NonNull String key, long value) {
        ContentValues cv = new ContentValues();
        cv.put(key, value);
        return dbHelper.updateRow(cv);
    }

    @Override
    public boolean putString(@NonNull String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put(key, value);
        return dbHelper.updateRow(cv);
    }

    @Override
    public int getInt(@NonNull String key, int defaultValue) {
        int result = defaultValue;
        ContentValues cv = dbHelper.queryRow();
        // null means the row or column is absent, or the value cannot be read as an integer; in
        // that case the caller's default is kept.
        Integer val = cv.getAsInteger(key);
        if (val != null) {
            result = val;
        }
        return result;
    }

    @Override
    public long getLong(@NonNull String key, long defaultValue) {
        long result = defaultValue;
        ContentValues cv = dbHelper.queryRow();
        Long val = cv.getAsLong(key);
        if (val != null) {
            result = val;
        }
        return result;
    }

    @Override
    public void ensureRow(@NonNull String key) {
        // Makes sure the bound row exists before any update. A key that is already present keeps
        // its stored values.
        List<String> keys = dbHelper.queryKeys();
        if (!keys.contains(key)) {
            // New rows start with zeroed counters and empty strings, so getInt on rc or nf reads 0
            // rather than the caller's default.
            ContentValues cv = new ContentValues();
            cv.put("url", key);
            cv.put("tln", 0);
            cv.put("het", "");
            cv.put("hcl", "");
            cv.put("rc", 0);
            cv.put("nf", 0);

            dbHelper.insertRow(cv);
        }
    }

    @Override
    public void remove(@NonNull String key) {
        // After this, reads on that key return defaults, and updates match nothing until ensureRow
        // runs again.
        dbHelper.deleteRow(key);
    }
}
