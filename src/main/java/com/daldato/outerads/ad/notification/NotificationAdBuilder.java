/*
 * Builds one notification for a single ad item. loadIcon picks the image or icon URL from the
 * configured UI type and loads it asynchronously, and each loader outcome it handles ends in
 * buildNotification. buildNotification fills a custom RemoteViews layout and passes the result to
 * the callback. The layout type is state shared by both methods, either may lower it to 0, and the
 * final value is what the callback receives. Set the callback before calling loadIcon, since the
 * notification is handed over only if a callback is present when loading ends.
 */
package com.daldato.outerads.ad.notification;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.daldato.common.toolbox.R;
import com.daldato.outerads.OuterAdsConfig;
import com.daldato.dl.utils.ImageLoaderHelper;
import com.duapps.ad.NotificationChannelHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class NotificationAdBuilder {
    private NotificationAdData mAdData;
    private Context mContext;
    private int mLayoutType;
    /**
     * Images are cached on disk only and decoded as RGB_565, which takes half the memory per pixel
     * of ARGB_8888.
     */
    private DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .decodingOptions(new BitmapFactory.Options())
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .build();
    private NotificationShowCallback mCallback;

    public NotificationAdBuilder(Context context, NotificationAdData data) {
        mContext = context;
        mAdData = data;
    }

    private void buildNotification(Bitmap icon) {
        Notification notification;
        // Channel id "game" matches the channel NotificationAdController creates; without a
        // channel the plain constructor is used and the app label becomes the ticker text.
        if (NotificationChannelHelper.isChannelRequired(mContext)) {
            notification = new NotificationCompat.Builder(mContext, "game").build();
        } else {
            notification = new Notification();
            notification.tickerText = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager());
        }
        RemoteViews contentView;
        // The image layout is used only when loadIcon kept type 1 and a bitmap arrived; that
        // layout gets no title or description.
        if (mLayoutType == 1 && icon != null) {
            // image
            contentView = new RemoteViews(mContext.getPackageName(), R.layout.ad_notification_image);
        } else {
            contentView = new RemoteViews(mContext.getPackageName(), R.layout.ad_notification);
            contentView.setTextViewText(R.id.ad_title, mAdData.getTitle());
            contentView.setTextViewText(R.id.ad_desc, mAdData.getDesc());
        }

        if (icon != null) {
            contentView.setImageViewBitmap(R.id.ad_icon, icon);
        } else {
            // With no bitmap the type drops to 0, so the callback reports the text layout that was
            // actually built, and the bundled default icon fills the slot.
            mLayoutType = 0;
            BitmapDrawable drawable = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.defualt_notification_icon);
            contentView.setImageViewBitmap(R.id.ad_icon,  drawable.getBitmap());
        }

        notification.contentView = contentView;
        notification.icon = mContext.getApplicationInfo().icon;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Platform vibration pattern: alternating wait and vibrate durations in milliseconds,
        // starting with a wait.
        notification.vibrate = new long[] { 0, 100, 200, 300 };


        if (mCallback != null) {
            mCallback.onNotificationReady(notification, mLayoutType, mAdData.getId());
        }
    }

    public void loadIcon() {
        // Type 1 with a non-empty image URL loads the large image; every other case loads the icon
        // URL and forces type 0, so type 1 with an empty image falls back to the text layout.
        mLayoutType = OuterAdsConfig.getNotificationUiType(mContext);
        String url = null;
        if (mLayoutType == 1 && !TextUtils.isEmpty(mAdData.getImage())) {
            url = mAdData.getImage();
        } else {
            url = mAdData.getUrl();
            mLayoutType = 0;
        }
        // Failure and cancellation still build a notification with the default icon, so the
        // callback runs on every outcome except a load that never starts.
        ImageLoaderHelper.getInstance(mContext).loadImage(url, mImageOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                buildNotification(null);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                buildNotification(bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                buildNotification(null);
            }
        });

    }

    public void setCallback(NotificationShowCallback callback) {
        mCallback = callback;
    }
}
