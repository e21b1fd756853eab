// Stand-in for the faba5 Android utils library's StorageItem: the members this app calls.
package com.faba5.android.utils.storage;

import java.io.File;

/** A stored file; inFolder tells whether it sits in a folder of its own. */
public class StorageItem {
    private final File file;
    private final boolean inFolder;

    public StorageItem(File file, boolean inFolder) {
        this.file = file;
        this.inFolder = inFolder;
    }

    public File getFile() {
        return file;
    }

    public boolean isInFolder() {
        return inFolder;
    }
}
