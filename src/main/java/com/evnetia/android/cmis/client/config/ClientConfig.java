/*
 * Holds one login session with a CMIS server. setLoginData stores the server URL and either a user
 * and password or a key chain certificate alias. login and activate then run connect on a single
 * background thread: connect sends a GET to the URL, with basic authentication or a client
 * certificate, and reads the JSON object of repository infos. After a successful connect the
 * session keeps the first repository, the token, a favorite and the connected flags, and saves the
 * login. login reports progress to a Handler as messages 1001 to 1003. The class also serves the
 * per-server app configuration, a download cache and a share intent.
 */
package com.evnetia.android.cmis.client.config;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.security.KeyChain;

import com.evnetia.android.cmis.client.CmisApplication;
import com.evnetia.android.cmis.client.download.DownloadCache;
import com.evnetia.android.cmis.client.login.ErrorReporter;
import com.evnetia.android.cmis.client.login.LoginAutocomplete;
import com.evnetia.android.cmis.client.task.BackgroundTask;
import com.evnetia.android.tasks.Task;
import com.faba5.android.utils.cmis.LinkTemplate;
import com.faba5.android.utils.cmis.model.ContentInfo;
import com.faba5.android.utils.cmis.model.Favorite;
import com.faba5.android.utils.common.Base64Utils;
import com.faba5.android.utils.config.mobile.model.OrderSettings;
import com.faba5.android.utils.net.errors.AuthenticationException;
import com.faba5.android.utils.service.ServiceException;
import com.faba5.android.utils.service.connection.ConnectionInfo;
import com.faba5.android.utils.storage.StorageItem;
import com.progress.lock.core.ProgressLock;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509KeyManager;

/**
 * The session with the CMIS server: login data, the login itself (HTTP GET of the browser binding's repository
 * infos), and what the app keeps while logged in.
 */
public class ClientConfig {

    private final CmisApplication app;
    /**
     * A single thread runs the tasks in the order they were scheduled, so two logins never
     * overlap. As a daemon, the thread does not keep the process alive on its own.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ClientConfig");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final ProgressLock progressLock = new ProgressLock();
    /**
     * Filled with random bytes once, in the constructor, and returned as this same array by
     * getSessionId.
     */
    private final byte[] sessionId = new byte[16];

    /**
     * The volatile fields are written on the background thread by connect and read on the UI
     * thread, so readers see each new value.
     */
    private volatile URL url;
    private volatile String username;
    private volatile String password;
    private volatile String certificate;
    private volatile boolean authenticated;
    private volatile boolean connected;
    private volatile Repository repository;
    private volatile String authToken;
    private volatile Favorite favorite;
    private StorageItem currentItem;
    private OrderSettings appConfiguration;
    private DownloadCache downloadCache;
    private String[] searchParameters;

    public ClientConfig(CmisApplication app) {
        this.app = app;
        new SecureRandom().nextBytes(sessionId);
    }

    /**
     * A null url leaves the session without a server. The new data replaces any login.
     */
    public void setLoginData(String user, String password, String certificate, String url) throws MalformedURLException {
        // Parsing comes first, so a malformed URL throws before any existing login data is
        // cleared.
        URL parsed = url != null ? new URL(url) : null;
        // clearLoginState does not reset url; the next line replaces it.
        clearLoginState();
        this.url = parsed;
        this.username = user;
        this.password = password;
        this.certificate = certificate;
    }

    public void clearLoginState() {
        username = null;
        password = null;
        certificate = null;
        authenticated = false;
        connected = false;
        repository = null;
        authToken = null;
        favorite = null;
    }

    /**
     * Logs in off the main thread. The handler gets 1001 now, 1002 after a login, and 1003 at the end, with the error
     * as its obj when the login failed.
     */
    public void login(final Handler handler) {
        // Queued on the caller's side before the task is scheduled, so the progress view shows
        // before any result arrives.
        handler.sendEmptyMessage(1001);
        schedule(new BackgroundTask("login") {
            @Override
            public boolean execute() throws ServiceException, InterruptedException {
                super.execute();
                Throwable error = null;
                try {
                    connect();
                    // Sent before 1003, so the fragment navigates to the main screen before the
                    // progress view is hidden.
                    handler.sendEmptyMessage(1002);
                } catch (Exception e) {
                    error = e;
                }
                // obj is null on success; on failure it carries the exception for
                // BaseFragment.onError.
                handler.sendMessage(handler.obtainMessage(1003, error));
                return error == null;
            }
        }, 0L);
    }

