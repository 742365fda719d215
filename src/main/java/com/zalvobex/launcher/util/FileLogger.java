/*
 * Appends tab-separated lines to log.txt in the logs directory, with errors swallowed so logging
 * never throws to callers. The first line of the file holds its creation time in milliseconds, and
 * appendLog recreates the file with a fresh header when it reaches 8 MiB, is older than a day, or
 * has no parsable header.
 */
package com.zalvobex.launcher.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {

    /**
     * SimpleDateFormat is not thread-safe; here it is used only inside the synchronized appendLog.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Removes the current log file; getLogsDir also creates the folders as a side effect.
     */
    public static void deleteLogFile() {

        try {
            Environment.getExternalStorageDirectory();
            File dir = null;

            try {
                dir = StoragePaths.getLogsDir();
            } catch (IOException e1) {
                e1.printStackTrace();
                return;
            }

            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dir, "log.txt");

            if (file.exists()) {
                file.delete();
            }

        } catch (Exception e) {

        }

    }

    public static void logError(String tag, String content) {
        appendLog("e", tag, content);
    }

    public static void logInfo(String tag, String content) {
    }

    /**
     * Synchronized so concurrent callers cannot interleave the rotation checks, recreation and
     * append on the same file.
     */
    private static synchronized void appendLog(String logType, String tag, String content) {
        try {
            Environment.getExternalStorageDirectory();
            File dir = null;
            try {
                dir = StoragePaths.getLogsDir();
            } catch (IOException e1) {
                e1.printStackTrace();
                return;
            }

            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dir, "log.txt");
            // Stays nonzero only when a new file was just created, which tells the writer below to
            // emit the header line.
            long date = 0;

            if (!file.exists()) {
                file.createNewFile();
                date = System.currentTimeMillis();
            } else {

                // 8 * 1024 * 1024 is 8,388,608 bytes.
                if (file.length() >= 8 * 1024 * 1024) {
                    file.delete();
                    file.createNewFile();
                    date = System.currentTimeMillis();
                } else {
                    long now = System.currentTimeMillis();
                    String firstLine;
                    try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                        firstLine = br.readLine();
                    }
                    if (!TextUtils.isEmpty(firstLine)) {
                        try {
                            date = Long.parseLong(firstLine);
                        } catch (Exception e) {
                            e.printStackTrace();
                            date = 0;
                        }
                    }

                    if (date != 0) {

                        // 24 * 3600 * 1000 is 86,400,000 ms; a header of 1000 with now at
                        // 86,401,001 differs by 86,400,001 and triggers recreation.
                        if (now - date > 24 * 3600 * 1000) {
                            file.delete();
                            file.createNewFile();
                            date = System.currentTimeMillis();
                        } else {
                            // The existing header is kept, so date returns to 0 and no second
                            // header is written.
                            date = 0;
                        }
                    } else {
                        // An empty or unparsable first line means the file has no valid header, so
                        // it is started over.
                        file.delete();
                        file.createNewFile();
                        date = System.currentTimeMillis();
                    }
                }
            }

            try (FileWriter fw = new FileWriter(file, true)) {

                if (date != 0) {
                    fw.write(date + "\n");
                }

                // Each entry is timestamp, level letter, tag and content separated by tabs.
                fw.write(timestampFormat.format(new Date()) + "\t" + logType + "\t" + tag + "\t" + content + "\n");
                fw.flush();
            }

        } catch (Exception e) {

        }
    }

    public static void logWarn(String tag, String content) {
    }
}
