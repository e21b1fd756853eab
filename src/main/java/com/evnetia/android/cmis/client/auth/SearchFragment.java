package com.evnetia.android.cmis.client.auth;

import android.os.Message;
import android.view.View;

import com.evnetia.android.cmis.client.ClientResources;

/**
 * The main screen showing a search that another app asked for (message 5: {name, product, dataText}).
 */
public class SearchFragment extends MainFragment {

    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        View view = getView();
        if (msg.what == 5 && msg.obj instanceof String[] && view != null) {
            show(view, ClientResources.id.tv_search, ClientResources.string.StrSearch, String.join(" ", (String[]) msg.obj));
        }
        return true;
    }
}
