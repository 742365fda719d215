/*
 * Wraps an IWiAppManager binder for per-package install allowance, restriction marking and package
 * installation. The setters return true only when the remote call completes without a
 * RemoteException. The two restriction queries return false on failure, so an unreachable service
 * reads as no restriction. Errors are logged rather than thrown.
 */
package com.valtetro.ets.platform;

import android.content.Context;
import android.net.Uri;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class WiAppManager {
    public static final int INSTALL_FULL = 1;
    public static final int INSTALL_REPLACE = 2;

    public static final int RESTYPE_UNINSTALL = 1;
    public static final int RESTYPE_DBCLEAN = 2;

    public WiAppManager(IWiAppManager service) {
        mService = service;
    }

    /**
     * True adds the package to the install allow list and false removes it. A failure is only
     * logged.
     */
    public void appInstallControl(boolean status, String packageName) {
        try {
            if (status)
                mService.addInstallAllowApp(packageName);
            else
                mService.removeInstallAllowApp(packageName);
        } catch (RemoteException e) {
            Log.e("WiAppManager***********", e.getMessage() + "\n re installFlag Exception ");
        }

    }

    public boolean cleanAppRestriction(String pkgName, int restrictionType) {

        try {
            mService.cleanAppRestriction(pkgName, restrictionType);
        } catch (RemoteException e) {
            Log.e("WiAppManager***********", e.getMessage() + "\n re installFlag Exception ");
            return false;
        }
        return true;
    }

    public void installPackage(Uri packageUri, Messenger msg, int installFlag) {
        try {
            Log.e("WiAppManager************", " installFlag : " + installFlag + " msg " + msg);
            // The Messenger's binder is passed to the service so it can reply to the caller. msg
            // must be non-null because getBinder is called on it, and the resulting
            // NullPointerException is not caught.
            mService.installPackageByPM(packageUri, msg.getBinder(), installFlag);
        } catch (RemoteException e) {
            Log.e("WiAppManager***********", e.getMessage() + "\n re installFlag Exception ");
        }
    }

    public boolean isRestrictionToClean(String pkgName) {

        try {
            // Only a true answer is logged. A false answer and a RemoteException both fall through
            // to false.
            boolean restrict = mService.isRestrictionToClean(pkgName);
            if (restrict) {
                Log.e("WiAppManager***********", "WiAppManager.isRestrictionToClean ");
                return true;
            }
        } catch (RemoteException e) {
        }
        return false;
    }

    public boolean isRestrictionToUninstall(String pkgName) {
        try {
            boolean restrict = mService.isRestrictionToUninstall(pkgName);
            if (restrict) {
                Log.e("WiAppManager***********", "WiAppManager.RESTYPE_UNINSTALL ");
                return true;
            }
        } catch (RemoteException e) {
        }
        return false;
    }

    /**
     * Returns true once the call is delivered; whether the service actually applied the
     * restriction is not reported back.
     */
    public boolean setAppRestriction(String pkgName, int restrictionType) {

        try {
            mService.setAppRestriction(pkgName, restrictionType);
        } catch (RemoteException e) {
            Log.e("WiAppManager***********", e.getMessage() + "\n re setAppRestriction Exception ");
            return false;
        }
        return true;
    }

    private IWiAppManager mService;
    private Context mContext;
}
