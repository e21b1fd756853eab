// Stand-in for the faba5 Android utils library's ContentInfo: the members this app calls.
package com.faba5.android.utils.cmis.model;

import java.net.URL;

/** A document or folder on a CMIS server. */
public class ContentInfo extends BaseObject {
    private URL serviceUrl;
    private String objectId;
    private String displayName;
    private String typeName;

    public ContentInfo(String displayName) {
        this.displayName = displayName;
    }

    public URL getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(URL serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
