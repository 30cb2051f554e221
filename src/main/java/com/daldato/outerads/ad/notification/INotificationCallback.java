package com.daldato.outerads.ad.notification;

import com.duapps.ad.video.AdResult;

/**
 * Gets the result of the video played from a notification tap.
 */
public interface INotificationCallback {
    /**
     * Gets the AdResult as the video module reports it; nothing here interprets it.
     */
    void result(AdResult result);
}
