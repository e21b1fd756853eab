/*
 * Gives the client code one place to reach the app's generated resource ids, grouped by resource
 * kind the way the generated class groups them. Each constant is set from the matching generated
 * id, so a resource that is renamed or removed fails the build here. Callers use these names, for
 * example when inflating layouts, finding views and reading strings.
 */
package com.evnetia.android.cmis.client;

import com.evnetia.android.cmis.evnetia_folio.R;

/**
 * The app's resource ids, under the names the client code uses.
 */
public final class ClientResources {

    /**
     * String ids. The StrConnected and StrSearch strings are used as MessageFormat patterns, and
     * the value shown on screen is passed as argument 0.
     */
    public static final class string {
        public static final int StrAppName = R.string.StrAppName;
        public static final int StrErrMalformedUrl = R.string.StrErrMalformedUrl;
        public static final int StrCopyrightLogin = R.string.StrCopyrightLogin;
        public static final int StrErrBasicAuthenticationFailed = R.string.StrErrBasicAuthenticationFailed;
        public static final int StrSettings = R.string.StrSettings;
        public static final int StrConnectedServer = R.string.StrConnectedServer;
        public static final int StrConnectedUser = R.string.StrConnectedUser;
        public static final int StrConnectedRepository = R.string.StrConnectedRepository;
        public static final int StrSearch = R.string.StrSearch;
    }

    /**
     * Layout ids. In the shown code, activity_main is the activity's content view and
     * fragment_main is the main screen's view.
     */
    public static final class layout {
        public static final int activity_main = R.layout.activity_main;
        public static final int fragment_main = R.layout.fragment_main;
        public static final int fragment_basicauth = R.layout.fragment_basicauth;
        public static final int simple_auto_complete_item = R.layout.simple_auto_complete_item;
        public static final int basiclogin_user_item = R.layout.basiclogin_user_item;
        public static final int simple_spinner_dropdown_bright = R.layout.simple_spinner_dropdown_bright;
        public static final int simple_spinner_dropdown_bright_item = R.layout.simple_spinner_dropdown_bright_item;
        public static final int dialog_preference_orderby = R.layout.dialog_preference_orderby;
        public static final int item_dialog_radio_button = R.layout.item_dialog_radio_button;
    }

    /**
     * View ids. fl_content is the container that MainActivity swaps fragments into, pb_loading is
     * the progress view that setLoading shows or hides, and the tv_ ids are the text views of the
     * main screen.
     */
    public static final class id {
        public static final int llmw_login_block = R.id.llmw_login_block;
        public static final int pb_loading = R.id.pb_loading;
        public static final int fl_content = R.id.fl_content;
        public static final int tv_server = R.id.tv_server;
        public static final int tv_user = R.id.tv_user;
        public static final int tv_repository = R.id.tv_repository;
        public static final int tv_search = R.id.tv_search;
        public static final int et_url = R.id.et_url;
        public static final int s_loginmethod = R.id.s_loginmethod;
        public static final int ll_login_basic = R.id.ll_login_basic;
        public static final int ll_login_cert = R.id.ll_login_cert;
        public static final int et_username = R.id.et_username;
        public static final int et_password = R.id.et_password;
        public static final int btn_login = R.id.btn_login;
        public static final int cb_save_credentials = R.id.cb_save_credentials;
        public static final int tv_footer = R.id.tv_footer;
        public static final int tv_text = R.id.tv_text;
        public static final int rg_orderby = R.id.rg_orderby;
        public static final int rg_ordering = R.id.rg_ordering;
        public static final int rb_ascending = R.id.rb_ascending;
        public static final int rb_descending = R.id.rb_descending;
    }

    /**
     * Dimension ids.
     */
    public static final class dimen {
        public static final int basic_authentication_login_block_padding_top = R.dimen.basic_authentication_login_block_padding_top;
    }

    /**
     * XML resource ids; preferences is the XML resource of that name.
     */
    public static final class xml {
        public static final int preferences = R.xml.preferences;
    }
}
