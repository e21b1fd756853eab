package com.evnetia.android.tasks;

import com.evnetia.android.cmis.client.config.ClientConfig;
import com.evnetia.android.cmis.client.login.SharedAccessCache;

/**
 * Runs after a login: shares the new access with sibling apps and makes it current.
 */
public class Task {

    /**
     * Always closes the session; nothing is put while the session has no repository.
     */
    public void execute(ClientConfig config, SharedAccessCache.Session session) {
        try {
            ClientConfig.Repository repository = config.getRepository();
            if (repository != null) {
                String url = config.getUrl() != null ? config.getUrl().toString() : null;
                session.put(new SharedAccessCache.AccessInfo(url, config.getUsername(), repository.getId(),
                        config.getAuthToken()), true);
            }
        } finally {
            session.close();
        }
    }
}
