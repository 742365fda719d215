/*
 * Client-side wrapper that forwards each configuration query to an IDeviceConfigManager binder
 * supplied at construction. A RemoteException is turned into a fallback value instead of being
 * propagated: an empty ArrayList for lists, an empty string for strings and false for boolean
 * checks. Callers therefore cannot tell a failed call from a genuinely empty or negative answer.
 * The only method that does local work is importConfigFromFile, which reads a file on the caller's
 * side and sends its decoded text, not the path, to the service.
 */
package com.valtetro.ets.platform;

import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class DeviceConfigManager {
        
    /**
     * The service is stored as given and every method dereferences it, so a null here shows up as
     * an uncaught NullPointerException on first use rather than as a fallback value.
     */
    public DeviceConfigManager(IDeviceConfigManager service) {
        mService = service;
    }

    public List<String> getCleanRestrictionApps() {
        try {
            return mService.getCleanRestrictionApps();
        } catch (RemoteException e) {

        }
        // A new list is created on each failure, so a caller that modifies the result does not
        // affect other callers.
        return new ArrayList<String>();
    }

    public String getDeviceName() {
        try {
            return mService.getDeviceName();
        } catch (RemoteException e) {

        }
        return "";
    }

    public String getFiledValue(String nodePath) {
        try {
            return mService.getFiledValue(nodePath);
        } catch (RemoteException e) {

        }
        return "";
    }

    public List<String> getInstallAllowApps() {
        try {
            return mService.getInstallAllowApps();
        } catch (RemoteException e) {

        }
        return new ArrayList<String>();
    }

    public String getOtaIP() {
        try {
            return mService.getOtaIP();
        } catch (RemoteException e) {

        }
        return "";
    }

    public String getOtaPort() {
        try {
            return mService.getOtaPort();
        } catch (RemoteException e) {

        }
        return "";
    }

    public String getOtaUpdateTime() {
        try {
            return mService.getOtaUpdateTime();
        } catch (RemoteException e) {

        }
        return "";
    }

    public String getProtectLauncher() {
        try {
            return mService.getProtectLauncher();
        } catch (RemoteException e) {

        }
        return "";
    }

    public String getProtectPassword() {
        try {
            return mService.getProtectPassword();
        } catch (RemoteException e) {

        }
        return "";
    }

    public String getProtectRestrictionTime() {
        try {
            return mService.getProtectRestrictionTime();
        } catch (RemoteException e) {

        }
        return "";
    }

    public List<String> getUninstallRestrictionApps() {
        try {
            return mService.getUninstallRestrictionApps();
        } catch (RemoteException e) {

        }
        return new ArrayList<String>();
    }

    /**
     * The file is read on the calling thread before the remote call, so this blocks on disk I/O as
     * well as on the binder.
     */
    public void importConfigFromFile(String filePath) {
        try {
            String fileContent = "";
            try (InputStream in = new FileInputStream(new File(filePath))) {
                int length = in.available();
                byte[] buffer = new byte[length];
                in.read(buffer);
                // The bytes are decoded as GBK, so the file must be in that encoding for the
                // service to receive correct text.
                fileContent = EncodingUtils.getString(buffer, "gbk");
            } catch (IOException e) {
                // On a read failure nothing is sent, so the service keeps its configuration.
                Log.e(TAG, "" + e);
                return;
            }
            // Reached only after a successful read. A RemoteException here is swallowed, so the
            // caller gets no sign that the import failed.
            mService.importConfigFromFile(fileContent);
        } catch (RemoteException e) {

        }
    }

    public boolean isAllowToInstall(String pkgName) {
        try {
            return mService.isAllowToInstall(pkgName);
        } catch (RemoteException e) {

        }
        // Failing to false means the install check fails closed: a package is reported as not
        // allowed when the service is unreachable.
        return false;
    }

    public boolean isDictionarySupport() {
        try {
            return mService.isDictionarySupport();
        } catch (RemoteException e) {

        }
        return false;
    }

    public boolean isProtectMode() {
        try {
            return mService.isProtectMode();
        } catch (RemoteException e) {

        }
        return false;
    }

    public boolean isRestrictionToClean(String pkgName) {
        try {
            return mService.isRestrictionToClean(pkgName);
        } catch (RemoteException e) {

        }
        // Here a failure reports no restriction, the opposite effect of the false fallback in
        // isAllowToInstall.
        return false;
    }

    public boolean isRestrictionToUninstall(String pkgName) {
        try {
            return mService.isRestrictionToUninstall(pkgName);
        } catch (RemoteException e) {

        }
        return false;
    }

    /**
     * Log tag used only for the file-read failure in importConfigFromFile.
     */
    final String TAG = "DeviceConfigManager";

    private IDeviceConfigManager mService;
    
}
