/*
 * Hosts the app's screens in a single content container. On a fresh start it shows the login
 * fragment or, when the session is already connected, the main screen. navigate clears the back
 * stack and swaps the tagged current fragment for the login or main screen, while the settings
 * screen is placed on top of it on the back stack. Fragments reach this activity to switch screens
 * and to show or hide the progress view.
 */
package com.evnetia.android.cmis.client.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import com.evnetia.android.cmis.client.ClientPreferences;
import com.evnetia.android.cmis.client.ClientResources;
import com.evnetia.android.cmis.client.CmisApplication;
import com.evnetia.android.cmis.client.auth.SearchFragment;
import com.evnetia.android.cmis.client.preferences.SettingsFragment;
import com.faba5.android.utils.ui.base.ActivityBase;

/**
 * The launcher: the login fragment until logged in, then the main screen; the settings above it.
 */
public class MainActivity extends ActivityBase {

    /**
     * Targets for navigate; any other value besides 2 and 3 leads to the login screen.
     */
    public static final int NAVIGATE_LOGIN = 1;
    public static final int NAVIGATE_MAIN = 2;
    public static final int NAVIGATE_SETTINGS = 3;

    /**
     * Tags the login or main fragment so it can be found again after the settings screen has
     * replaced it in the container.
     */
    private static final String TAG_CURRENT = "current";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ClientResources.layout.activity_main);
        // After a recreation the fragment manager restores the fragments on its own, and
        // navigating again would replace the restored screen.
        if (savedInstanceState == null) {
            navigate(getApp().getClientConfig().isConnected() ? NAVIGATE_MAIN : NAVIGATE_LOGIN);
        }
    }

    private CmisApplication getApp() {
        return CmisApplication.getInstance();
    }

    public ClientPreferences getPreferences() {
        return getApp().getPreferences();
    }

    /**
     * 1 the login screen, 2 the main screen (a SearchFragment), 3 the settings (back returns to the main screen).
     */
    public void navigate(int target) {
        FragmentManager manager = getFragmentManager();
        if (target == NAVIGATE_SETTINGS) {
            // Added to the back stack, so the back key pops the settings screen and brings back
            // the tagged fragment underneath.
            manager.beginTransaction().replace(ClientResources.id.fl_content, new SettingsFragment())
                    .addToBackStack(null).commit();
            return;
        }
        // Pops every back stack entry first, so an open settings screen does not stay below the
        // new screen.
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment fragment;
        try {
            // The login fragment class comes from the application subclass and needs a public
            // no-argument constructor.
            fragment = target == NAVIGATE_MAIN ? new SearchFragment() : getApp().getLoginFragmentClass().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The commit runs asynchronously, so getContentFragment may still return the old fragment
        // right after this call.
        manager.beginTransaction().replace(ClientResources.id.fl_content, fragment, TAG_CURRENT).commit();
    }

    /**
     * Shows the login form anew.
     */
    public void reload() {
        navigate(NAVIGATE_LOGIN);
    }

    public void setLoading(boolean loading) {
        // Requires the activity_main layout to contain pb_loading; GONE also frees the view's
        // space.
        findViewById(ClientResources.id.pb_loading).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * The fragment on screen.
     */
    public Fragment getContentFragment() {
        // Returns the settings screen while it is open.
        return getFragmentManager().findFragmentById(ClientResources.id.fl_content);
    }

    /**
     * The login or main fragment, also while the settings stand above it.
     */
    public Fragment getCurrentFragment() {
        return getFragmentManager().findFragmentByTag(TAG_CURRENT);
    }
}