    private void connect() throws Exception {
        // A local copy, so the whole login uses one URL even if setLoginData runs meanwhile.
        URL target = url;
        if (target == null) {
            throw new MalformedURLException("no server URL");
        }
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        // Connect and read each time out after 10 seconds, and the exceptions land in the caller's
        // catch.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        String token = null;
        if (certificate != null) {
            useClientCertificate(connection, certificate);
        } else {
            // For example, user "a" with password "b" sends "Basic " followed by Base64Utils'
            // encoding of the UTF-8 bytes of "a:b".
            token = "Basic " + Base64Utils.encode((username + ":" + password).getBytes(StandardCharsets.UTF_8));
            connection.setRequestProperty("Authorization", token);
        }
        try {
            int status = connection.getResponseCode();
            // A 401 or 403 becomes an AuthenticationException, any other status except 200 a
            // ServiceException.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new AuthenticationException("The server refused the login (HTTP " + status + ")");
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ServiceException("The server answered HTTP " + status);
            }
            // The answer is one JSON object keyed by repository id; only the first key that the
            // iterator gives is used.
            JSONObject infos = new JSONObject(new String(read(connection.getInputStream()), StandardCharsets.UTF_8));
            Iterator<String> ids = infos.keys();
            if (!ids.hasNext()) {
                throw new ServiceException("The server has no repository");
            }
            JSONObject info = infos.getJSONObject(ids.next());
            // A missing repositoryId throws a JSONException, which becomes a ServiceException; a
            // missing name becomes "".
            repository = new Repository(info.getString("repositoryId"), info.optString("repositoryName"));
        } catch (JSONException e) {
            throw new ServiceException("Not a CMIS browser binding answer", e);
        } finally {
            // Runs on both success and failure, releasing the connection before the session state
            // changes.
            connection.disconnect();
        }
        // The session is marked connected only after a successful answer. For a certificate login
        // the token stays null.
        authToken = token;
        favorite = new Favorite(repository.getName(), target, LinkTemplate.URL_ENCODE);
        authenticated = true;
        connected = true;
        // Only a URL that answered successfully is remembered for the login form.
        app.getPreferences().setLoginUrl(target.toString());
        // The login kind is 2 for a certificate and 1 for user and password.
        LoginAutocomplete.saveLogin(this, new ConnectionInfo(target.toString()), certificate != null ? 2 : 1);
    }

    /**
     * The whole stream, which is closed after.
     */
    public static byte[] read(InputStream in) throws IOException {
        // try-with-resources closes the caller's stream, even when reading fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream and, with a non-empty buffer, otherwise at
            // least one byte, so the loop ends at the end of the data.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * The key of the alias comes from the device's key chain; over https the connection presents it.
     */
    private void useClientCertificate(HttpURLConnection connection, final String alias) throws Exception {
        final PrivateKey key;
        final X509Certificate[] chain;
        try {
            // Called on the session thread; the key chain calls block and must not run on the main
            // thread.
            key = KeyChain.getPrivateKey(app, alias);
            chain = KeyChain.getCertificateChain(app, alias);
        } catch (Exception e) {
            throw new AuthenticationException("No key for certificate " + alias, e);
        }
        if (key == null || chain == null) {
            throw new AuthenticationException("No key for certificate " + alias);
        }
        // Over plain http the key is looked up but not presented, and no Authorization header is
        // sent either.
        if (connection instanceof HttpsURLConnection) {
            X509KeyManager keyManager = new X509KeyManager() {
                // Offers this alias whatever key types or issuers the server asks for.
                public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) { return alias; }
                public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) { return null; }
                public X509Certificate[] getCertificateChain(String a) { return chain; }
                public String[] getClientAliases(String keyType, Principal[] issuers) { return new String[]{alias}; }
                public String[] getServerAliases(String keyType, Principal[] issuers) { return null; }
                public PrivateKey getPrivateKey(String a) { return key; }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source select the platform defaults, so the
            // server is checked against the default trust store.
            context.init(new KeyManager[]{keyManager}, null, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
        }
    }

    /**
     * Marks the session in use; with reconnect a session that has login data but no connection logs in again.
     */
    public void activate(boolean reconnect, long traceId) {
        // Logs in again only when asked to, when not connected, and when a URL plus either a user
        // name or a certificate is set.
        if (reconnect && !connected && url != null && (username != null || certificate != null)) {
            schedule(new BackgroundTask("activate") {
                @Override
                public boolean execute() throws ServiceException, InterruptedException {
                    super.execute();
                    try {
                        connect();
                    } catch (Exception e) {
                        // Errors here go to the reporter only; no handler is told.
                        ErrorReporter.report(e);
                        return false;
                    }
                    return true;
                }
            }, traceId);
        }
    }

    /**
     * Runs the task on the session's background thread, one after another; traceId only marks the caller's trace.
     */
    public void schedule(final BackgroundTask task, long traceId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.execute();
                } catch (Exception e) {
                    // A task that throws is reported under its name, and the thread goes on with
                    // the next task.
                    ErrorReporter.reportUnexpected(e, new ServiceException(task.getName()));
                }
            }
        });
    }

    public Task getTask() {
        // Returns a new Task on every call.
        return new Task();
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public URL getUrl() {
        return url;
    }

    public String getHostname() {
        return url != null ? url.getHost() : null;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * A certificate login knows no user name; its server is stored all the same.
     */
    public boolean isStoreLoginForced() {
        return certificate != null;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getAuthToken() {
        return authToken;
    }

    public Repository getRepository() {
        return repository;
    }

    public Favorite getFavorite() {
        return favorite;
    }

    public ProgressLock getProgressLock() {
        return progressLock;
    }

    public byte[] getSessionId() {
        return sessionId;
    }

    /**
     * The configuration stored for the session's server (else for the stored login URL), loaded once per server so
     * that changes made to it stay.
     */
    public synchronized OrderSettings getAppConfiguration() {
        // Keyed by the session's URL, else by the stored login URL, so the configuration is
        // available before a login.
        String key = url != null ? url.toString() : app.getPreferences().getStoredLoginUrl();
        // Reloaded only when the key differs from the one loaded, so edits to the object held here
        // survive until the server changes.
        if (appConfiguration == null || !Objects.equals(appConfiguration.getKey(), key)) {
            appConfiguration = app.getPreferences().getMobileAppConfiguration(key);
        }
        return appConfiguration;
    }

    public boolean isApmEnabled() {
        OrderSettings configuration = getAppConfiguration();
        // With no stored configuration, APM counts as enabled.
        return configuration == null || configuration.isApmEnabled();
    }

    public String getApmBaseUrl() {
        OrderSettings configuration = getAppConfiguration();
        return configuration != null ? configuration.getApmBaseUrl() : null;
    }

    public synchronized DownloadCache getDownloadCache() {
        if (downloadCache == null) {
            downloadCache = new DownloadCache();
        }
        return downloadCache;
    }

    public StorageItem getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(StorageItem currentItem) {
        this.currentItem = currentItem;
    }

    public void setSearchParameters(String name, String product, String folder, String dataText) {
        searchParameters = new String[]{name, product, folder, dataText};
    }

    /**
     * Offers the link to other apps: an ACTION_SEND chooser with the text and the HTML.
     */
    public void shareLink(ContentInfo info, Uri stream, String mimeType, String subject, String name, String text,
                          String html, boolean isFavorite, long size) {
        Intent send = new Intent(Intent.ACTION_SEND);
        // When html is given, the intent is sent as text/html and carries the HTML as an extra
        // next to the plain text.
        send.setType(html != null ? "text/html" : "text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, name);
        send.putExtra(Intent.EXTRA_TEXT, text);
        if (html != null) {
            send.putExtra(Intent.EXTRA_HTML_TEXT, html);
        }
        Intent chooser = Intent.createChooser(send, name);
        // Started from the application context, which is not an activity, so NEW_TASK is required.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(chooser);
    }

    /**
     * The repository that the login answered.
     */
    public class Repository {
        private final String id;
        private final String name;

        Repository(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public OrderSettings getOrderSettings() {
            // Reads the session's current configuration on each call, so after a server change it
            // returns the new server's settings.
            return getAppConfiguration();
        }
    }
}
