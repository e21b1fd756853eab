/*
 * Checks how the app starts its APM telemetry agent: which collector URL it derives from the
 * stored login URL, the client config's login data, the cloud service URL and the app
 * configuration stored per server, and that `initApm` starts the agent at most once until
 * `reInitApm` is called. The `@Before` method clears the static `instance` and `apmInitialized`
 * fields by reflection, so every test begins with no app object and an agent that has not started.
 * The application and its preferences are taken once per test instance and shared by every step.
 */
package com.evnetia.android.cmis.app;

import static org.junit.Assert.*;

import com.evnetia.android.cmis.client.ClientPreferences;
import com.evnetia.android.cmis.client.CmisApplication;
import com.faba5.android.utils.config.mobile.model.OrderSettings;
import java.lang.reflect.Field;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CmisClientAppTest {
    CmisApplication a = CmisApplication.getInstance();
    ClientPreferences p = a.getPreferences();

    @Before
    public void reset() throws Exception {
        // Without this reset, an agent started by an earlier test would make `initApm` do nothing,
        // and `getInstance` would hand back the earlier app object.
        for (String n : new String[]{"instance", "apmInitialized"}) {
            Field f = CmisClientApp.class.getDeclaredField(n);
            f.setAccessible(true);
            f.set(null, n.equals("instance") ? null : false);
        }
    }

    @Test // app start hands URL and settings to the agent
    public void startInitsApm() {
        p.setLoginUrl("http://srv.example:8080/cmis");
        a.onCreate();
        CmisClientApp x = CmisClientApp.getInstance();
        assertTrue(x.isTelemetryStarted());
        assertEquals("https://apm.srv.example/collector", x.getTelemetryUrl());
        assertEquals(a.getPackageName() + "/1.0/1", x.getTelemetrySettings());
    }

    /**
     * Stores an app configuration, parsed from the JSON, under the URL built from the host, and
     * returns that URL so that `setLoginData` can point at the configured server.
     */
    String conf(String host, String json) throws Exception {
        String url = "http://" + host + ".example/cmis";
        p.saveMobileAppConfiguration(OrderSettings.fromJson(url, new JSONObject(json)));
        return url;
    }

    @Test // URL sources in order
    public void apmUrlSources() throws Exception {
        CmisClientApp x = CmisClientApp.getInstance();
        // With no URL source at all, the result is the empty string rather than null.
        assertEquals("", x.getApmUrl());
        p.setLoginUrl("http://srv.example:8080/cmis");
        assertEquals("https://apm.srv.example/collector", x.getApmUrl());
        // Login data in the client config takes precedence over the stored login URL.
        a.getClientConfig().setLoginData("u", "p", null, "http://host.example/cmis");
        assertEquals("https://apm.host.example/collector", x.getApmUrl());
        // A cloud service URL takes precedence over both; `/apm/collector` is appended to its
        // base.
        p.setCloudServiceUrl("https://cloud.example");
        assertEquals("https://cloud.example/apm/collector", x.getApmUrl());
        // An `apmBaseUrl` in the configuration stored for the login URL wins over the cloud URL
        // and is used unchanged.
        a.getClientConfig().setLoginData("u", "p", null, conf("b", "{apmBaseUrl:'https://base.example/c'}"));
        assertEquals("https://base.example/c", x.getApmUrl());
        // `apmEnabled:false` gives null, which differs from the empty "no source" result.
        a.getClientConfig().setLoginData("u", "p", null, conf("c", "{apmEnabled:false}"));
        assertNull(x.getApmUrl());
        a.getClientConfig().setLoginData("u", "p", null, "http://host.example/cmis");
        // After the service properties are cleared, the same login data that gave a URL above
        // yields the empty string. The derivation therefore depends on entries in those
        // properties.
        a.getServiceProperties().clear();
        assertEquals("", x.getApmUrl());
    }

    @Test // failure logged, retried; once only; reInitApm
    public void apmRetry() {
        CmisClientApp x = CmisClientApp.getInstance();
        // An unusable cloud URL makes the start fail: the agent is not running and exactly one
        // entry is logged under this tag.
        p.setCloudServiceUrl("bad");
        x.initApm();
        assertFalse(x.isTelemetryStarted());
        assertEquals(1, ShadowLog.getLogsForTag("CmisClientApp").size());
        // A failed start does not count as initialized, so the next `initApm` call retries and
        // succeeds.
        p.setCloudServiceUrl("https://c.example");
        x.initApm();
        assertEquals("https://c.example/apm/collector", x.getTelemetryUrl());
        // Once the agent has started, later `initApm` calls keep the first URL even though the
        // cloud URL has changed.
        p.setCloudServiceUrl("https://d.example");
        x.initApm();
        assertEquals("https://c.example/apm/collector", x.getTelemetryUrl());
        // `reInitApm` reads the sources again and restarts the agent with the current cloud URL.
        x.reInitApm(0);
        assertEquals("https://d.example/apm/collector", x.getTelemetryUrl());
    }
}
