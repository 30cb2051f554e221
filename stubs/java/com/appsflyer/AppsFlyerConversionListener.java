package com.appsflyer;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer attribution service's conversion listener; the stand-in service
 * has no conversion data, so it calls none of these.
 */
public interface AppsFlyerConversionListener {
    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
