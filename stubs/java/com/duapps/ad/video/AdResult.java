package com.duapps.ad.video;

/**
 * Stand-in for the rewarded-video ad service's result of one play (an outside service, not
 * served here); the code here only passes it on.
 */
public class AdResult {
}
