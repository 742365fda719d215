/*
 * Loads a native library once, in the same way and with the same cached outcome as
 * Crypto.initialize, and exposes native routines that encrypt and decrypt files and byte arrays
 * and report a version string. The Ex variants take input and output file paths and return an int,
 * while the others return the result bytes.
 */
package com.fennolor;

import java.io.File;

public class SeeData {
	private static final String TAG = "SeeData";

    private static final String s_strName = "cklrd_soft_SeeData";
    /**
     * -1 untried, 0 failed, 1 loaded; a failure is cached and not retried.
     */
    private static int s_nLoad = -1;


    public static boolean initialize(String path) {
        if (s_nLoad >= 0) {
            return (s_nLoad != 0);
        }

        try {
        	boolean loadFromFile = false;
        	String fileName = "";
        	
        	if(path != null && path.length() > 0){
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

    public static native String SeeGetVersion();
    
    public static native byte[] SeeEncryptFile(String encryptFile, String key, int keyType);
    public static native byte[] SeeDecryptFile(String encryptFile);
    public static native byte[] SeeEncryptData(byte[] data, String key, int keyType);
    public static native byte[] SeeDecryptData(byte[] data);
    public static native int SeeEncryptFileEx(String inFile, String outFile, int keyType, String key);
    public static native int SeeDecryptFileEx(String inFile, String outFile);
    
}
