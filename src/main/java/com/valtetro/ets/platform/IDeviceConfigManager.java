/*
 * Declares the calls of a device configuration service reached through Binder. They cover lists of
 * package names under install, clean and uninstall rules, the OTA server's address, port and
 * update time, protect-mode settings, per-package yes/no checks, and one call that loads a whole
 * configuration. Any call may throw RemoteException when the remote side fails, so each caller
 * must handle it.
 */
package com.valtetro.ets.platform;

import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the ROM's device config service; the ROM hands in its implementation.
 * Only the calls that DeviceConfigManager makes are declared.
 */
public interface IDeviceConfigManager extends android.os.IInterface {

    List<String> getCleanRestrictionApps() throws RemoteException;

    String getDeviceName() throws RemoteException;

    String getFiledValue(String nodePath) throws RemoteException;

    List<String> getInstallAllowApps() throws RemoteException;

    String getOtaIP() throws RemoteException;

    String getOtaPort() throws RemoteException;

    String getOtaUpdateTime() throws RemoteException;

    String getProtectLauncher() throws RemoteException;

    String getProtectPassword() throws RemoteException;

    String getProtectRestrictionTime() throws RemoteException;

    List<String> getUninstallRestrictionApps() throws RemoteException;

    /**
     * Takes the configuration as the file's text, not as a path to the file.
     */
    void importConfigFromFile(String fileContent) throws RemoteException;

    boolean isAllowToInstall(String pkgName) throws RemoteException;

    boolean isDictionarySupport() throws RemoteException;

    boolean isProtectMode() throws RemoteException;

    boolean isRestrictionToClean(String pkgName) throws RemoteException;

    boolean isRestrictionToUninstall(String pkgName) throws RemoteException;
}
