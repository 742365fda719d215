package com.valtetro.ets.platform;

import android.graphics.Bitmap;
import android.os.RemoteException;

/**
 * Binder interface of the ROM's screen service; the ROM hands in its implementation.
 * Only the call that ScreenManager makes is declared.
 */
public interface IScreenManager extends android.os.IInterface {

    /**
     * The service creates the Bitmap; a RemoteException means no picture came back.
     */
    Bitmap screenShot() throws RemoteException;
}
