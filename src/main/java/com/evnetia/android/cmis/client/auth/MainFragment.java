/*
 * Shows which server, user and repository the session is connected to, and offers the settings
 * screen in the options menu. refresh reads the session and writes each line through a string
 * pattern; when called off the UI thread, it sends itself message 2005 so that the handler reruns
 * it on the UI thread. The view is refreshed when it is created, on 2005, and on resume when the
 * preferences ask for a repaint.
 */
package com.evnetia.android.cmis.client.auth;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetia.android.cmis.client.ClientPreferences;
import com.evnetia.android.cmis.client.ClientResources;
import com.evnetia.android.cmis.client.CmisApplication;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.config.ClientConfig;
import com.faba5.android.utils.views.RadioGroupUtils;

import java.text.MessageFormat;

/**
 * The main screen after login: what the session is connected to.
 */
public class MainFragment extends BaseFragment {

    private static final int MENU_SETTINGS = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the settings item does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ClientResources.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view now exists, so refresh finds it.
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
        ClientPreferences preferences = CmisApplication.getInstance().getPreferences();
        // The flag is cleared after one repaint, so later resumes do not refresh again until it is
        // set anew.
        if (preferences.isRepaintOnResume()) {
            refresh();
            preferences.disableRepaintOnResume();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class runs first, so the login messages 1001 to 1003 keep working here.
        super.handleMessage(msg);
        if (msg.what == 2005) {
            refresh();
        }
        return true;
    }

    /**
     * Shows the session's server, user and repository anew; called off the main thread, hands itself to it (2005).
     */
    public void refresh() {
        // Views may only be changed on the UI thread; the handler runs on the main looper and
        // calls refresh again there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            getHandler().sendEmptyMessage(2005);
            return;
        }
        View view = getView();
        ClientConfig config = getClientConfig();
        // Before onCreateView or after the view is destroyed there is nothing to show.
        if (view == null || config == null) {
            return;
        }
        ClientConfig.Repository repository = config.getRepository();
        show(view, ClientResources.id.tv_server, ClientResources.string.StrConnectedServer, config.getUrl());
        show(view, ClientResources.id.tv_user, ClientResources.string.StrConnectedUser, config.getUsername());
        show(view, ClientResources.id.tv_repository, ClientResources.string.StrConnectedRepository,
                repository != null ? repository.getName() + " (" + repository.getId() + ")" : null);
    }

    protected void show(View view, int id, int format, Object value) {
        // A null value becomes "-", so MessageFormat never prints "null".
        RadioGroupUtils.setText((TextView) view.findViewById(id),
                MessageFormat.format(getString(format), value != null ? value.toString() : "-"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, ClientResources.string.StrSettings);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            // Places the settings screen on the back stack above this fragment.
            getClientActivity().navigate(MainActivity.NAVIGATE_SETTINGS);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
