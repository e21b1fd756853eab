/*
 * Plugs the app into the shared CMIS client base class by supplying its app info, the basic-auth
 * login fragment, a null default server URL and its own storage provider type.
 */
package com.evnetia.android.cmis.evnetia_folio;

import com.evnetia.android.cmis.client.CmisApplication;
import com.evnetia.android.cmis.client.auth.BaseFragment;
import com.evnetia.android.cmis.client.auth.BasicAuthFragment;
import com.evnetia.android.cmis.client.login.SharedAccessCache;
import com.evnetia.android.cmis.evnetia_folio.storageprovider.StorageProvider;

/**
 * Main Application object
 */
public class EvnetiaFolioApp extends CmisApplication {

    private SharedAccessCache.AppInfo appInfo = null;

    /**
     * Returns the application information, creating it on first use.
     */
    @Override
    public SharedAccessCache.AppInfo getAppInfo() {
        if (appInfo == null) {
            // Built on first call and then cached, so the -1 id and the creation timestamp taken
            // here stay fixed for the life of this object.
            appInfo = new SharedAccessCache.AppInfo(-1L, getString(R.string.StrAppName), null, getAppVersion(), getAppBuild(), System.currentTimeMillis());
        }
        return appInfo;
    }

    @Override
    public Class<? extends BaseFragment> getLoginFragmentClass() {
        return BasicAuthFragment.class;
    }

    @Override
    public String getDefaultServerUrl() {
        return null;
    }

    @Override
    public Class<? extends StorageProvider> getStorageProviderClass() {
        return StorageProvider.class;
    }
}
