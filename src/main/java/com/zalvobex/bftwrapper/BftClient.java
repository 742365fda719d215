/*
 * Loads the native libraries behind a client whose Start and Stop are native methods, so
 * initialize must return true before either is called. Start takes a channel for sending bytes and
 * a callback for resource data, and the outcome of the load is cached in a static flag.
 */
package com.zalvobex.bftwrapper;

import com.zalvobex.launcher.util.FileLogger;

import java.io.File;

public class BftClient {
	/**
	 * -1 means not yet tried, 0 failed and 1 loaded; a failure is cached too, so initialize never
	 * retries after one.
	 */
	private static       int     s_nLoad   = -1;
    private static final String  s_strNameMain  = "main";
    private static final String  s_strNameBft = "bft";

    public interface IClientCB
    {
    	boolean OnResPrepare(int nResType, String strResName);
    	boolean OnResData(int nResType, int nResId, int nDataLen, byte[] abData, int nStart);
    }

    // send data through the channel
    public interface IClientChannel
    {
        boolean Send(byte[] abData, int nDataLen);
    }

    public  static native boolean Start(IClientChannel cbChnl, IClientCB cbClient, int nNetType, int nReserved);
    public  static native void Stop();

    public static boolean initialize(String strSoLibPath){

        if( s_nLoad >= 0 )
        {
            return s_nLoad==0? false : true;
        }
        try {
            boolean bLoad = false;
            // Given "/data/libs", only "/data/libs/libbft.so" is loaded, and only if that file
            // exists; the main library is then not loaded. Otherwise loadLibrary loads bft and
            // then main by name.
            if( (strSoLibPath != null) && (strSoLibPath.length() > 0) ) {
                String strLibPath = strSoLibPath + "/" + "lib" + s_strNameBft + ".so";
                File fBft = new File(strLibPath);
                if( fBft.exists() ) {
                    bLoad = true;
                    System.load( strLibPath );
                }
            }

            if( !bLoad ) {
                System.loadLibrary(s_strNameBft);
                System.loadLibrary(s_strNameMain);
            }

            s_nLoad = 1;
        }
        catch (UnsatisfiedLinkError ex) {
            s_nLoad = 0;
            FileLogger.logInfo("socket", "error:"+ex.getMessage());
        }

        return s_nLoad==0? false : true;
    }
}
