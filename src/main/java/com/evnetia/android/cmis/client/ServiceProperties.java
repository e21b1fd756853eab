package com.evnetia.android.cmis.client;

import java.util.Properties;

/**
 * The service settings shipped with the app (assets/service.properties).
 */
public class ServiceProperties extends Properties {

    /**
     * The default also for a value that is not a number.
     */
    public int getIntProperty(String key, int defaultValue) {
        try {
            return Integer.parseInt(getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
