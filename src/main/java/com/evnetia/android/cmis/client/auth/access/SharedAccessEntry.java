/*
 * Keeps a single record of a server URL, object id and name that apps can share. load and save
 * keep it as one JSON string in a private SharedPreferences file, and save replaces any earlier
 * record. The record can also be sent in a Parcel. Two records are equal when all three fields are
 * equal, and hashCode follows the same fields.
 */
package com.evnetia.android.cmis.client.auth.access;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnetia.android.cmis.client.CmisApplication;
import com.faba5.android.utils.log.Logger;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The item that one app shares with its sibling apps.
 */
public class SharedAccessEntry implements Parcelable {

    private static final Logger LOG = Logger.getLogger(SharedAccessEntry.class);
    /**
     * Every app object shares this one preferences file and key, so only one record is stored at a
     * time.
     */
    private static final String PREFS = "shared_access_entry";
    private static final String KEY = "entry";

    private final String serverUrl;
    private final String objectId;
    private final String name;

    public SharedAccessEntry(String serverUrl, String objectId, String name) {
        this.serverUrl = serverUrl;
        this.objectId = objectId;
        this.name = name;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    /**
     * Null when none is stored or the stored one is unreadable.
     */
    public static SharedAccessEntry load(CmisApplication app) {
        // getString returns null when save has never run.
        String stored = prefs(app).getString(KEY, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            // Each missing or JSON-null field comes back as null, so a record saved with null
            // fields is loaded the same way.
            return new SharedAccessEntry(str(json, "serverUrl"), str(json, "objectId"), str(json, "name"));
        } catch (JSONException e) {
            LOG.error("SharedAccessEntry::load: unreadable shared access entry", e);
            return null;
        }
    }

    public void save(CmisApplication app, long traceId) {
        JSONObject json = new JSONObject();
        try {
            // Putting a null value removes the key in org.json, so null fields are left out and
            // str reads them back as null.
            json.put("serverUrl", serverUrl).put("objectId", objectId).put("name", name);
        } catch (JSONException e) {
            // The key names are fixed and the values are strings, so a JSONException is not
            // expected here and is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // commit writes synchronously, so a load right after this sees the new record.
        prefs(app).edit().putString(KEY, json.toString()).commit();
    }

    private static SharedPreferences prefs(CmisApplication app) {
        return app.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String str(JSONObject json, String key) {
        // isNull is true for a missing key as well as for a JSON null, so optString never turns a
        // missing field into "".
        return json.isNull(key) ? null : json.optString(key);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SharedAccessEntry)) {
            return false;
        }
        SharedAccessEntry other = (SharedAccessEntry) o;
        // Objects.equals treats two null fields as equal.
        return Objects.equals(serverUrl, other.serverUrl) && Objects.equals(objectId, other.objectId)
                && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverUrl, objectId, name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel.
        out.writeString(serverUrl);
        out.writeString(objectId);
        out.writeString(name);
    }

    public static final Creator<SharedAccessEntry> CREATOR = new Creator<SharedAccessEntry>() {
        @Override
        public SharedAccessEntry createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads follow the order in which
            // writeToParcel wrote the fields.
            return new SharedAccessEntry(in.readString(), in.readString(), in.readString());
        }

        @Override
        public SharedAccessEntry[] newArray(int size) {
            return new SharedAccessEntry[size];
        }
    };
}
