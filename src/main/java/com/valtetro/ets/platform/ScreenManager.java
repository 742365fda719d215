/*
 * Takes a screenshot through the IScreenManager binder, writes it to the given path at full
 * quality (100) and reports whether both steps succeeded.
 */
package com.valtetro.ets.platform;

import android.graphics.Bitmap;
import android.os.RemoteException;
import android.util.Slog;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class ScreenManager {    
    public boolean captureScreen(String path, int dataFormat) {
        Bitmap screenBitmap;
        try {
            screenBitmap = mService.screenShot();
        } catch (RemoteException e1) {
            // No file is created when the screenshot call fails.
            return false;
        }
        try (OutputStream fout = new FileOutputStream(path)) {
            // Any format other than JPEG is written as PNG
            Bitmap.CompressFormat format = dataFormat == COMPRESS_FORMAT_JPEG
                    ? Bitmap.CompressFormat.JPEG
                    : Bitmap.CompressFormat.PNG;
            screenBitmap.compress(format, 100, fout);
            fout.flush();
            fout.close();
        } catch (Exception e) {
            Slog.d("ScreenManager", "output bitmap stream failed = " + e);
            // A null bitmap from the service makes compress throw, which lands in this handler,
            // and the null check keeps recycle from throwing here. A path that cannot be opened
            // also ends up here.
            if (screenBitmap != null)
                screenBitmap.recycle();
            return false;
        }
        screenBitmap.recycle();
        return true;
    }
    
    public static final int COMPRESS_FORMAT_JPEG = 0;
    public static final int COMPRESS_FORMAT_PNG = 1;
    
    public ScreenManager(IScreenManager service) {
        mService = service;
    }
    
    IScreenManager mService;
}
