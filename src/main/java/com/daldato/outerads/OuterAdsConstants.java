package com.daldato.outerads;

/**
 * One value is both the placement id and the notification id, so changing it changes both.
 */
public class OuterAdsConstants {
    /** The placement id of the notification ads' video, also the id of their notification. */
    public static final int VIDEO_SID = 10001;
}
