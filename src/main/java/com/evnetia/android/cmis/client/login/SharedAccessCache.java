/*
 * Keeps a list of accesses in the private preferences "shared_access_cache": a JSON array under
 * "accesses" and the index of the current entry under "current". Each static call opens a new
 * Session, which parses both keys into a list and a current entry. store fills missing fields from
 * a ClientConfig, puts the access and closes the session at once. A Session writes back only from
 * close and only after a put, rewriting the whole list and recomputing the current index.
 * AccessInfo carries the fields, converts itself to and from JSON and passes through a Parcel.
 */
package com.evnetia.android.cmis.client.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnetia.android.cmis.client.CmisApplication;
import com.evnetia.android.cmis.client.config.ClientConfig;
import com.faba5.android.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The accesses (server, user, repository, token) that this app and its sibling apps share,
 * newest first, stored as JSON with the index of the current one.
 */
public class SharedAccessCache {

    private static final Logger LOG = Logger.getLogger(SharedAccessCache.class);
    private static final String PREFS = "shared_access_cache";
    private static final String KEY_ACCESSES = "accesses";
    private static final String KEY_CURRENT = "current";

    /**
     * Every call reads the preferences again; when two sessions are open, the later close replaces
     * what the earlier one wrote.
     */
    public static Session open() {
        return new Session(CmisApplication.getInstance().getAppContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    public static AccessInfo getCurrent() {
        // Null when no current index is stored or it points past the list.
        return open().current;
    }

    public static List<AccessInfo> getAll() {
        // A copy, so changing the returned list stores nothing.
        return new ArrayList<AccessInfo>(open().accesses);
    }

    /**
     * Null values are taken from config when it is not null.
     */
    public static void store(ClientConfig config, boolean makeCurrent, String serverUrl, String userName,
            String repositoryId, String authToken, long traceId) {
        // With a null config the values are stored as given, nulls included.
        if (config != null) {
            if (serverUrl == null && config.getUrl() != null) {
                serverUrl = config.getUrl().toString();
            }
            if (userName == null) {
                userName = config.getUsername();
            }
            if (repositoryId == null && config.getRepository() != null) {
                repositoryId = config.getRepository().getId();
            }
            if (authToken == null) {
                authToken = config.getAuthToken();
            }
        }
        // put followed by close writes the preferences before store returns.
        Session session = open();
        session.put(new AccessInfo(serverUrl, userName, repositoryId, authToken), makeCurrent);
        session.close();
    }

    /**
     * A snapshot of the stored accesses; changes are written by close().
     */
    public static class Session {
        private final SharedPreferences prefs;
        private final List<AccessInfo> accesses = new ArrayList<AccessInfo>();
        private AccessInfo current;
        private boolean changed;

        Session(SharedPreferences prefs) {
            this.prefs = prefs;
            try {
                // A missing key reads as "[]", giving an empty list.
                JSONArray array = new JSONArray(prefs.getString(KEY_ACCESSES, "[]"));
                for (int i = 0; i < array.length(); i++) {
                    accesses.add(AccessInfo.fromJson(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                LOG.error("SharedAccessCache::Session: unreadable shared accesses", e);
                // Entries parsed before the error are dropped too; the current index then points
                // past the empty list, so current becomes null, and the next close writes only
                // what was put since.
                accesses.clear();
            }
            int index = prefs.getInt(KEY_CURRENT, -1);
            // For example a stored index of 2 with two entries gives null, as does the default -1.
            current = index >= 0 && index < accesses.size() ? accesses.get(index) : null;
        }

        /**
         * Replaces the entry with the same server, user and repository (it stays current if it
         * was) and moves it first.
         */
        public void put(AccessInfo access, boolean makeCurrent) {
            AppInfo app = CmisApplication.getInstance().getAppInfo();
            // For an app named "A" with version "2" this gives "A 2", without a version "A",
            // without app info null; any storedBy on the passed access is replaced.
            String storedBy = app == null ? null
                    : app.getVersion() == null ? app.getName() : app.getName() + " " + app.getVersion();
            AccessInfo entry = new AccessInfo(access.serverUrl, access.userName, access.repositoryId,
                    access.authToken, storedBy);
            // Only the first entry of the same account is removed.
            for (int i = 0; i < accesses.size(); i++) {
                if (accesses.get(i).isSameAccount(entry)) {
                    // remove returns the removed object, compared by identity with current: with
                    // [A, B] and B current, putting B' gives [B', A] with B' current.
                    if (accesses.remove(i) == current) {
                        makeCurrent = true;
                    }
                    break;
                }
            }
            // When another entry stays current its position shifts by one here; close finds it
            // again by indexOf, not by a stored index.
            accesses.add(0, entry);
            if (makeCurrent) {
                current = entry;
            }
            // Set even if the new entry equals the old one, so close always writes after a put.
            changed = true;
        }

        public void close() {
            if (!changed) {
                return;
            }
            JSONArray array = new JSONArray();
            for (AccessInfo access : accesses) {
                array.put(access.toJson());
            }
            prefs.edit().putString(KEY_ACCESSES, array.toString())
                    .putInt(KEY_CURRENT, accesses.indexOf(current)).commit();
            changed = false;
        }
    }

    /**
     * Identifies an app that stores accesses.
     */
    public static class AppInfo {
        private final String name;
        private final String version;

        /**
         * Only name and version are kept; the other arguments are dropped.
         */
        public AppInfo(long id, String name, String packageName, String version, String build, long time) {
            this.name = name;
            this.version = version;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }
    }

    /**
     * An access with equality over server, user, repository and token; storedBy takes no part in
     * equals or hashCode.
     */
    public static class AccessInfo implements Parcelable {
        private final String serverUrl;
        private final String userName;
        private final String repositoryId;
        private final String authToken;
        private final String storedBy;

        public AccessInfo(String serverUrl, String userName, String repositoryId, String authToken) {
            this(serverUrl, userName, repositoryId, authToken, null);
        }

        /**
         * storedBy is set only through put, fromJson and the Parcel creator.
         */
        private AccessInfo(String serverUrl, String userName, String repositoryId, String authToken,
                String storedBy) {
            this.serverUrl = serverUrl;
            this.userName = userName;
            this.repositoryId = repositoryId;
            this.authToken = authToken;
            this.storedBy = storedBy;
        }

        public String getServerUrl() {
            return serverUrl;
        }

        public String getUserName() {
            return userName;
        }

        public String getRepositoryId() {
            return repositoryId;
        }

        public String getAuthToken() {
            return authToken;
        }

        /**
         * "name version" of the app that stored this access, or null.
         */
        public String getStoredBy() {
            return storedBy;
        }

        /**
         * Ignores token and storedBy; two null fields count as equal.
         */
        public boolean isSameAccount(AccessInfo other) {
            return Objects.equals(serverUrl, other.serverUrl) && Objects.equals(userName, other.userName)
                    && Objects.equals(repositoryId, other.repositoryId);
        }

        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                // JSONObject.put with a null value leaves the key out, and str reads a missing key
                // back as null.
                json.put("serverUrl", serverUrl).put("userName", userName).put("repositoryId", repositoryId)
                        .put("authToken", authToken).put("storedBy", storedBy);
            } catch (JSONException e) {
                // The keys are non-null constants and the values strings, so the checked exception
                // is wrapped rather than declared.
                throw new IllegalStateException(e);
            }
            return json;
        }

        static AccessInfo fromJson(JSONObject json) {
            return new AccessInfo(str(json, "serverUrl"), str(json, "userName"), str(json, "repositoryId"),
                    str(json, "authToken"), str(json, "storedBy"));
        }

        private static String str(JSONObject json, String key) {
            // isNull is true for a missing key or JSON null; checking it first keeps null from
            // turning into the text optString would give.
            return json.isNull(key) ? null : json.optString(key);
        }

        @Override
        public boolean equals(Object o) {
            // Two entries that differ only in storedBy are equal, which is what indexOf in
            // Session.close relies on.
            return o instanceof AccessInfo && isSameAccount((AccessInfo) o)
                    && Objects.equals(authToken, ((AccessInfo) o).authToken);
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields as equals, so equal entries hash alike.
            return Objects.hash(serverUrl, userName, repositoryId, authToken);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The write order here must match the read order in createFromParcel.
            out.writeString(serverUrl);
            out.writeString(userName);
            out.writeString(repositoryId);
            out.writeString(authToken);
            out.writeString(storedBy);
        }

        public static final Creator<AccessInfo> CREATOR = new Creator<AccessInfo>() {
            @Override
            public AccessInfo createFromParcel(Parcel in) {
                // Arguments are evaluated left to right, so the fields are read in the order
                // writeToParcel wrote them.
                return new AccessInfo(in.readString(), in.readString(), in.readString(), in.readString(),
                        in.readString());
            }

            @Override
            public AccessInfo[] newArray(int size) {
                return new AccessInfo[size];
            }
        };
    }
}
