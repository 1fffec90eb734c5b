/*
 * Reads the size of the data partition with StatFs and turns byte counts into short text with one
 * decimal and a unit.
 */
package com.valsalix.appuninstaller.utility;

import android.os.Environment;
import android.os.StatFs;

import java.util.Locale;

/**
 * Internal storage figures, in bytes.
 */
public class DeviceMemory {
    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Available blocks times block size, both as long, so partitions past 2 GB do not
        // overflow.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    public static long getTotalInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    /**
     * One decimal and a unit, e.g. "8.0 GB". binary counts 1024 bytes to the KB, else 1000.
     */
    public static String formatSize(float size, boolean binary) {
        int unit = binary ? 1024 : 1000;
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int i = 0;
        // Divides until the value drops below one unit or reaches TB: binary 8589934592 gives
        // 8388608 KB, then 8192 MB, then 8.0 GB. Locale.US keeps the decimal point a dot.
        while (size >= unit && i < units.length - 1) {
            size /= unit;
            i++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[i]);
    }
}
