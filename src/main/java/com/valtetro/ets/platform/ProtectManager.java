/*
 * Thin wrapper that forwards protect-mode, password and launcher requests to an IProtectManager
 * binder and swallows each RemoteException.
 */
package com.valtetro.ets.platform;

import android.os.RemoteException;

public class ProtectManager {
    
    public ProtectManager(IProtectManager service) {
        mService = service;
    }
    
    /**
     * A failed remote call is silent, so the caller cannot tell whether protect mode was entered.
     */
    public void enterProtectMode(String password) {
        try {
            mService.enterProtectMode(password);
        } catch (RemoteException e) {            
        }
    }
    
    public boolean leaveProtectMode(String password) {
        // Starting at false makes a RemoteException look the same as a rejected password.
        boolean result = false;
        try {
            result = mService.leaveProtectMode(password);
        } catch (RemoteException e) {            
        }
        return result;
    }
    
    public void setAsDefaultLauncher(String packageName) {
        try {
            mService.setAsDefaultLauncher(packageName);
        } catch (RemoteException e) {            
        }
    }
    
    public void setProtectPassword(String newPasswd) {
        try {
            mService.setProtectPassword(newPasswd);
        } catch (RemoteException e) {            
        }
    }

    IProtectManager mService;
}
