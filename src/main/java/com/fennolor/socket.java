/*
 * Loads a native networking library once, logging the link error on failure, and exposes native
 * calls that start and stop connections, servers and clients. InitServer and InitClient take a
 * callback object whose method receives an int handle and a byte array. The Send and Stop calls
 * take an int handle as their first argument.
 */
package com.fennolor;

import com.zalvobex.launcher.util.FileLogger;

import java.io.File;

public class socket {
private static final String s_strName = "cklrd_soft_socket";
/**
 * Cached load outcome: -1 untried, 0 failed, 1 loaded.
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
    	FileLogger.logInfo("socket", "error:" + ex.getMessage());
        s_nLoad = 0;
    }

    return (s_nLoad != 0);
}


// for socket service/server
public native static int  InitConnect(int port, int nType, String cmd);
public native static int  StopConnect(int hCon);
public native static int  InitServer(int port, ServerInterface pIf);
public native static int  SendServer(int hServer, byte[] pData, int nLen);
public native static int  StopServer(int hServer);


// for socket client
public native static int  InitClient(ClientInterface pIf);
public native static int SendClient(int hClient, byte[] pData, int nLen);
public native static int  StopClient(int hClient);


    public interface ClientInterface {
        int OnClientMsg(int hClient, byte[] pData);
    }

public interface ServerInterface {
int OnMsgRecv(int nHandle, byte[] data);
}

}
