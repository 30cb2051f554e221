/*
 * Caches notification ad entries as rows under DuAdCacheProvider.getContentUri(context, 11) and
 * tracks which ones were shown. insertNoData first reads the ids flagged as shown, then wipes the
 * rows, writes the new batch with the flag cleared, and saves how many incoming ids had been shown
 * before. getNotificationData reads every row back as NotificationAdData, and updateNoData sets
 * one row's shown flag to 1.
 */
package com.daldato.outerads.ad.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.daldato.outerads.OuterAdsPrefs;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.stats.DuAdCacheProvider;

import java.util.ArrayList;
import java.util.List;

public class NotificationDataManager {

    private Context context;

    private static NotificationDataManager instance;

    private NotificationDataManager(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two first calls at the same moment cannot build two instances; later calls
     * ignore their context argument.
     */
    public static synchronized NotificationDataManager getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context instead of the caller's stops this static instance
            // from holding on to a passed-in Activity.
            instance = new NotificationDataManager(context.getApplicationContext());
        }
        return instance;
    }


    /**
     * 删除全部数据
     */
    private void deleteAllNoData() {
        LogHelper.d("NotificationDataManager", "deleteAllNoData");
        try {
            context.getContentResolver().delete(DuAdCacheProvider.getContentUri(context, 11), null, null);
        } catch (Exception e) {
            LogHelper.e("NotificationDataManager", "1");
        }
    }

    /**
     * 从数据库（content provider）获取通知流数据
     */
    public ArrayList<NotificationAdData> getNotificationData() {
        LogHelper.d("NotificationDataManager", "getNotificationData");
        ArrayList<NotificationAdData> result = new ArrayList<>();
        Cursor cursor = null;
        // The column order fixes the indices read below: 0 id, 1 title, 2 desc, 3 url, 4 image.
        String[] projection = new String[] {
                "id", "title", "desc", "url", "image"
        };
        try {
            cursor = context.getContentResolver().query(DuAdCacheProvider.getContentUri(context, 11),
                    projection, null, null, null);
            // A null cursor ends the loop at once and gives an empty list; if reading fails
            // midway, rows already added are still returned.
            while (cursor != null && cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String title = cursor.getString(1);
                String desc = cursor.getString(2);
                String url = cursor.getString(3);
                String image = cursor.getString(4);
                NotificationAdData data = new NotificationAdData(id, title, desc, url, image);
                result.add(data);
            }
        } catch (Exception e) {
            return result;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 通知流广告数据保存
     */
    public void updateNoData(NotificationAdData data) {
        LogHelper.d("NotificationDataManager", "updateNoData : " + data.getId());
        // Rewrites every column of the row whose id matches, with shown 1 and ts now; only update
        // is called, so no row is ever added for an id not already stored.
        ContentValues values = new ContentValues();
        values.put("title", data.getTitle());
        values.put("desc", data.getDesc());
        values.put("id", data.getId());
        values.put("url", data.getUrl());
        values.put("image", data.getImage());
        values.put("shown", 1);
        values.put("ts", System.currentTimeMillis());

        try {
            String whereClause = "id=?";
            String whereArgs[] = new String[] {
                String.valueOf(data.getId())
            };
            context.getContentResolver().update(DuAdCacheProvider.getContentUri(context, 11), values, whereClause, whereArgs);
        } catch (Exception e) {

        }
    }

    /**
     * 通知流数据插入数据看（content provider）
     */
    public void insertNoData(ArrayList<NotificationAdData> data) {
        LogHelper.d("NotificationDataManager", "insertNoData : " + data.size());
        // Shown ids must be read before deleteAllNoData, because the wipe removes the flags they
        // come from.
        List<Integer> shownIds = getShownNoIds();
        deleteAllNoData();

        int i = 0, shownNum = 0;
        NotificationAdData single;
        while (i < data.size()) {
            single = data.get(i);
            // Example: shown ids {3, 7} and incoming ids [3, 5, 7, 9] give shownNum 2; a repeated
            // incoming id counts once per occurrence.
            if (shownIds.contains(single.getId())) {
                shownNum++;
            }
            ContentValues values = new ContentValues();
            values.put("title", single.getTitle());
            values.put("desc", single.getDesc());
            values.put("id", single.getId());
            values.put("url", single.getUrl());
            values.put("image", single.getImage());
            // Every row is written unshown, so earlier shown state survives only as the count
            // saved below.
            values.put("shown", 0);
            values.put("ts", System.currentTimeMillis());

            try {
                context.getContentResolver().insert(DuAdCacheProvider.getContentUri(context, 11), values);
                LogHelper.d("NotificationDataManager", "insert success");
            } catch (Exception e) {

            }
            i++;
        }
        // Stored even if some inserts failed, since the count comes from the input list.
        OuterAdsPrefs.setShownNoCount(context, shownNum);
    }

    /**
     * 获取已展示的广告id
     */
    public List<Integer> getShownNoIds() {
        LogHelper.d("NotificationDataManager", "getShownNoIds");
        List<Integer> result = new ArrayList<>();
        Cursor cursor = null;
        String projection[] = new String[] {
            "id"
        };

        String selection = "shown=?";

        String args[] = new String[] {
            String.valueOf(1)
        };
        try {
            cursor = context.getContentResolver().query(DuAdCacheProvider.getContentUri(context, 11),
                    projection, selection, args, null);
            while (cursor != null && cursor.moveToNext()) {
                int id = cursor.getInt(0);
                LogHelper.d("NotificationDataManager", "shown id : " + id);
                result.add(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }
}
