/*
 * Static helpers for an on-disk image cache: they pick a cache subfolder, size the cache from
 * filesystem statistics, close streams while ignoring IOException, and wipe the external cache
 * before calling clearCache on the ImageLoader instance. getCacheSizeInBytes creates the folder
 * that getCacheDirectory returns if it is absent, before reading its block counts.
 */
package com.utilities.imageloader.cache;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.dorbedex.dorbedex.Id123Application;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class Utils {

    /**
     * Uses the external cache when storage is mounted and falls back to internal cache; returns a
     * subfolder named by date, or null when date is null.
     */
    static File getCacheDirectory(Context context, String date) {
        File appCacheDir = null;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                appCacheDir = context.getExternalCacheDir();
            } catch (NullPointerException ignored) {

            }
        }
        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }

        if (appCacheDir != null && date != null) {
            return new File(appCacheDir, date);
        } else {
            return null;
        }
    }

    static long getCacheSizeInBytes(File dir, float percentage, long maxCacheSizeInBytes) {
        // Gives 0 for a null folder or one mkdir cannot create; mkdir only makes the last path
        // level.
        if (dir == null || (!dir.exists() && !dir.mkdir())) {
            return 0;
        }

        try {
            StatFs stat = new StatFs(dir.getPath());
            long totalBytesAvailable = getBlockCount(stat) * getBlockSize(stat);
            long availableBytes = getAvailableBlocks(stat) * getBlockSize(stat);
            // Example: 10 GB total, percentage 0.02 and a 50 MB maximum gives min(200 MB, 50 MB) =
            // 50 MB.
            long calculatedBytes = Math.min((long) (totalBytesAvailable * percentage), maxCacheSizeInBytes);

            // If that exceeds free space, say 30 MB, the result becomes half the free space, 15
            // MB.
            if (calculatedBytes > availableBytes) {
                return availableBytes / 2;
            } else {
                return calculatedBytes;
            }
        } catch (IllegalArgumentException e) {
            //If the passed in path does not exist.
            return 0;
        }
    }

    private static long getAvailableBlocks(StatFs stat) {
        return stat.getAvailableBlocksLong();
    }

    private static long getBlockCount(StatFs stat) {
        return stat.getBlockCountLong();
    }

    private static long getBlockSize(StatFs stat) {
        return stat.getBlockSizeLong();
    }

    static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException ignored) {

        }
    }

    /**
     * Deletes depth-first and stops at the first child that fails, so later siblings remain; null
     * input gives false.
     */
    private static boolean deleteDir(File sourcePath) {
        if (sourcePath != null && sourcePath.isDirectory()) {
            String[] children = sourcePath.list();
            for (String aChildren : children) {
                boolean success = deleteDir(new File(sourcePath, aChildren));
                if (!success) {
                    return false;
                }
            }
            // A directory can only be deleted once empty, which is why children go first.
            return sourcePath.delete();
        } else return sourcePath != null && sourcePath.isFile() && sourcePath.delete();
    }

    public static void clearImageCache() {
        //clear the external cache directory and the image loader's cache
        try {
            File cacheDirectory = Id123Application.Companion.getInstance().getExternalCacheDir();
            if (cacheDirectory != null && cacheDirectory.isDirectory()) {
                deleteDir(cacheDirectory);
            } else {
                Timber.e("Cache directory is null or not a directory.");
            }
            // Runs even when the directory check fails; an exception from either step is logged
            // and not rethrown.
            ImageLoader.getInstance().clearCache();
        } catch (Exception e) {
            Timber.e(e, "Failed to clear image cache.");
        }
    }
}
