package com.evnetia.android.cmis.client.service.aidl;

import com.evnetia.android.cmis.client.auth.access.SharedAccessEntry;
import com.evnetia.android.cmis.client.login.SharedAccessCache;
import com.evnetia.linkutils.CacheEntry;

interface ISharedService {
    void addCacheEntries(in List<CacheEntry> cacheEntries, in byte[] callingApp);
    List<CacheEntry> getCacheEntries(in byte[] callingApp);
    void setCurrentAccess(in SharedAccessCache.AccessInfo access, in byte[] callingApp);
    SharedAccessCache.AccessInfo getCurrentAccess(in byte[] callingApp);
    List<SharedAccessCache.AccessInfo> getAllAccesses(in byte[] callingApp);
    void storeAccess(in SharedAccessCache.AccessInfo access, in byte[] callingApp);
    void updateAccess(in SharedAccessCache.AccessInfo access, in byte[] callingApp);
    SharedAccessEntry getSharedEntry(in byte[] callingApp);
    void setSharedEntry(in SharedAccessEntry entry, in byte[] callingApp);
    boolean isConnected(in byte[] callingApp);
    boolean activate(in byte[] callingApp);
    boolean checkAccess(int del, in byte[] callingApp);
    void setSearch(String name, String product, String dataText, in byte[] callingApp);
}
