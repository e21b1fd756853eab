/*
 * Empty subclass that gives the app its own storage provider type.
 */
package com.evnetia.android.cmis.evnetia_folio.storageprovider;

import com.evnetia.android.cmis.client.storage.BaseStorageProvider;

public class StorageProvider extends BaseStorageProvider {
}
