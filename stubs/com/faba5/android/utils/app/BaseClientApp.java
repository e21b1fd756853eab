// Stand-in for the faba5 Android utils library's BaseClientApp: the members this app calls.
package com.faba5.android.utils.app;

import com.faba5.android.utils.BaseApplication;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds what the telemetry (APM) agent was given. A null or empty url runs the agent disabled.
 */
public abstract class BaseClientApp {
    private String telemetryUrl;
    private String telemetrySettings;
    private boolean telemetryStarted;

    protected void initTelemetry(String url, String settings) {
        checkUrl(url);
        telemetryUrl = url;
        telemetrySettings = settings;
        telemetryStarted = true;
    }

    protected void reinitTelemetry(String url) {
        checkUrl(url);
        telemetryUrl = url;
    }

    protected abstract BaseApplication getBaseApplication();

    public String getTelemetryUrl() {
        return telemetryUrl;
    }

    public String getTelemetrySettings() {
        return telemetrySettings;
    }

    public boolean isTelemetryStarted() {
        return telemetryStarted;
    }

    /** A real agent refuses an endpoint that is not an absolute URL. */
    private static void checkUrl(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid telemetry url: " + url, e);
        }
    }
}
