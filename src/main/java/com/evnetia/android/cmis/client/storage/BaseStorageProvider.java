package com.evnetia.android.cmis.client.storage;

import com.faba5.android.utils.storage.Storage;

/**
 * The storage the app uses; CmisApplication.getStorage makes the app's subclass.
 */
public class BaseStorageProvider extends Storage {
}
