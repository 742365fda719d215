package com.valtetro.ets.platform;

import android.os.RemoteException;

/**
 * Binder interface of the ROM's protect-mode service; the ROM hands in its implementation.
 * Only the calls that ProtectManager makes are declared.
 */
public interface IProtectManager extends android.os.IInterface {

    void enterProtectMode(String password) throws RemoteException;

    /**
     * Only leaving reports a result; the other calls return nothing, so their failure shows only
     * as an exception.
     */
    boolean leaveProtectMode(String password) throws RemoteException;

    void setAsDefaultLauncher(String packageName) throws RemoteException;

    void setProtectPassword(String newPasswd) throws RemoteException;
}
