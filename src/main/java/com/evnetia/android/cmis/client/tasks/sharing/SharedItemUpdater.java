package com.evnetia.android.cmis.client.tasks.sharing;

import com.evnetia.android.cmis.client.CmisApplication;
import com.evnetia.android.cmis.client.config.ClientConfig;
import com.evnetia.android.cmis.client.login.SharedAccessCache;
import com.evnetia.android.cmis.client.login.SharedAccessCache.AccessInfo;

import java.util.Objects;

public final class SharedItemUpdater {

    private SharedItemUpdater() {
    }

    /**
     * Updates the token of the stored access with the same server, user and repository (it stays
     * current if it was); a missing one is stored only if storeIfMissing. True when written.
     */
    public static boolean update(ClientConfig config, CmisApplication app, boolean storeIfMissing,
            AccessInfo access, long traceId) {
        if (access == null) {
            return false;
        }
        AccessInfo stored = null;
        for (AccessInfo candidate : SharedAccessCache.getAll()) {
            if (candidate.isSameAccount(access)) {
                stored = candidate;
                break;
            }
        }
        if (stored == null ? !storeIfMissing : Objects.equals(stored.getAuthToken(), access.getAuthToken())) {
            return false;
        }
        SharedAccessCache.store(config, false, access.getServerUrl(), access.getUserName(),
                access.getRepositoryId(), access.getAuthToken(), traceId);
        return true;
    }
}
