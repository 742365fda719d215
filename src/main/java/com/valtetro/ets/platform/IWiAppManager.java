package com.valtetro.ets.platform;

import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Binder interface of the ROM's app manager service; the ROM hands in its implementation.
 * Only the calls that WiAppManager makes are declared.
 */
public interface IWiAppManager extends android.os.IInterface {

    void addInstallAllowApp(String packageName) throws RemoteException;

    void removeInstallAllowApp(String packageName) throws RemoteException;

    /**
     * restrictionType is a plain int shared with setAppRestriction; the caller and the ROM must
     * agree on its values.
     */
    void cleanAppRestriction(String pkgName, int restrictionType) throws RemoteException;

    void installPackageByPM(Uri packageUri, IBinder observer, int installFlag) throws RemoteException;

    boolean isRestrictionToClean(String pkgName) throws RemoteException;

    boolean isRestrictionToUninstall(String pkgName) throws RemoteException;

    void setAppRestriction(String pkgName, int restrictionType) throws RemoteException;
}
