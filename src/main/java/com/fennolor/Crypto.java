/*
 * Loads a native library at most once and exposes its RSA and DES routines as static native
 * methods. initialize must return true before any native method is called, or the call fails with
 * UnsatisfiedLinkError. It prefers a library file under the given directory and otherwise asks the
 * system library path. CreateRSA and CreateDes return int values that DestroyRSA, RsaGenerate,
 * DestroyDes and DesSetupKey take back.
 */
package com.fennolor;

import android.text.TextUtils;

import java.io.File;

public class Crypto {
	private static final String TAG = "Crypto";

    private static final String s_strName = "cklrd_soft_Crypto";
    /**
     * -1 means not yet tried, 0 failed and 1 loaded. Once set, later calls return the cached
     * outcome, so a failed load is never retried, even with a different path.
     */
    private static int s_nLoad = -1;


    public static boolean initialize(String path) {
        if (s_nLoad >= 0) {
            return (s_nLoad != 0);
        }

        try {
        	boolean loadFromFile = false;
        	String fileName = "";
        	
        	if(!TextUtils.isEmpty(path)){
        		// For directory "dir" this gives "dir/libcklrd_soft_Crypto.so", the same file name
        		// System.loadLibrary looks for on Android.
        		fileName = path + "/lib" + s_strName + ".so";
        		File f = new File(fileName);
        		loadFromFile = f.exists();
        	}
        	
        	if (loadFromFile){
        		System.load(fileName);
        	}else{
        		System.loadLibrary(s_strName);
        	}
            s_nLoad = 1;
        } catch (UnsatisfiedLinkError ex) {
            s_nLoad = 0;
        }

        return (s_nLoad != 0);
    }

    public static final int  ENC_TYPE_NONE = 0;
    public static final int  ENC_TYPE_RSA_PUB = 1;
    public static final int  ENC_TYPE_RSA_PRV = 2;
    public static final int  ENC_TYPE_DES = 3;
    public static final int  ENC_TYPE_3DES = 4;

    // For RSA
    public static native int CreateRSA();
    public static native void DestroyRSA(int pRSA);
    public static native boolean RsaGenerate(int pRSA, String keyLevel, int keySize, String seedEx, String publicKeyFile);
    public static native byte[] RsaEncrypt(byte[] pData, int dataSize, byte[] key, String keyLevel, int keyType);
    public static native byte[] RsaDecrypt(byte[] pData, int dataSize, byte[] key, String keyLevel, int keyType);

    //For key
    public static native byte[] LoadRsaPubKey(String keyLevel, int keyType);
    public static native byte[] LoadRsaPrvKey(String keyLevel, String seedEx, int keyType);

    //For DES
    public static native int  CreateDes();
    public static native void DestroyDes(int pDes);
    public static native void DesSetupKey(int pDes, String keyLevel, int keyType);
    public static native byte[] DesEncrypt(byte[] pData, int dataSize, int keyType);
    public static native byte[] DesDecrypt(byte[] pData, int dataSize, int keyType);
    
    
    
}
