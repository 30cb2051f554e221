package com.daldato.outerads.ad.notification;

import android.app.Notification;

/**
 * Gets the notification NotificationAdBuilder built, with the layout type it shows and the
 * item's image id.
 */
public interface NotificationShowCallback {
    /**
     * imageId is the item's id, as NotificationAdData keeps it.
     */
    void onNotificationReady(Notification notification, int uitype, int imageId);
}
