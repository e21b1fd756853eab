// Stand-in for the faba5 Android utils library's FileUtils: the members this app calls.
package com.faba5.android.utils.common;

import java.io.File;
import java.util.Locale;

public final class FileUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    private FileUtils() {
    }

    /**
     * File length; a directory sums its files, and its sub-folders only when recursive. -1 for
     * null or missing.
     */
    public static long getSize(File file, boolean recursive) {
        if (file == null || !file.exists()) {
            return -1;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!child.isDirectory()) {
                    size += child.length();
                } else if (recursive) {
                    size += Math.max(0, getSize(child, true));
                }
            }
        }
        return size;
    }

    /** "512 B", "1.50 KB" ... in 1024 steps up to GB; bytes get no decimals. */
    public static String formatSize(long bytes, int decimals) {
        if (Math.abs(bytes) < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%." + Math.max(0, decimals) + "f %s", value, UNITS[unit]);
    }

    /**
     * Deletes a file, or a directory with its content when recursive. True when it is gone
     * afterwards; false for null or missing.
     */
    public static boolean delete(File file, boolean recursive) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            if (!recursive) {
                return false;
            }
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child, true);
                }
            }
        }
        file.delete();
        return !file.exists();
    }
}
