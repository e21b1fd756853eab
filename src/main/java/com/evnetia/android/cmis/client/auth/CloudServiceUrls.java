/*
 * Picks and updates the server URL used for the shared cloud service. getCloudServiceUrl prefers
 * the URL stored in the preferences and falls back to the public one. applyAccess stores an access
 * record as the current shared access and copies its server into the preferences, and reports
 * whether anything changed so the caller knows to reload.
 */
package com.evnetia.android.cmis.client.auth;

import com.evnetia.android.cmis.client.ClientPreferences;
import com.evnetia.android.cmis.client.CmisApplication;
import com.evnetia.android.cmis.client.login.SharedAccessCache;

import java.util.Objects;

public final class CloudServiceUrls {

    private CloudServiceUrls() {
    }

    /**
     * The configured cloud service URL, else the public one, else null.
     */
    public static String getCloudServiceUrl(CmisApplication app) {
        ClientPreferences prefs = app.getPreferences();
        String url = prefs.getCloudServiceUrl();
        // An empty string counts as unset, just like null.
        if (url == null || url.isEmpty()) {
            url = prefs.getPublicCloudServiceUrl();
        }
        // Never returns an empty string; both sources empty gives null.
        return url == null || url.isEmpty() ? null : url;
    }

    /**
     * Makes access the current shared access and its server the cloud service URL. True when
     * either changed, or force.
     */
    public static boolean applyAccess(CmisApplication app, SharedAccessCache.AccessInfo access, boolean force,
            long traceId) {
        if (access == null) {
            return false;
        }
        // Read before store, so the comparison below sees the access that was current before this
        // call.
        SharedAccessCache.AccessInfo oldAccess = SharedAccessCache.getCurrent();
        SharedAccessCache.store(app.getClientConfig(), true, access.getServerUrl(), access.getUserName(),
                access.getRepositoryId(), access.getAuthToken(), traceId);
        // Compared with AccessInfo's equals, so storing an equal record counts as no change.
        boolean changed = !Objects.equals(oldAccess, SharedAccessCache.getCurrent());
        ClientPreferences prefs = app.getPreferences();
        // For example, a stored URL that differs from the access's server is overwritten and makes
        // the result true even when the access itself is unchanged.
        if (!Objects.equals(prefs.getCloudServiceUrl(), access.getServerUrl())) {
            prefs.setCloudServiceUrl(access.getServerUrl());
            changed = true;
        }
        return changed || force;
    }
}
