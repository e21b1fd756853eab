/*
 * Starts the app. Once the platform creates the application, it loads the bundled service
 * properties and builds the preferences, settings, session (ClientConfig) and login database. It
 * then keeps one static instance so that fragments and helpers can reach these objects through
 * getInstance. It also listens to activity lifecycle callbacks and keeps a map of live activities
 * by class. Subclasses supply the login fragment, the default server, the storage provider class
 * and the app info.
 */
package com.evnetia.android.cmis.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.evnetia.android.cmis.app.CmisClientApp;
import com.evnetia.android.cmis.client.auth.BaseFragment;
import com.evnetia.android.cmis.client.config.ClientConfig;
import com.evnetia.android.cmis.client.login.LoginDatabase;
import com.evnetia.android.cmis.client.login.SharedAccessCache;
import com.evnetia.android.cmis.client.storage.BaseStorageProvider;
import com.faba5.android.utils.BaseApplication;
import com.faba5.android.utils.log.Logger;
import com.faba5.android.utils.storage.Storage;
import com.faba5.android.utils.ui.base.ActivityBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app: creates preferences, session and login database at start and hands them out.
 */
public abstract class CmisApplication extends BaseApplication implements Application.ActivityLifecycleCallbacks {

    private static final Logger log = Logger.getLogger(CmisApplication.class);

    /**
     * Stays null until onCreate runs, so getInstance must not be called before the application is
     * created.
     */
    private static CmisApplication instance = null;

    private ClientPreferences preferences;
    private ClientConfig config;
    private ServiceProperties serviceProperties;
    private ClientSettings settings;
    private LoginDatabase database;
    private Storage storage;
    /**
     * Holds at most one activity per class; a second activity of the same class replaces the first
     * one in the map.
     */
    private final Map<Class<?>, ActivityBase> activities = new HashMap<Class<?>, ActivityBase>();

    public static CmisApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so that any code reached from the constructors below already finds the
        // instance.
        instance = this;
        // Without this registration, onActivityCreated and onActivityDestroyed never run and
        // getActivity always returns null.
        registerActivityLifecycleCallbacks(this);
        serviceProperties = new ServiceProperties();
        try (InputStream in = getAssets().open("service.properties")) {
            // If the asset is missing or unreadable, the error is logged and the properties stay
            // empty, so every getIntProperty call falls back to its default.
            serviceProperties.load(in);
        } catch (IOException e) {
            log.error("CmisApplication::onCreate: no service.properties", e);
        }
        preferences = new ClientPreferences(this);
        // Runs before the settings and session are built, so they never read preferences that are
        // being removed.
        preferences.removeDeprecatedPreferences(this);
        settings = new ClientSettings(this);
        config = new ClientConfig(this);
        database = LoginDatabase.create(this);
        // Seeds the login form's server only when no URL is stored yet, so a URL the user saved is
        // never overwritten.
        if (preferences.getStoredLoginUrl() == null && getDefaultServerUrl() != null) {
            preferences.setStoredLoginUrl(getDefaultServerUrl());
        }
        // Runs last, after the session exists.
        CmisClientApp.getInstance().initApm();
    }

    public ClientConfig getClientConfig() {
        return config;
    }

    public ClientPreferences getPreferences() {
        return preferences;
    }

    public ServiceProperties getServiceProperties() {
        return serviceProperties;
    }

    public ClientSettings getSettings() {
        return settings;
    }

    /**
     * The settings handed to the telemetry agent; entry 0 identifies this app.
     */
    public Map<Long, String> getApmSettings() {
        Map<Long, String> apmSettings = new HashMap<Long, String>();
        // Formed as package, versionName and versionCode joined by "/". For example, versionName
        // 2.1 and versionCode 57 give "<package>/2.1/57".
        apmSettings.put(0L, getPackageName() + "/" + getAppVersion() + "/" + getAppBuild());
        return apmSettings;
    }

    public LoginDatabase getDatabase() {
        return database;
    }

    /**
     * An instance of getStorageProviderClass, made on first use.
     */
    public synchronized Storage getStorage() {
        // Built lazily under the object's lock, so concurrent first calls create a single
        // instance. The provider class needs a public no-argument constructor; a reflection
        // failure is rethrown unchecked.
        if (storage == null) {
            try {
                storage = getStorageProviderClass().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return storage;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * The live (created, not yet destroyed) activity of that class, else null.
     */
    public ActivityBase getActivity(Class<? extends ActivityBase> activityClass) {
        return activities.get(activityClass);
    }

    public String getSharedPermissionName() {
        return getPackageName() + ".permission.SHARED_ACCESS";
    }

    private PackageInfo getPackageInfo() {
        try {
            // The app's own package is always installed, so a NameNotFoundException here is
            // rethrown unchecked instead of being declared.
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    public String getAppVersion() {
        return getPackageInfo().versionName;
    }

    public String getAppBuild() {
        // The numeric versionCode, given as a string.
        return String.valueOf(getVersionCode());
    }

    /**
     * A certificate login made with the old encryption no longer holds: the session logs in anew.
     */
    public void onCertificateEncryptionChanged() {
        if (config != null) {
            config.clearLoginState();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof ActivityBase) {
            // Only ActivityBase subclasses are tracked, keyed by their runtime class.
            activities.put(activity.getClass(), (ActivityBase) activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The two-argument remove deletes the entry only while it still maps to this very
        // instance. A newer activity of the same class that was created before this one is
        // destroyed therefore stays in the map.
        activities.remove(activity.getClass(), activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public abstract SharedAccessCache.AppInfo getAppInfo();

    public abstract Class<? extends BaseFragment> getLoginFragmentClass();

    public abstract String getDefaultServerUrl();

    public abstract Class<? extends BaseStorageProvider> getStorageProviderClass();
}
