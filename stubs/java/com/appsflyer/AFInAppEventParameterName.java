package com.appsflyer;

/**
 * Stand-in for the AppsFlyer attribution service's event parameter names.
 */
public class AFInAppEventParameterName {
    public static final String LEVEL = "af_level";
}
