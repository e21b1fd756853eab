package com.evnetia.android.cmis.evnetia_folio;

import cmis.server.CmisBrowserServer;
import java.io.File;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** main() that starts the CMIS server stand-in, then runs LaunchApp through Robolectric's JUnit runner. */
public final class Launcher {
    public static void main(String[] args) throws Exception {
        CmisBrowserServer server = new CmisBrowserServer(Integer.getInteger("app.cmisPort", 8080),
                new File("stubs/cmis/server/users.properties"));
        server.start();
        System.out.println("CMIS server stand-in: " + server.getUrl() + " (users in stubs/cmis/server/users.properties)");
        Result r = new JUnitCore().run(Request.method(LaunchApp.class, "launch"));
        for (Failure f : r.getFailures()) { System.err.println(f.getTestHeader()); System.err.println(f.getTrace()); }
        server.stop();
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
