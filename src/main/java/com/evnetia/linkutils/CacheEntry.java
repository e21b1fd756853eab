/*
 * Stores links in the private preferences "link_cache_entries" as one JSON array per scope, keyed
 * by the scope name, each element holding url and name. load reads the array of one scope and
 * rebuilds entries with that scope. save groups the given entries by scope, reads each group's
 * stored array once, appends the entries that are not there yet and writes all touched scopes in
 * one commit. Equality over scope, url and name decides what is already stored.
 */
package com.evnetia.linkutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.faba5.android.utils.log.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cached link, kept per scope as a JSON array under the scope's key.
 */
public class CacheEntry implements Parcelable {

    public static final String DEFAULT_SCOPE = "default";

    private static final Logger LOG = Logger.getLogger(CacheEntry.class);
    private static final String PREFS = "link_cache_entries";

    private final String scope;
    private final String url;
    private final String name;

    /**
     * A null scope means DEFAULT_SCOPE.
     */
    public CacheEntry(String scope, String url, String name) {
        // The scope is never null, which equals and save rely on; entries rebuilt from a Parcel
        // pass through here too.
        this.scope = scope != null ? scope : DEFAULT_SCOPE;
        this.url = url;
        this.name = name;
    }

    public String getScope() {
        return scope;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public static List<CacheEntry> load(Context context, String scope) {
        // A missing or unreadable scope gives an empty list.
        return read(prefs(context), scope != null ? scope : DEFAULT_SCOPE);
    }

    /**
     * Appends the entries not stored yet to their scopes.
     */
    public static void save(Context context, List<CacheEntry> entries) {
        SharedPreferences prefs = prefs(context);
        // LinkedHashMap writes scopes in the order they first appear; each scope's stored array is
        // read only once.
        Map<String, List<CacheEntry>> scopes = new LinkedHashMap<String, List<CacheEntry>>();
        for (CacheEntry entry : entries) {
            List<CacheEntry> stored = scopes.get(entry.scope);
            if (stored == null) {
                stored = read(prefs, entry.scope);
                scopes.put(entry.scope, stored);
            }
            // Duplicates among the given entries and entries already stored are both skipped:
            // stored [(default, u, n)] plus [(default, u, n), (default, v, m)] gives [(default, u,
            // n), (default, v, m)].
            if (!stored.contains(entry)) {
                stored.add(entry);
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, List<CacheEntry>> scope : scopes.entrySet()) {
            JSONArray array = new JSONArray();
            try {
                for (CacheEntry entry : scope.getValue()) {
                    // The scope is not written per element, since read takes it from the key; a
                    // null url or name leaves its key out and reads back as null.
                    array.put(new JSONObject().put("url", entry.url).put("name", entry.name));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            // Each touched scope's whole array is rewritten; scopes with no given entry stay as
            // stored, and an empty list writes nothing.
            editor.putString(scope.getKey(), array.toString());
        }
        editor.commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static List<CacheEntry> read(SharedPreferences prefs, String scope) {
        List<CacheEntry> entries = new ArrayList<CacheEntry>();
        try {
            // A missing key reads as "[]".
            JSONArray array = new JSONArray(prefs.getString(scope, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                entries.add(new CacheEntry(scope, str(json, "url"), str(json, "name")));
            }
        } catch (JSONException e) {
            LOG.error("CacheEntry::read: unreadable link cache entries of scope " + scope, e);
            // Elements read before the error are dropped too; a later save for this scope then
            // writes only the new entries over the unreadable text.
            entries.clear();
        }
        return entries;
    }

    private static String str(JSONObject json, String key) {
        // Checked first because optString turns JSON null into text instead of null.
        return json.isNull(key) ? null : json.optString(key);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CacheEntry)) {
            return false;
        }
        CacheEntry other = (CacheEntry) o;
        // Scope can use equals directly because the constructor never leaves it null.
        return scope.equals(other.scope) && Objects.equals(url, other.url) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scope, url, name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must stay in the order createFromParcel reads: scope, url, name.
        out.writeString(scope);
        out.writeString(url);
        out.writeString(name);
    }

    public static final Creator<CacheEntry> CREATOR = new Creator<CacheEntry>() {
        @Override
        public CacheEntry createFromParcel(Parcel in) {
            return new CacheEntry(in.readString(), in.readString(), in.readString());
        }

        @Override
        public CacheEntry[] newArray(int size) {
            return new CacheEntry[size];
        }
    };
}
