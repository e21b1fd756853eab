package com.evnetia.android.cmis.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import cmis.server.CmisBrowserServer;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.task.BackgroundTask;
import com.evnetia.android.cmis.evnetia_folio.R;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Shared by the tests: the CMIS server stand-in, starting the app, and waiting for the session's background work. */
public final class TestSupport {

    /** A CMIS server stand-in on a free port of 127.0.0.1 (users alice and bob of stubs/cmis/server/users.properties). */
    public static CmisBrowserServer startServer() throws Exception {
        CmisBrowserServer server = new CmisBrowserServer(0, new File("stubs/cmis/server/users.properties"));
        server.start();
        return server;
    }

    /** Runs the main looper until the condition holds (the session works on its own thread); fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Waits until the session's background tasks scheduled so far have run, then runs the main looper. */
    public static void drain() throws Exception {
        CountDownLatch l = new CountDownLatch(1);
        CmisApplication.getInstance().getClientConfig().schedule(new BackgroundTask("") {
            public boolean execute() {
                l.countDown();
                return true;
            }
        }, 0);
        waitFor(() -> l.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ActivityController<MainActivity> startApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Types into the login form's fields, as a person would; the button is left unpressed. */
    public static void fillLogin(MainActivity activity, String url, String user, String password) {
        type(activity, R.id.et_url, url);
        type(activity, R.id.et_username, user);
        type(activity, R.id.et_password, password);
    }

    public static void type(MainActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the login screen and waits for the main screen. */
    public static void login(MainActivity activity, String url, String user, String password) throws Exception {
        fillLogin(activity, url, user, password);
        activity.findViewById(R.id.btn_login).performClick();
        waitFor(() -> activity.findViewById(R.id.tv_server) != null);
    }
}
