/*
 * Gives the app's fragments a common message loop. A handler on the main looper calls back into
 * handleMessage, so the session can report login progress from its background thread: 1001 shows
 * the progress view, 1002 switches to the main screen, and 1003 hides the progress view and shows
 * a failed login's error. setLoginData hands credentials to the session and starts the login with
 * this handler. The class also tracks whether the fragment is resumed or was recreated from saved
 * state, and offers action bar helpers that do nothing while the fragment is detached.
 */
package com.evnetia.android.cmis.client.auth;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.security.KeyChainAliasCallback;
import android.widget.SpinnerAdapter;

import com.evnetia.android.cmis.client.CmisApplication;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.config.ClientConfig;
import com.faba5.android.utils.net.errors.AuthenticationException;
import com.faba5.android.utils.ui.UiMessage;

import java.net.MalformedURLException;
import java.util.List;

/**
 * Base of the app's fragments: messages from the session arrive at handleMessage (1001 login started, 1002 login
 * succeeded, 1003 login ended, its obj the error of a failed login, 1004 state changed, 2005 refresh).
 */
public abstract class BaseFragment extends Fragment implements Handler.Callback {

    /** True while the fragment is resumed. */
    protected boolean active = false;
    /**
     * True from a recreation with saved state until the first onPause.
     */
    private boolean restoring = false;
    private Handler handler;

    public Handler getHandler() {
        // Created on first use and bound to the main looper, so messages sent from any thread are
        // handled on the UI thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), this);
        }
        return handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoring = savedInstanceState != null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 1004 is queued and handled later; the base switch ignores it, and subclasses may react
        // to it.
        notifyInitialized();
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    public void onPause() {
        active = false;
        // Cleared here, so after the first pause the fragment no longer counts as restoring.
        restoring = false;
        super.onPause();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Codes without a case, such as 1004 or 2005, fall through without effect. The method
        // always returns true, so the handler takes every message as handled.
        switch (msg.what) {
            case 1001:
                setLoading(true);
                break;
            case 1002:
                // The activity is null while the fragment is detached, for example when the login
                // finishes after the user left the screen.
                if (getClientActivity() != null) {
                    getClientActivity().navigate(MainActivity.NAVIGATE_MAIN);
                }
                break;
            case 1003:
                setLoading(false);
                // On success obj is null, so only the progress view is hidden.
                if (msg.obj instanceof Throwable && getClientActivity() != null) {
                    onError((Throwable) msg.obj);
                }
                break;
        }
        return true;
    }

    protected void onError(Throwable error) {
        getClientActivity().showMessage(new UiMessage(UiMessage.Type.Error, error));
    }

    /**
     * Overridden by the login fragment; a failed login's error goes to onError as it is.
     */
    public boolean onCertificateProblems(List<AuthenticationException> problems) {
        return true;
    }

    protected void setupActionBar() {
        setTitleEnabled(true);
    }

    /**
     * Called once the fragment's activity is created.
     */
    public void notifyInitialized() {
        getHandler().sendEmptyMessage(1004);
    }

    public void loginWithCredentials(String serverUrl, String certificate, String username, String password) {
        // Reorders the arguments. The URL comes first here but last in setLoginData, and the
        // certificate moves behind the password.
        setLoginData(username, password, certificate, serverUrl);
    }

    /**
     * Hands the login data to the session and starts the login.
     */
    protected void setLoginData(String user, String password, String certificate, String url) {
        ClientConfig config = getClientConfig();
        try {
            // A malformed URL is thrown before the session is cleared, so the earlier login data
            // stays and no login is started.
            config.setLoginData(user, password, certificate, url);
        } catch (MalformedURLException e) {
            onError(e);
            return;
        }
        // Sends 1001 at once; the rest arrives through this fragment's handler.
        config.login(getHandler());
    }

    public MainActivity getClientActivity() {
        return (MainActivity) getActivity();
    }

    public ClientConfig getClientConfig() {
        return CmisApplication.getInstance().getClientConfig();
    }

    /**
     * The key chain answers on another thread; the answer is handed to this fragment on the main thread.
     */
    public KeyChainAliasCallback getAliasCallback() {
        // The cast fails with a ClassCastException unless the concrete fragment implements
        // KeyChainAliasCallback.
        final KeyChainAliasCallback target = (KeyChainAliasCallback) this;
        return new KeyChainAliasCallback() {
            @Override
            public void alias(final String alias) {
                // Posting to the main-looper handler delivers the alias on the UI thread, whatever
                // thread the key chain answered on.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        target.alias(alias);
                    }
                });
            }
        };
    }

    public boolean isLockEnabled() {
        // True whenever the application holds a session, which is the case after onCreate.
        return getClientConfig() != null;
    }

    public boolean isRestoring() {
        return restoring;
    }

    public void setLoading(boolean loading) {
        if (getClientActivity() != null) {
            getClientActivity().setLoading(loading);
        }
    }

    private ActionBar getActionBar() {
        // Null while detached, which makes each helper below do nothing.
        return getActivity() != null ? getActivity().getActionBar() : null;
    }

    public void setHomeEnabled(boolean enabled) {
        if (getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(enabled);
        }
    }

    public void setTitleEnabled(boolean enabled) {
        if (getActionBar() != null) {
            getActionBar().setDisplayShowTitleEnabled(enabled);
        }
    }

    public void setNavigationMode(int mode, SpinnerAdapter adapter, ActionBar.OnNavigationListener listener) {
        if (getActionBar() != null) {
            getActionBar().setNavigationMode(mode);
            // A null adapter only sets the mode and leaves the list callbacks as they were.
            if (adapter != null) {
                getActionBar().setListNavigationCallbacks(adapter, listener);
            }
        }
    }

    public void setTitle(int resId) {
        if (getActionBar() != null) {
            getActionBar().setTitle(resId);
        }
    }
}
