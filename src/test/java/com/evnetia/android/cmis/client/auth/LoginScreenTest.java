/*
 * Drives `MainActivity`'s login screen against a local CMIS server that is started before, and
 * stopped after, every test. It covers basic and certificate logins, failure messages, field
 * checks, saved credentials with auto-login, the autocomplete login history, login methods taken
 * from the stored app configuration, and rotation. The helpers read the whole form as
 * `url|user|password|method value|checkbox`, so one `assertEquals` checks every field. They also
 * run the main looper after each UI action so that posted work has run before anything is
 * asserted.
 */
package com.evnetia.android.cmis.client.auth;

import static com.evnetia.android.cmis.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.*;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import cmis.server.CmisBrowserServer;
import com.evnetia.android.cmis.client.*;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.config.ClientConfig;
import com.evnetia.android.cmis.client.login.SharedAccessCache;
import com.evnetia.android.cmis.evnetia_folio.R;
import com.faba5.android.utils.config.mobile.model.OrderSettings;
import com.faba5.android.utils.server.config.login.LoginMethod;
import java.net.*;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    CmisBrowserServer s;
    String u;

    @Before
    public void up() throws Exception {
        s = startServer();
        u = s.getUrl();
    }

    @After
    public void down() {
        s.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ClientPreferences p() {
        return CmisApplication.getInstance().getPreferences();
    }

    static ClientConfig c() {
        return CmisApplication.getInstance().getClientConfig();
    }

    static String tx(View a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the fields from the content frame so that they come from the form currently shown.
     */
    static String form(MainActivity a) {
        View v = a.findViewById(R.id.fl_content);
        return tx(v, R.id.et_url) + "|" + tx(v, R.id.et_username) + "|" + tx(v, R.id.et_password) + "|"
                + ((LoginMethod) sp(a).getSelectedItem()).getValue() + "|" + box(a).isChecked();
    }

    static Spinner sp(MainActivity a) {
        return a.findViewById(R.id.s_loginmethod);
    }

    static CheckBox box(MainActivity a) {
        return a.findViewById(R.id.cb_save_credentials);
    }

    static int vis(MainActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static void click(MainActivity a) {
        a.findViewById(R.id.btn_login).performClick();
        idle();
    }

    /**
     * Asserts that the current fragment is a new `BasicAuthFragment`, meaning the form was
     * rebuilt, and returns it as the reference for the next call; the first call passes null.
     */
    static Object fresh(MainActivity a, Object f) {
        idle();
        Object g = a.getCurrentFragment();
        assertTrue(g != f && g instanceof BasicAuthFragment);
        return g;
    }

    static void relog(MainActivity a, String url, String user, String pw) throws Exception {
        // Navigation target 1 is the login screen here, as the login that follows requires.
        a.navigate(1);
        idle();
        login(a, url, user, pw);
    }

    @Test // basic login saves credentials, sets auto-login, shares the access, shows main screen
    public void basicLogin() throws Exception {
        MainActivity a = startApp().get();
        // With the checkbox ticked, the name and password are saved, the stored password differs
        // from its plaintext, and auto-login is switched on.
        box(a).setChecked(true);
        login(a, u, "alice", "alice-secret");
        assertEquals("main", c().getRepository().getId());
        assertArrayEquals(new String[]{"alice", "alice-secret", u, "1", "true"}, p().getSavedCredentials(a));
        assertNotEquals("alice-secret", p().getString("preference_str_login_password", null));
        assertTrue(p().isLoginAuto());
        // The shared access is published asynchronously. Its token is `Basic` followed by the
        // Base64 of `user:password`.
        waitFor(() -> SharedAccessCache.getCurrent() != null);
        SharedAccessCache.AccessInfo i = SharedAccessCache.getCurrent();
        assertEquals(u + " alice main Basic " + Base64.getEncoder().encodeToString("alice:alice-secret".getBytes()),
                i.getServerUrl() + " " + i.getUserName() + " " + i.getRepositoryId() + " " + i.getAuthToken());
    }

    @Test // wrong password and a server that fails show the message and the login form again; fields off meanwhile
    public void failedLogins() throws Exception {
        MainActivity a = startApp().get();
        Object f = fresh(a, null);
        fillLogin(a, u, "alice", "wrong");
        click(a);
        waitFor(() -> shownToastCount() == 1);
        assertEquals("The server refused the login (HTTP 401)", getTextOfLatestToast());
        // A refused login leaves no user name in the client config.
        assertNull(c().getUsername());
        f = fresh(a, f);
        View b = a.findViewById(R.id.btn_login);
        // The socket accepts one connection on a free port and then closes it, which keeps the
        // login pending for as long as needed. Meanwhile the test checks that the button and URL
        // field are disabled and the spinner is visible. The nine-second timeout bounds the wait
        // in `accept`.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ss.setSoTimeout(9000);
            fillLogin(a, "http://127.0.0.1:" + ss.getLocalPort() + "/", "alice", "x");
            click(a);
            assertFalse(b.isEnabled() || a.findViewById(R.id.et_url).isEnabled());
            assertEquals(View.VISIBLE, vis(a, R.id.pb_loading));
            ss.accept().close();
        }
        // The closed connection makes the login fail: a second message is shown, the button is
        // enabled again, the form is rebuilt and the spinner is gone.
        waitFor(() -> shownToastCount() == 2);
        assertTrue(b.isEnabled());
        fresh(a, f);
        assertEquals(View.GONE, vis(a, R.id.pb_loading));
    }

    @Test // a blank field and a URL that is not one are refused with a toast; the footer shows this year
    public void fieldChecks() {
        MainActivity a = startApp().get();
        // The footer's year comes from the current calendar, so this holds in any year.
        assertEquals("\u00a9 " + Calendar.getInstance().get(Calendar.YEAR) + " Evnetia. All rights reserved.",
                tx(a.findViewById(R.id.fl_content), R.id.tv_footer));
        // A user name of a single space counts as blank and gives the basic-auth failure message;
        // a URL without a scheme gives the malformed-URL message. Each case adds exactly one
        // toast.
        String[][] in = {{u, " ", "pw"}, {"nonsense", "alice", "pw"}};
        for (int n = 0; n < 2; n++) {
            fillLogin(a, in[n][0], in[n][1], in[n][2]);
            click(a);
            assertEquals(n + 1, shownToastCount());
            assertEquals(a.getString(n < 1 ? R.string.StrErrBasicAuthenticationFailed : R.string.StrErrMalformedUrl),
                    getTextOfLatestToast());
        }
    }

    @Test // saved credentials log in by themselves, fill the next form, are offered once; unchecking clears
    public void savedCredentials() throws Exception {
        MainActivity a = startApp().get();
        box(a).setChecked(true);
        login(a, u, "alice", "alice-secret");
        // Clearing the session and starting the app again makes the saved credentials log in by
        // themselves.
        c().clearLoginState();
        MainActivity b = startApp().get();
        waitFor(() -> b.findViewById(R.id.tv_server) != null && c().isConnected());
        c().clearLoginState();
        p().setLoginAuto(false);
        p().setLoginMethod(2);
        p().setChooseCertificate("k");
        MainActivity d = startApp().get();
        // With auto-login off, the next form is prefilled from the saved values and the stored
        // method 2. Typing `a` offers the saved user once.
        assertEquals(u + "|alice|alice-secret|2|true", form(d));
        offered(d, R.id.et_username, "a", 1);
        // Unticking the box drops the saved password and the chosen certificate alias.
        box(d).setChecked(false);
        assertNull(p().getSavedCredentials(d)[1]);
        assertNull(p().getChooseCertificate());
    }

    @Test // a refused auto-login shows its message once and waits for the user
    public void refusedAutoLoginNotRepeated() throws Exception {
        // The wrong password is saved with auto-login on. After the first message, the sleep and
        // idle would reveal a second attempt as a second toast.
        p().saveLoginCredentials("alice", "wrong", u, 1, true, startApp().get());
        p().setLoginAuto(true);
        startApp();
        waitFor(() -> shownToastCount() > 0);
        Thread.sleep(300);
        idle();
        assertEquals(1, shownToastCount());
    }

    @Test // certificate block, key chain chooser, alias callback logs in with the alias, with auto-login the
    // saved alias logs in without the chooser; empty alias clears
    public void certificateLogin() throws Exception {
        MainActivity a = startApp().get();
        type(a, R.id.et_url, u);
        // Method entry 1 shows the certificate block and hides the basic one; a click then opens
        // the key chain chooser instead of logging in.
        sp(a).setSelection(1);
        idle();
        assertEquals(View.VISIBLE, vis(a, R.id.ll_login_cert));
        assertEquals(View.GONE, vis(a, R.id.ll_login_basic));
        click(a);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.keychain.CHOOSER", chooser.getAction());
        // The chooser's URI carries the server's host and port.
        assertEquals(new URL(u).getAuthority(), chooser.getParcelableExtra("uri", Uri.class).getAuthority()); // host and port
        ((BasicAuthFragment) a.getCurrentFragment()).getAliasCallback().alias("k");
        waitFor(() -> shownToastCount() == 1);
        assertEquals("k", p().getChooseCertificate());
        assertEquals("No key for certificate k", getTextOfLatestToast());
        // With auto-login on, a saved alias is used directly, so no chooser is started.
        p().setLoginAuto(true);
        type(a, R.id.et_url, u);
        sp(a).setSelection(1);
        click(a);
        assertNull(shadowOf(a).getNextStartedActivity());
        waitFor(() -> shownToastCount() == 2);
        assertEquals("No key for certificate k", getTextOfLatestToast());
        // Login data is set first so that the blank alias can be seen to clear both the stored
        // alias and the user name.
        c().setLoginData("x", "y", null, u);
        ((BasicAuthFragment) a.getCurrentFragment()).getAliasCallback().alias(" ");
        idle();
        assertNull(p().getChooseCertificate());
        assertNull(c().getUsername());
    }

    @Test // login history offers users and servers newest first, no duplicates, limited; a tap on one fills
    public void loginHistory() throws Exception {
        CmisBrowserServer s2 = startServer();
        String v = s2.getUrl();
        MainActivity a = startApp().get();
        login(a, u, "alice", "alice-secret");
        // Without the checkbox, no user name is saved and auto-login stays off, yet each login is
        // still added to the history.
        assertNull(p().getSavedCredentials(a)[0]);
        assertFalse(p().isLoginAuto());
        relog(a, v, "bob", "bob-secret");
        relog(a, v, "alice", "alice-secret");
        relog(a, u, "alice", "alice-secret");
        a.navigate(1);
        // History, newest first: alice@u, alice@v, bob@v, alice@u. The duplicate alice@u appears
        // once, so typing `a` gives alice@u then alice@v.
        ListAdapter n = offered(a, R.id.et_username, "a", 2);
        assertEquals("alice" + u + "alice" + v, row(a, n, 0) + row(a, n, 1));
        assertEquals("bob" + v, row(a, offered(a, R.id.et_username, "b", 1), 0));
        ListAdapter w = offered(a, R.id.et_url, "h", 2);
        assertEquals(u + v, "" + w.getItem(0) + w.getItem(1));
        ((AutoCompleteTextView) a.findViewById(R.id.et_username)).showDropDown();
        type(a, R.id.et_password, "x");
        ListView d = (ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        d.performItemClick(d.getChildAt(0), 0, 0);
        assertEquals(v + "|bob||1|false", form(a));
        Properties q = CmisApplication.getInstance().getServiceProperties();
        // With a limit of 2, only bob@u and alice@u are kept. Afterwards `b` offers bob@u alone
        // and the URL list holds only u. The property is removed before these reads, so the
        // history was cut when it was written.
        q.setProperty("login.autocomplete.limit", "2");
        login(a, u, "bob", "bob-secret");
        drain();
        q.remove("login.autocomplete.limit");
        a.navigate(1);
        assertEquals("bob" + u, row(a, offered(a, R.id.et_username, "b", 1), 0));
        offered(a, R.id.et_url, "h", 1);
        s2.stop();
    }

    /**
     * Runs idle and drain first so that pending history writes finish before typing. It then waits
     * for the filtering, which runs asynchronously, to fill the adapter before checking the count.
     */
    static ListAdapter offered(MainActivity a, int id, String typed, int size) throws Exception {
        idle();
        drain();
        type(a, id, typed);
        ListAdapter n = ((AutoCompleteTextView) a.findViewById(id)).getAdapter();
        waitFor(() -> n.getCount() > 0);
        assertEquals(size, n.getCount());
        return n;
    }

    static String row(MainActivity a, ListAdapter n, int i) {
        // Builds the row view and joins its user and server texts, for example `alice` followed by
        // the URL.
        View r = n.getView(i, null, new FrameLayout(a));
        return tx(r, R.id.tv_user) + tx(r, R.id.tv_server);
    }

    @Test // the methods offered follow the app configuration stored for the URL typed, else {1, 2}
    public void methodsFollowConfiguration() throws Exception {
        // This configuration allows only method 2, so typing its URL leaves a single spinner entry
        // and shows the certificate block. A URL with no stored configuration offers both methods.
        p().saveMobileAppConfiguration(OrderSettings.fromJson(u, new JSONObject("{loginMethods:[2]}")));
        MainActivity a = startApp().get();
        type(a, R.id.et_url, u);
        assertEquals(1, sp(a).getCount());
        assertEquals(u + "|||2|false", form(a));
        assertEquals(View.VISIBLE, vis(a, R.id.ll_login_cert));
        type(a, R.id.et_url, u + "/x");
        assertEquals(2, sp(a).getCount());
    }

    @Test // rotation keeps URL, user, password, method and box
    public void rotation() {
        ActivityController<MainActivity> ac = startApp();
        MainActivity a = ac.get();
        fillLogin(a, u, "alice", "pw");
        sp(a).setSelection(1);
        box(a).setChecked(true);
        idle();
        // `recreate` rebuilds the activity, and the form string shows that every field and the
        // method survived.
        assertEquals(u + "|alice|pw|2|true", form(ac.recreate().get()));
    }
}
