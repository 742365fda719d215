/*
 * Resolves folders under one root on external storage, creating each one on first request so
 * callers get a usable path. Every per-purpose getter builds on getRootDir, which also places a
 * .nomedia marker when it first creates the root; the IOException those getters declare comes from
 * that marker creation. Covers prefer an SD_CARD folder when it exists and fall back to the
 * internal root.
 */
package com.zalvobex.launcher.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * 讀寫路徑
 */
public final class StoragePaths {

    /**
     * 取得APK存放路徑
     * @return 路徑
     */
    public static File getApkDir() throws IOException {
        // The mkdirs result is not checked, so the path is returned whether or not creation
        // succeeded.
        File path = new File(getRootDir(), "apk");
        if (!path.exists()) {
            path.mkdirs();
        }
        return path;
    }

    /**
     * 取得外部存儲路徑
     * @param path 路徑名稱
     * @return 外部存儲路徑
     */
    public static File getExternalDir(String path) {
        // Only builds the path under the external storage directory; nothing is created here.
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /**
     * 取得檔案存儲路徑
     * @return 路徑
     * @throws IOException 可能會出現的錯誤
     */
    public static File getFilesDir() throws IOException {
        File path = new File(getRootDir(), "files");

        if (!path.exists()) {
            path.mkdirs();
        }
        return path;
    }

    /**
     * 取得設定檔案存放路徑
     * @return 路徑
     * @throws IOException 可能會出現的錯誤
     */
    public static File getConfigDir() throws IOException {
        File path = new File(getRootDir(), "config");
        if (!path.exists()) {
            path.mkdirs();
        }
        return path;
    }

    /**
     * 取得課堂接收檔案存放路徑
     * @return 路徑
     * @throws IOException 可能會出現的錯誤
     */
    public static File getCommDir() throws IOException {
        File path = new File(getRootDir(), "comm");
        if (!path.exists()) {
            path.mkdirs();
        }
        return path;
    }

    /**
     * 取得封面存放路徑
     * @return 路徑
     */
    public static File getCoversDir() {
        // A null result from the SD variant selects the internal folder; if getRootDir throws, the
        // exception is printed and null is returned.
        File dir = null;
        try {
            dir = getSdCardCoversDir();
            if (dir == null) {
                dir = getInternalCoversDir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dir;
    }

    /**
     * Returns null instead of throwing when the SD_CARD folder is absent, which getCoversDir reads
     * as the signal to fall back.
     */
    public static File getSdCardCoversDir() {
        File sdDir = getExternalDir("SD_CARD");
        if (sdDir.exists()) {
            // The child path has two levels; mkdirs creates both when missing.
            File covers = new File(sdDir, "PEPPlatform/covers");
            if (!covers.exists()) {
                covers.mkdirs();
            }
            return covers;
        }
        return null;
    }

    public static File getInternalCoversDir() throws IOException {
        File path = new File(getRootDir(), "covers");
        if (!path.exists()) {
            path.mkdirs();
        }
        return path;
    }

    /**
     * 取得裝置存放路徑
     * @return 路徑
     * @throws IOException
     */
    public static File getDeviceDir() throws IOException {
        File path = new File(getRootDir(), "device");
        if (!path.exists()) {
            path.mkdirs();
        }
        return path;
    }

    /**
     * 取得文件尾碼
     * @return 尾碼
     */
    public static String getInfoFileSuffix() {
        return ".info";
    }

    /**
     * 取得記錄檔存放路徑
     * @return 路徑
     * @throws IOException 可能會出現的錯誤
     */
    public static File getLogsDir() throws IOException {
        File path = new File(getRootDir(), "logs");
        if (!path.exists()) {
            path.mkdirs();
        }
        return path;
    }

    /**
     * Returns null when no covers folder could be resolved.
     */
    public static File getNavigDir() {
        File navig = null;
        File coverDir = getCoversDir();

        if (coverDir != null && coverDir.exists()) {
            navig = new File(coverDir, "navig");

            if (!navig.exists()) {
                navig.mkdirs();
            }

        }

        return navig;
    }

    /**
     * 取得根目錄路徑
     * @return 路徑
     * @throws IOException 可能會出現的錯誤
     */
    public static File getRootDir() throws IOException {
        File path = getExternalDir("PEPPlatform");
        if (!path.exists()) {
            path.mkdirs();
            // Created only together with the root, telling the media scanner to skip this tree; an
            // IOException here propagates to every getter.
            new File(path, ".nomedia").createNewFile();
        }
        return path;
    }
}
