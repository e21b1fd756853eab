/*
 * Tests of SharedAccessService called as a sibling app would call it, through its AIDL interface,
 * against a local CMIS server. Each test binds the service, passes C as the last argument of every
 * call, and checks what the calls leave behind: stored accesses, cache entries, the shared entry,
 * the repaint flag in preferences, and the main screen's text. The last test registers the shared
 * permission at normal protection level. It then expects each write to change nothing and each
 * read to return null or false.
 */
package com.evnetia.android.cmis.client.service;

import static com.evnetia.android.cmis.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.*;
import android.widget.TextView;
import cmis.server.CmisBrowserServer;
import com.evnetia.android.cmis.client.CmisApplication;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.auth.access.SharedAccessEntry;
import com.evnetia.android.cmis.client.config.ClientConfig;
import com.evnetia.android.cmis.client.login.SharedAccessCache;
import com.evnetia.android.cmis.client.login.SharedAccessCache.AccessInfo;
import com.evnetia.android.cmis.client.service.aidl.ISharedService;
import com.evnetia.android.cmis.evnetia_folio.R;
import com.evnetia.linkutils.CacheEntry;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedAccessServiceTest {
    static final byte[] C = {1};
    CmisBrowserServer srv;
    CmisApplication app;

    /**
     * Lets refreshed take a lambda whose service call throws the checked RemoteException.
     */
    interface Call { void run() throws Exception; }

    @Before
    public void up() throws Exception {
        // Each test gets a fresh server, which down stops again.
        srv = startServer();
        app = CmisApplication.getInstance();
    }

    @After
    public void down() {
        srv.stop();
    }

    /** The service as a sibling app sees it: no local interface, so calls go through the Proxy and Parcels. */
    ISharedService bind() {
        Intent i = new Intent(SharedAccessService.SHARED_SERVICE_ACTION).setPackage(app.getPackageName());
        // Each bind creates a new service instance, so a read through a second bind shows state
        // that was persisted, not state held by one instance.
        IBinder b = Robolectric.buildService(SharedAccessService.class, i).create().get().onBind(i);
        return ISharedService.Stub.asInterface(new Binder() {
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return b.transact(code, data, reply, flags);
            }
        });
    }

    MainActivity main() throws Exception {
        MainActivity a = startApp().get();
        login(a, srv.getUrl(), "alice", "alice-secret");
        // The login's access becomes current only after the session's work, so the test waits for
        // it before going on.
        waitFor(() -> SharedAccessCache.getCurrent() != null);
        return a;
    }

    /**
     * The flag the service sets when it stores something new; tests clear it with
     * disableRepaintOnResume to see whether a later call sets it again.
     */
    boolean marked() {
        return app.getPreferences().isRepaintOnResume();
    }

    /**
     * True only if the call redrew tv_user. The call runs on the test thread, which Robolectric
     * treats as the main thread, so no looper idling is needed.
     */
    static boolean refreshed(MainActivity a, Call c) throws Exception {
        TextView t = a.findViewById(R.id.tv_user);
        t.setText("x");
        c.run();
        return t.getText().toString().equals("User: alice");
    }

    /**
     * A mutable list built from the arguments, to compare by equality with the lists the service
     * returns.
     */
    static <T> List<T> l(T... e) {
        return new ArrayList<>(List.of(e));
    }

    @Test
    public void cacheEntriesPersistOnlyNewOnesAndRefresh() throws Exception {
        ISharedService s = bind();
        CacheEntry e1 = new CacheEntry(null, "u1", "n1"), e2 = new CacheEntry(null, "u2", "n2"),
                e3 = new CacheEntry(null, "u3", "n3");
        // Storing two new entries sets the flag; adding e2 again stores nothing and leaves it
        // clear.
        s.addCacheEntries(l(e1, e2), C);
        assertEquals(l(e1, e2), s.getCacheEntries(C));
        assertTrue(marked());
        app.getPreferences().disableRepaintOnResume();
        s.addCacheEntries(l(e2), C);
        assertFalse(marked());
        MainActivity a = main();
        TextView t = a.findViewById(R.id.tv_user);
        t.setText("x"); // a sibling's call on a binder thread: refresh() hands itself to the main thread
        // get() waits until the call has finished on the other thread. The lambda returns null so
        // that it is a Callable and may throw.
        Executors.newSingleThreadExecutor().submit(() -> { s.addCacheEntries(l(e2, e3), C); return null; }).get();
        assertEquals("x", t.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("User: alice", t.getText().toString());
        // e2 is not duplicated, and e3 is appended after the stored entries.
        assertEquals(l(e1, e2, e3), bind().getCacheEntries(C));
        // With the main screen running, the new entry refreshes the screen and leaves the flag
        // clear.
        assertFalse(marked());
    }

    @Test
    public void accessesStoredSwitchedAndUpdated() throws Exception {
        ISharedService s = bind();
        AccessInfo a1 = new AccessInfo("http://h1/", "u1", "r1", "t1"), a2 = new AccessInfo("http://h2/", "u2", "r2", "t2"),
                a1n = new AccessInfo("http://h1/", "u1", "r1", "t9"), a3 = new AccessInfo("http://h3/", "u3", "r3", "t3");
        s.storeAccess(a1, C);
        s.storeAccess(a2, C);
        assertEquals(a2, s.getCurrentAccess(C));
        // Storing puts the newest access first and makes it current.
        assertEquals(l(a2, a1), s.getAllAccesses(C));
        s.setCurrentAccess(a1, C);
        assertEquals(a1, s.getCurrentAccess(C));
        assertEquals("http://h1/", app.getPreferences().getCloudServiceUrl());
        assertTrue(marked());
        // a1n has a1's server, user and repository, so it replaces a1's token and stays current.
        // a3 is unknown, so it is stored at the front without becoming current.
        s.updateAccess(a1n, C);
        s.updateAccess(a3, C);
        assertEquals(a1n, s.getCurrentAccess(C));
        assertEquals(l(a3, a1n, a2), s.getAllAccesses(C));
        MainActivity a = main();
        assertTrue(refreshed(a, () -> s.setCurrentAccess(a2, C)));
        assertEquals(a2, SharedAccessCache.getCurrent());
        // Switching to the access that is already current redraws nothing.
        assertFalse(refreshed(a, () -> s.setCurrentAccess(a2, C)));
    }

    @Test
    public void sharedEntryLoadedAndSaved() throws Exception {
        ISharedService s = bind();
        assertNull(s.getSharedEntry(C));
        SharedAccessEntry e = new SharedAccessEntry("http://h/", "o1", "doc");
        s.setSharedEntry(e, C);
        assertEquals(e, bind().getSharedEntry(C));
    }

    @Test
    public void sessionConnectedActivatedAndCheckAccess() throws Exception {
        ISharedService s = bind();
        ClientConfig c = app.getClientConfig();
        // Login data alone does not connect; activate starts the connection on the session's own
        // thread.
        c.setLoginData("alice", "alice-secret", null, srv.getUrl());
        assertFalse(s.isConnected(C));
        assertTrue(s.activate(C));
        waitFor(c::isConnected);
        assertTrue(s.isConnected(C));
        assertTrue(s.checkAccess(1, C));
        // Of the three values, only 1 is accepted while connected.
        assertFalse(s.checkAccess(0, C) || s.checkAccess(2, C));
    }

    @Test
    public void setSearchShownOnMainScreen() throws Exception {
        MainActivity a = main();
        bind().setSearch("n", "p", "t", C);
        // The search reaches the fragment as a message on the main looper, and idleFor runs the
        // messages due within 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Search: n p t", ((TextView) a.findViewById(R.id.tv_search)).getText().toString());
    }

    @Test
    public void everyCallRefusesWhenPermissionNotSignature() throws Exception {
        MainActivity a = main();
        SharedAccessEntry e = new SharedAccessEntry("h", "o", "n");
        // State stored before the refused calls, to compare with afterwards.
        e.save(app, 0);
        CacheEntry c = new CacheEntry(null, "u", "n");
        CacheEntry.save(app, l(c));
        // The app's shared permission is declared by another package at normal level, so every
        // call of the service refuses.
        PermissionInfo p = new PermissionInfo();
        p.name = app.getSharedPermissionName();
        p.packageName = "evil";
        p.protectionLevel = PermissionInfo.PROTECTION_NORMAL;
        shadowOf(app.getPackageManager()).addPermissionInfo(p);
        ISharedService s = bind();
        List<AccessInfo> all = SharedAccessCache.getAll();
        AccessInfo x = new AccessInfo("http://x/", "x", "x", "x");
        s.storeAccess(x, C);
        s.setCurrentAccess(x, C);
        s.updateAccess(x, C);
        s.addCacheEntries(l(new CacheEntry(null, "v", "v")), C);
        s.setSharedEntry(new SharedAccessEntry("x", "x", "x"), C);
        s.setSearch("n", "p", "t", C);
        // The login data is valid, so only the refused activate keeps the session from connecting.
        app.getClientConfig().setLoginData("alice", "alice-secret", null, srv.getUrl());
        s.activate(C);
        // Waits for any background task scheduled so far, so a connection started by activate
        // would already show.
        drain();
        assertFalse(app.getClientConfig().isConnected());
        assertEquals(all, SharedAccessCache.getAll());
        assertEquals(l(c), CacheEntry.load(app, null));
        assertEquals(e, SharedAccessEntry.load(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("", ((TextView) a.findViewById(R.id.tv_search)).getText().toString());
        assertFalse(marked() || s.isConnected(C) || s.checkAccess(1, C));
        assertNull(s.getCacheEntries(C));
        assertNull(s.getCurrentAccess(C));
        assertNull(s.getAllAccesses(C));
        assertNull(s.getSharedEntry(C));
    }
}
