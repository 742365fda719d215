package com.zalvobex.launcher.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

    /**
     * Opens the file for reading; returns null when it does not exist.
     */
    public static InputStream openStream(File file) throws IOException {
        // A null file counts as missing; the caller must close any stream it gets back.
        if (file == null || !file.exists()) {
            return null;
        }
        return new FileInputStream(file);
    }
}
