/*
 * Receives files and control messages for this device from a server over two paths: a framed
 * socket connection, where onClientMsg alternates between parseSocketData for frame headers and
 * receiveBinaryData for file bodies staged in ExpectedData, and a BftClient session whose
 * callbacks write numbered blocks through writeRecvBlock. onStartCommand reads the intent extras,
 * startSession stores them and reads the local address, and initMsg opens the connection and posts
 * MSG_CONNECT, after which doConnect starts the BFT client and sends the login request. Progress
 * and connection status leave the service only as broadcasts, with msgType 2 for file progress and
 * 1 for status codes. The socket callback, the BFT callbacks, NetSpeedThread and the two handlers
 * share fields such as mExpectData, mRecvData, mRecvFile, mFileName and mPercent. onDestroy tears
 * down BFT, the socket handles and any open file.
 */
package com.zalvobex.launcher.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalvobex.bftwrapper.BftClient;
import com.zalvobex.launcher.util.FileLogger;
import com.zalvobex.launcher.util.CommonUtils;
import com.fennolor.ByteStream;
import com.fennolor.socket;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.util.EncodingUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Both handlers are built with Handler's no-argument constructor while the service object is
 * constructed, so their messages run on the looper of the thread that creates the service. BFT
 * send requests and block progress go through sendHandler; connection results and stop requests go
 * through controlHandler.
 */
public class CommService extends Service {
    /**
     * Static so other components can ask whether an instance exists; set true in onCreate and
     * false in onDestroy, and read and written only through the synchronized static accessors
     * below.
     */
    private static boolean serviceRunning;

    // messages of controlHandler
    private final int MSG_CONNECT = 0;
    /**
     * MSG_AUTO_DISCONNECTED is posted by NetSpeedThread after repeated slow samples;
     * MSG_ALIVE_TIMEOUT is removed from the queue in onDestroy so a pending one cannot fire after
     * teardown.
     */
    private final int MSG_AUTO_DISCONNECTED = 10;
    private final int MSG_AUTO_STOPSELF = 11;
    private final int MSG_ALIVE_TIMEOUT = 15;

    // messages of sendHandler
    private final int MSG_SEND_SOCKET_PRE = 1;
    /**
     * A BFT send is queued as MSG_SEND_SOCKET_PRE, whose handler re-posts it as MSG_SEND_SOCKET,
     * so the actual write happens on a later turn of the queue, after the BFT callback has
     * returned.
     */
    private final int MSG_SEND_SOCKET = 2;
    /**
     * MSG_BROADCAST_RECV_FILE carries the block index in arg1 and the total block count in arg2,
     * both taken from writeRecvBlock.
     */
    private final int MSG_BROADCAST_RECV_FILE = 4;
    private final int MSG_START_FILE_RECV_PROGRESS = 5;
    /**
     * MSG_RECV_FAILED is turned into status broadcast 6 by sendHandler.
     */
    private final int MSG_RECV_FAILED = 7;

    /**
     * Used as the broadcast action whenever mBoardcastAct, taken from the start intent, is null or
     * empty.
     */
    private final String BORADCAST_ACTION = "com.zalvobex.launcher.service.boardcast";

    /**
     * Extra keys shared by both broadcast kinds: KEY_MSG_TYPE is 2 for file progress, which fills
     * the file keys, and 1 for status, which fills KEY_STATUS_CODE.
     */
    private final String KEY_MSG_TYPE = "msgType";
    private final String KEY_FILE_PATH = "filePath";
    private final String KEY_FILE_NAME = "fileName";
    private final String KEY_DCFEXT = "dcfExt";
    private final String KEY_FILE_PRO = "fileProgress";
    private final String KEY_ACTION = "action";
    private final String KEY_STATUS_CODE = "statusCode";

    /**
     * Compared with the act attribute of the BFT prepare XML: "5" with a non-empty Ext attribute
     * builds mDCFExt, "6" sends the file to the DCF folder.
     */
    private static final String ACTION_DCF = "5";
    private static final String ACTION_DCF_RES = "6";

    /**
     * Command ids compared with the 4-byte command field that follows the 2-byte size in every
     * socket frame; ZII3_FILETRANSFER is also stored as ExpectedData.expectCode to choose how
     * completion is reported.
     */
    private static final int ZII2_BROWSE = 21201;
    private static final int ZII2_ALIVE = 21202;
    private static final int ZII2_STROKESELECT = 21204;
    private static final int ZII3_FILETRANSFER = 21501;
    private static final int ZII3_PKG_DISTRIBUTE = 21502;
    private static final int ZII3_STROKESETTING = 21505;
    private static final int ZII3_USERSETFOCUS = 21507;
    private static final int ZII3_SITUATIONFEEDBACK = 21508;
    private static final int ZII3_SVRCTLCMD = 21509;
    private static final int ZII3_WHITEBOARD = 21510;
    private static final int ZII3_TEACHER_EXT_INFO = 21516;
    private static final int ZII3_TEMP_VOTE = 21517;

    /**
     * File type and subtype bytes from a ZII3_FILETRANSFER header. Types 1 to 3 with subtype 4 or
     * 6 are images written to socket.ft; subtype 8 goes to mFolderPath and subtype 18 to
     * mDCFFolder under a sent or generated name.
     */
    private static final int FILETYPE_ZII_I = 1;
    private static final int FILETYPE_ZII_II = 2;
    private static final int FILETYPE_ZII_FLOW = 3;
    private static final int SUBTYPE_ZII_TWOWAY = 4;
    private static final int TRANSFERTYPE_SC_OFF_SYNC = 6;
    private static final int SUBTYPE_TEACHER_FILE = 8;
    private static final int SUBTYPE_RES_REF_FILE = 18;

    /**
     * Filled by getLocalIp in startSession; sent as the ipaddr attribute of the login request and
     * used in the log text when a BFT resource targets other addresses.
     */
    private String mLocalIP;

    /**
     * SOCKET_READ_SIZE caps each write chunk in writeRecvBlock, SOCKET_HEADER_LEN is the 2-byte
     * size plus 4-byte command, and BUFFER_SIZE is the 8192-byte staging buffer of ExpectedData.
     */
    private final int SOCKET_READ_SIZE = 1024 * 16;
    private final int SOCKET_HEADER_LEN = 6;
    private final int BUFFER_SIZE = 1024 * 8;

    /**
     * Handles returned by socket.InitClient and socket.InitConnect; 0 means none. Every send path
     * checks mConnectID first, and closeMsg sets both back to 0.
     */
    private int mClientID = 0;
    private int mConnectID = 0;

    /**
     * True only while closeMsg runs, so a disconnect callback that arrives during a deliberate
     * close reports status 5 instead of status 4 followed by stopSelf.
     */
    private boolean mExiting = false;

    /**
     * Static, so it outlives an instance; startSession overwrites it and resetReceiver puts back
     * 17982.
     */
    private static int mSocketPort = 17982;
    private String mServer = "";
    private String mFolderPath;

    private String mBoardcastAct;

    /**
     * Last percent broadcast; broadcastFileProgressInternal drops a broadcast whose percent equals
     * it, so it is set to -1 before each new file to let the 0% broadcast through.
     */
    private int mPercent = -1;
    private NetSpeedThread mCurNetWorkSpeedThread;

    /**
     * True while a file body is expected; onClientMsg then routes bytes to receiveBinaryData
     * instead of parsing frame headers. parseSocketData sets it and receiveBinaryData clears it on
     * completion.
     */
    private boolean mRecvData = false;
    private ExpectedData mExpectData = null;
    /**
     * Set to the same folder as mFolderPath in startSession; image and package files (socket.ft,
     * socket.dis) are written under it, and if it is empty no target path is set for a socket
     * file.
     */
    private String mExportFolder = null;
    /**
     * Name chosen for the current socket file; it keeps its value into later frames, so a
     * ZII3_PKG_DISTRIBUTE frame reuses it when set.
     */
    private String mRecvFileName = null;

    /**
     * A non-empty value turns on test mode: onStartCommand then uses it as the server with ports
     * 5252 and 5431, intToIp uses only the last octet as the BFT client id, and BFT sends go out
     * raw.
     */
    private String mTestUDPServer = "";
    private String mNickName;
    private String mRealName;
    private String mUID;
    private String mPassword;

    /**
     * True after initBft succeeds and false after closeBft; both BFT callbacks refuse work while
     * it is false.
     */
    private boolean mBFTReady=false;
    /**
     * BFT port given to BftClient.Start; onStartCommand sets 5253, or 5252 in test mode.
     */
    private int mBFTPort = 5253;
    /**
     * BFT client id, set by intToIp from the Wi-Fi address and passed to BftClient.Start and to
     * UdpResponse for address matching, so getLocalIp has to run before initBft.
     */
    private int mClient = 0;
    /**
     * Target folder for BFT resources flagged by act "6" and for socket files with subtype 18.
     */
    private String mDCFFolder;
    /**
     * Outgoing channel handed to BftClient.Start. Send copies the first uLen bytes into a new
     * array so the queued message holds its own data after Send returns, then queues it; true
     * means queued, not delivered.
     */
    private BftClient.IClientChannel m_ClientChannel=new BftClient.IClientChannel()
    {

        @Override
        public boolean Send(byte[] data, int uLen) {
            if(mBFTReady){
                byte[] SendData = new byte[uLen];
                for(int i = 0; i < uLen; i ++)
                    SendData[i] = data[i];
                Message msg = sendHandler.obtainMessage(MSG_SEND_SOCKET_PRE, uLen, 0, SendData);
                sendHandler.sendMessage(msg);

                FileLogger.logError("CommService ", "CommService  IClientChannel Send len = " + uLen);

                return true;
            }else {
                return false;
            }
        }
    };
    /**
     * Set by OnResPrepare when act is "6"; writeRecvBlock then places the file under mDCFFolder
     * instead of mFolderPath.
     */
    private boolean mIsDcfResource = false;
    /**
     * BFT callbacks: OnResPrepare decides whether an announced resource is meant for this device
     * and records its name and action, and OnResData writes each block of it through
     * writeRecvBlock.
     */
    private BftClient.IClientCB m_ClientCB= new BftClient.IClientCB()
    {
        @Override
        public boolean OnResData(int sessionID, int nBlock,
                                 int nTotalBlock, byte[] data, int len) {
            if(mBFTReady){
                // The write result goes back to the BFT client, so a refused name or a write error
                // reports false for that block.
                boolean ret = writeRecvBlock(sessionID,nBlock,nTotalBlock,data,len);
                FileLogger.logError("CommService ", " OnResData=" + sessionID + " nBlock="
                        + nBlock + " nTotalBlock=" + nTotalBlock + " len=" + len
                        + " ret=" + ret);
                return ret;
            }else {
                return false;
            }
        }

        @Override
        public boolean OnResPrepare(int sessionID, String xml) {
            FileLogger.logWarn("CommService ", "CommService" + "  " + "OnResPrepare = "
                    + sessionID + "  " + xml);
            // In test mode the prepare text is not XML; it is unescaped and used directly as the
            // file name, and the raw text rides along in msg.obj.
            if (isTestMode()) {
                mFileName = unescapeJava(xml);
                if (mBFTReady && !TextUtils.isEmpty(mFileName)) {
                    Message msg = sendHandler.obtainMessage(MSG_START_FILE_RECV_PROGRESS, xml);
                    sendHandler.sendMessage(msg);
                    return true;
                } else {
                    return false;
                }
            }
            // Matching uses mClient, the id derived from the Wi-Fi address, against the ip
            // attribute; see matchesSegments for the format.
            UdpResponse resp = new UdpResponse(xml, mClient);
            // A resource that carries an address list excluding this device is logged with both
            // addresses and then refused below.
            if (!resp.matched && !(TextUtils.isEmpty(resp.otherIp))) {
                String udpip = "Not send 2 me!!! " + mLocalIP + "udp ip:" + resp.otherIp;
                onNotice(7, udpip);
                FileLogger.logError("CommService ", "OnResPrepare " + udpip);
            }
            if (mBFTReady && resp.matched) {
                mFileName = resp.fileName;
                mFileAction = resp.action;
                mDCFExt = "";
                mIsDcfResource = false;
                // The Ext attribute loses its braces and hyphens and gains ".dcf"; for example
                // "{12AB-34CD}" becomes "12AB34CD.dcf".
                if(ACTION_DCF.equals(resp.action) && !(TextUtils.isEmpty(resp.extra))){
                    mDCFExt = resp.extra.replaceAll("[{}\\-]", "") +".dcf";
                }else if(ACTION_DCF_RES.equals(resp.action)){
                    FileLogger.logError("CommService ", "ACTION_DCF_RES");
                    mIsDcfResource = true;
                }
                // Posting this resets mPercent and broadcasts 0% for the file under mFolderPath
                // before any block has arrived.
                Message msg = sendHandler.obtainMessage(MSG_START_FILE_RECV_PROGRESS, Long.valueOf(resp.timeout));
                sendHandler.sendMessage(msg);
                FileLogger.logError("CommService ", "OnResPrepare Send 2 me Name:" + mFileName + " Action:" + mFileAction);
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * mFileAction, mFileName and mDCFExt describe the current BFT resource; OnResPrepare sets them
     * and each progress broadcast repeats them.
     */
    private String mFileAction;
    private String mFileName;
    private String mDCFExt;

    public CommService() {
        // The receiver is created but never registered.
        new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {

                final String action = intent.getAction();

                // The receiver only logs the Wi-Fi state and signal level and, for network
                // changes, whether the state is CONNECTED; it changes no service state.
                if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)){
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                    WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    FileLogger.logError("CommService ", "level:" + Math.abs(wifiInfo.getRssi()));

                    switch(wifiState){
                    case WifiManager.WIFI_STATE_DISABLED:
                        FileLogger.logError("CommService ", "BroadcastReceiver 2222:WIFI_STATE_DISABLED");
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        FileLogger.logError("CommService ", "BroadcastReceiver 1111:WIFI_STATE_DISABLING");
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        FileLogger.logError("CommService ", "BroadcastReceiver 4444:WIFI_STATE_ENABLED");
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        FileLogger.logError("CommService ", "BroadcastReceiver 3333:WIFI_STATE_ENABLING");
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        FileLogger.logError("CommService ", "BroadcastReceiver 5555:WIFI_STATE_UNKNOWN");
                        break;
                    default:
                        break;
                    }
                }

                if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)){
                    Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                    if(null != parcelableExtra){
                        NetworkInfo networkInfo = (NetworkInfo)parcelableExtra;
                        NetworkInfo.State state = networkInfo.getState();
                        boolean isConnected = state == NetworkInfo.State.CONNECTED;
                        FileLogger.logError("CommService ", "networkInfo:" + networkInfo);
                        FileLogger.logWarn("CommService ", isConnected ? "BroadcastReceiver MSG_WIFI_STATE_CONNECTED" :"BroadcastReceiver MSG_WIFI_STATE_DISCONNECTED");
                    }
                }
            }
        };
    }

    /**
     * Synchronized static, so the flag is guarded by the class lock across threads.
     */
    public static synchronized boolean isRunning() {
        return serviceRunning;
    }

    public static synchronized void setRunning(boolean running) {
        serviceRunning = running;
    }

    private class SessionConfig {
        public SessionConfig(String folderPath, String server, String nickName, String realName, String password) {
        }
    }

    /**
     * Order matters: server and port must be stored before logMessagingInit calls initMsg, which
     * connects with them, and getLocalIp must run first because it sets mClient, which initBft
     * later passes to BftClient.Start.
     */
    private void startSession(String folderPath, String mdcfPath, String server, int socketPort,
            String nickName, String realName, String uid, String password) {
        this.mFolderPath = folderPath;
        this.mDCFFolder = mdcfPath;
        this.mExportFolder = folderPath;
        this.mServer = server;
        mSocketPort = socketPort;
        this.mNickName = nickName;
        this.mRealName = realName;
        this.mUID = uid;
        this.mPassword = password;
        new SessionConfig(folderPath, server, nickName, realName, password);
        mLocalIP = getLocalIp();
        logMessagingInit();
    }

    private void onNotice(int type, String text) {
    }

    private static String unescapeJava(String str) {
        if (str == null) {
            return "";
        } else {
            int sz = str.length();
            int i = 0;

            StringBuffer out;
            char ch;
            // The loop appends ch at the end of each pass, so each branch only has to leave the
            // decoded character in ch.
            for(out = new StringBuffer(sz); i < sz; out.append(ch)) {
                ch = str.charAt(i++);
                if (ch == '\\') {
                    ch = str.charAt(i++);
                    if (ch == 'u') {
                        int j = 0;
                        int value = 0;

                        while(true) {
                            if (j >= 4) {
                                ch = (char)value;
                                break;
                            }

                            ch = str.charAt(i++);
                            switch(ch) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + ch - 48;
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + ch - 65;
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + ch - 97;
                                break;
                            default:
                                throw new IllegalArgumentException("Malformed   \\uxxxx   encoding.");
                            }

                            ++j;
                        }
                    } else {
                        if (ch == 't') {
                            ch = 9;
                        } else if (ch == 'r') {
                            ch = 13;
                        } else if (ch == 'n') {
                            ch = 10;
                        } else if (ch == 'f') {
                            ch = 12;
                        }

                    }
                }
            }

            return out.toString();
        }
    }

    /**
     * Null counts as empty here, so a start intent without the testUDPServer extra means normal
     * mode.
     */
    private boolean isTestMode() {
        return !TextUtils.isEmpty(mTestUDPServer);
    }

    /**
     * Resolves both paths canonically, so ".." and symbolic links are followed before comparing.
     * The base gets a trailing separator so that folder "/data/recv" does not accept
     * "/data/recv2/x". An empty name or an IOException gives false; for example name "../x"
     * resolves outside and gives false.
     */
    private static boolean isInFolder(String folder, String name) {
        if (TextUtils.isEmpty(name))
            return false;
        try {
            String basePath = new File(folder, ".").getCanonicalPath();
            if (!basePath.endsWith(File.separator))
                basePath += File.separator;
            return new File(folder, name).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the first udp element of the prepare XML: fn is the file name, act the action, Ext the
     * DCF extra, out the timeout, all and ip decide whether this device is a target. matched
     * becomes true only with a non-empty fn and either all="1" or an ip list that includes this
     * device; otherIp keeps the list when it does not.
     */
    public static class UdpResponse {
        public boolean matched = false;
        public long timeout = 30000L;
        public String fileName;
        public String action;
        public String otherIp;
        public String extra;

        /**
         * Parsed with Jsoup's HTML parser, which does not reject malformed input, so missing tags
         * or attributes just leave the defaults.
         */
        public UdpResponse(String xml, int clientID) {
            fileName = "";
            fileName = "";
            action = "";
            otherIp = "";
            Document doc = Jsoup.parse(xml, "");
            if (doc != null) {
                Elements udps = doc.getElementsByTag("udp");
                Element udp = udps.first();
                if (udp != null) {
                    String all = "";
                    if (udp.hasAttr("all"))
                        all = udp.attr("all");
                    String outStr = "";
                    if (udp.hasAttr("out"))
                        outStr = udp.attr("out");
                    // A non-numeric out value falls back to 30000, the same as the default.
                    if (!TextUtils.isEmpty(outStr)) {
                        try {
                            timeout = Long.parseLong(outStr);
                        } catch (Exception e) {
                            timeout = 30 * 1000;
                            e.printStackTrace();
                        }
                    }
                    if (udp.hasAttr("fn"))
                        fileName = udp.attr("fn");
                    else
                        fileName = "";
                    if (udp.hasAttr("fp"))
                        udp.attr("fp");
                    if (udp.hasAttr("act"))
                        action = udp.attr("act");
                    else
                        action = "";
                    if (udp.hasAttr("Ext"))
                        extra = udp.attr("Ext");
                    else
                        extra = "";
                    // Without a file name the response never matches, whatever all or ip say.
                    if (!TextUtils.isEmpty(fileName)) {
                        if ("1".equals(all)) {
                            matched = true;
                        }
                        if (!matched) {
                            if (udp.hasAttr("ip")) {
                                String ip = udp.attr("ip");
                                if (!TextUtils.isEmpty(ip)) {
                                    matched = matchesSegments(ip, clientID);
                                }
                                if (!matched)
                                    otherIp = ip;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Compares bits 16-23 of clientID, the address's third dotted number. Non-numeric text
         * returns false.
         */
        private boolean matchesThirdOctet(int clientID, String ipSegment) {
            if (!TextUtils.isEmpty(ipSegment)) {
                try {
                    int nValue = Integer.parseInt(ipSegment);
                    int thirdOctet = (clientID >> 16) & 0XFF;
                    if (thirdOctet == nValue)
                        return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        private boolean matchesSegments(String ipSegment, int clientID) {
            String pairs[] = ipSegment.split(";");
            if (pairs != null && pairs.length > 0) {
                for (String pair : pairs) {
                    if (TextUtils.isEmpty(pair))
                        continue;
                    // Only the first '{' and the last '}' of an entry are used; an entry missing
                    // either is skipped.
                    int startIndex = pair.indexOf('{');
                    if (startIndex == -1)
                        continue;
                    int endIndex = pair.lastIndexOf('}');
                    if (endIndex == -1)
                        continue;
                    String srcIp = pair.substring(0, startIndex);
                    boolean match = matchesThirdOctet(clientID, srcIp.trim());
                    if (match) {
                        String targets = pair.substring(startIndex + 1, endIndex);
                        if (TextUtils.isEmpty(targets))
                            continue;
                        int len = targets.length();
                        // A target run whose length is not a multiple of 3 is skipped as a whole,
                        // so one short field voids the entry.
                        if ((len % 3) != 0)
                            continue;
                        for (int start = 0; start < len; start += 3) {
                            // Fields are fixed width; each is trimmed before parsing, so "023" and
                            // " 23" both read as 23.
                            String strSegment = targets.substring(start, start + 3);
                            if (TextUtils.isEmpty(strSegment))
                                continue;
                            match = matchesLastOctet(clientID, strSegment.trim());
                            if (match)
                                return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Compares bits 24-31 of clientID, the address's last dotted number.
         */
        private boolean matchesLastOctet(int clientID, String ipSegment) {
            if (!TextUtils.isEmpty(ipSegment)) {
                try {
                    int nValue = Integer.parseInt(ipSegment);
                    int lastOctet = (clientID >> 24) & 0XFF;
                    if (lastOctet == nValue)
                        return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    private Handler sendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the looper the handler was created on, so broadcasts and socket sends for
            // BFT happen there, not on the BFT callback thread.
            switch (msg.what) {
            case MSG_SEND_SOCKET_PRE: {
                Message sendMsg = sendHandler.obtainMessage(MSG_SEND_SOCKET, msg.arg1, msg.arg2, msg.obj);
                sendHandler.sendMessage(sendMsg);

                FileLogger.logWarn("CommService ", "CommService MSG_SEND_SOCKET_PRE");
            }
                break;
            case MSG_SEND_SOCKET: {
                int len = msg.arg1;
                byte[] bData = (byte[]) msg.obj;
                // Test mode sends the BFT bytes unchanged over the socket; otherwise sendBFTCmd
                // wraps them in a frame with command id 21518.
                if (isTestMode()) {
                    socket.SendClient(mConnectID, bData, len);
                }
                else {
                    sendBFTCmd(21518, bData);
                }

                FileLogger.logWarn("CommService ", "CommService MSG_SEND_SOCKET len = " + len);
            }
                break;
            case MSG_BROADCAST_RECV_FILE: {
                int nBlock = msg.arg1;
                int nTotalBlock = msg.arg2;
                // Blocks are numbered from 0, so block nTotalBlock-1 is the last. Example: block 4
                // of 10 gives (4+1)*100/10 = 50%. A total of 0 or 1 also takes this branch, which
                // keeps the division below from seeing a zero total.
                if (nBlock + 1 >= nTotalBlock) {
                    // mRecvFile was set by writeRecvBlock before it posted this message.
                    broadcastFileProgress(mRecvFile.getAbsolutePath(), mFileName, mDCFExt, mFileAction, 100);
                    FileLogger.logError("CommService ", "CommService MSG_START_FILE_RECV_PROGRESS finish ");
                } else {
                    int percent = (nBlock + 1) * 100 / nTotalBlock;
                    broadcastFileProgress(mRecvFile.getAbsolutePath(), mFileName, mDCFExt, mFileAction, percent);
                }
            }
                break;
            case MSG_START_FILE_RECV_PROGRESS: {
                // Resetting first guarantees the 0% broadcast is not dropped as a repeat of the
                // previous file's last percent.
                mPercent = -1;
                broadcastFileProgress(new File(mFolderPath, mFileName).getAbsolutePath(), mFileName, mDCFExt,
                        mFileAction, 0);
            }
                break;
            case MSG_RECV_FAILED: {
                sendStatusBoardcast(6);
            }
                break;
            default: {
                super.handleMessage(msg);
            }
                break;
            }
        }
    };

    /**
     * Runs on controlHandler with initMsg's result. On success it starts BFT if needed and,
     * outside test mode, sends the login and returns with no broadcast, since the login outcome
     * arrives later through onSituationFeedback. Test mode broadcasts status 1, a failed BFT start
     * 11, and a failed connection clears mServer and broadcasts 10.
     */
    private void doConnect(boolean bConnect) {
        int iMsg;
        if (bConnect) {
            if (!mBFTReady) {
                mBFTReady = initBft();
                FileLogger.logError("CommService ", "doConnect initBFT()=" + mBFTReady);
            }

            if (mBFTReady) {
                if (!isTestMode()) {
                    logIn();
                    return;
                }
                iMsg = 1;
            } else {
                iMsg = 11;
            }
        }
        else {
            mServer = "";
            iMsg = 10;
        }

        sendStatusBoardcast(iMsg);
    }

    /**
     * BftClient.initialize must succeed before Start, which registers the channel and callbacks
     * with mBFTPort and mClient. A missing native library surfaces as UnsatisfiedLinkError and,
     * like any exception, leaves the result false.
     */
    private boolean initBft(){
        boolean bOk = false;
        try{
            bOk = BftClient.initialize("");
            FileLogger.logError("CommService ", " BftClient.initialize ret=" + bOk);
            if(bOk){
                bOk = BftClient.Start(m_ClientChannel, m_ClientCB,mBFTPort,mClient );
                FileLogger.logError("CommService ", "BftClient.Start ret=" + bOk+" mBFTPort="+mBFTPort+" mId="+mClient);
            }

        }catch (UnsatisfiedLinkError e) {
            FileLogger.logError("CommService ", "CommService  initMsg UnsatisfiedLinkError: " + e.getMessage());

        } catch (Exception e) {
            FileLogger.logError("CommService ", "CommService  initMsg Exception: " + e.getMessage());
        }

        return bOk;
    }

    /**
     * Stops the client only when it was started, and clears mBFTReady so later callbacks are
     * refused.
     */
    private void closeBft(){
        if(mBFTReady){
            BftClient.Stop();
            mBFTReady=false;
        }
    }

    /**
     * Returns the count socket.SendClient reports; sendBFTCmd compares it with the requested
     * length.
     */
    private int sendRaw(int nClient, byte[] bData,int len) {
        return socket.SendClient(nClient, bData, len);
    }

    /**
     * Watches one socket file transfer once a second: it ends when the transfer finishes, is
     * replaced or is cleared, and after six slow samples in a row it posts MSG_AUTO_DISCONNECTED.
     * setRunning(false) from parseSocketData is seen only after the current one-second sleep.
     */
    private class NetSpeedThread extends Thread {
        private boolean mRunning = false;
        private boolean mFinish = false;
        private String mFilePath;
        private int mUnderSpeedTimes;
        private long mLastRecvSize;
        private long mLastTime;

        /**
         * Keeps the path so that a new ExpectedData for another file, installed by
         * parseSocketData, ends this thread.
         */
        public NetSpeedThread(ExpectedData expectData) {
            mRunning = true;
            mFilePath = expectData.filePath;
            mUnderSpeedTimes = 0;
            mLastRecvSize = 0;
            mLastTime = System.currentTimeMillis();
        }

        private synchronized void setFinish(boolean bFinish) {
            mFinish = bFinish;
        }

        private synchronized boolean isFinish() {
            return mFinish;
        }

        private boolean isUnderSpeed(long nSpeed){
            // The speed unit is bytes per millisecond, roughly kilobytes per second, as the log
            // text says.
            return nSpeed < 30L;
        }

        private synchronized void setRunning(boolean bRunning) {
            mRunning = bRunning;
        }

        private synchronized boolean isRunning() {
            return mRunning;
        }

        @Override
        public void run() {
            FileLogger.logError("CommService ", "CommService  NetWorkSpeedThread: start");
            while (isRunning()) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                ExpectedData expectData = getExpectedData();
                if(expectData == null){
                    setRunning(false);
                    break;
                }

                // Read through the synchronized getExpectedData; the transfer object itself is
                // filled on the socket callback thread.
                long nRecvedBytes = expectData.getSavedBytes();
                if(nRecvedBytes >= expectData.totalSize || !expectData.filePath.equals(mFilePath)){
                    setRunning(false);
                    break;
                }

                long curTime = System.currentTimeMillis();
                long timeDiv = curTime - mLastTime;
                // Two samples in the same millisecond would divide by zero, so the interval is
                // raised to 1.
                if(timeDiv == 0)
                    timeDiv = 1;
                // Example: 60000 new bytes over 1000 ms gives 60, above the limit; 20000 bytes
                // gives 20, which counts as slow.
                long nCurRecvSize = (nRecvedBytes - mLastRecvSize)/timeDiv;
                FileLogger.logError("CommService ", "CommService  NetWorkSpeedThread speed: " + nCurRecvSize  + "kBps");
                mLastRecvSize = nRecvedBytes;
                mLastTime = curTime;

                if(isUnderSpeed(nCurRecvSize))
                    mUnderSpeedTimes ++;
                else
                    mUnderSpeedTimes = 0;

                // The counter resets on any fast sample, so more than 5 means six consecutive slow
                // seconds.
                if(mUnderSpeedTimes > 5) {
                    controlHandler.sendEmptyMessage(MSG_AUTO_DISCONNECTED);
                    setRunning(false);
                    break;
                }
            }

            setFinish(true);
            FileLogger.logError("CommService ", "CommService  NetWorkSpeedThread: finish");
        }
    }

    /**
     * Feeds the remaining bytes of the current socket buffer into mExpectData and reports the
     * count consumed: -1 makes onClientMsg fail, 0 ends its loop. The do-while(false) block lets
     * each case break to the single return.
     */
    private int receiveBinaryData(ByteStream datas) {
        int nTrans = 0;
        do {
            if(mExpectData == null){
                FileLogger.logInfo("CommService ", "receiveBinaryData mExpectData == null");
                nTrans = -1;
                break;
            }
            int nLen = datas.getResidualLength();
            if (nLen == 0) {
                FileLogger.logInfo("CommService ", "receiveBinaryDatan Res == 0");
                nTrans = 0;
                break;
            }

            if (nLen < 0) {
                FileLogger.logInfo("CommService ", "receiveBinaryDatan Res < 0");
                nTrans = -1;
                break;
            }

            // Consumes at most up to the end of the file; bytes of the next frame are handed back
            // to the stream.
            nTrans = mExpectData.fillFromStream(datas);
            if(nTrans < 1)
                FileLogger.logInfo("CommService ", "receiveBinaryDatan n< 1");

            String strFilePath;
            // With no chosen name, an image written to socket.ft is reported under the name
            // "socket.ft".
            String recvFileName = mRecvFileName;
            if(recvFileName == null && mExpectData != null && mExpectData.filePath != null){
                if( mExpectData.filePath.contentEquals(mExportFolder + "/socket.ft"))
                    recvFileName = "socket.ft";
            }

            // Completion closes the file and derives a code from the header: 2 for two-way images,
            // 3 for subtype 8 files, 4 for subtype 18 files.
            if (mExpectData.isComplete()) {
                strFilePath = mExpectData.filePath;
                mExpectData.closeFile();

                int bCode = 0;
                int bType = mExpectData.fileType;
                int bSubType = mExpectData.subType;
                if (mExpectData.expectCode == ZII3_FILETRANSFER) {
                    if (bType >= FILETYPE_ZII_I && bType <= FILETYPE_ZII_FLOW
                            && SUBTYPE_ZII_TWOWAY == bSubType)
                        bCode = 2;
                    else if (bSubType == SUBTYPE_TEACHER_FILE)
                        bCode = 3;
                    else if (bSubType == SUBTYPE_RES_REF_FILE)
                        bCode = 4;
                }
                // A file that could not be written is reported as a failed receipt, not announced.
                if (mExpectData.saveFailed) {
                    // A failed save clears the code, so the file is not announced below.
                    bCode = 0;
                    sendHandler.sendEmptyMessage(MSG_RECV_FAILED);
                }

                // Clearing both sends the next bytes back through parseSocketData as a frame
                // header, and NetSpeedThread ends on its next sample.
                mExpectData = null;
                mRecvData = false;

                // Only codes 3 and 4 broadcast completion; images and failed files leave quietly.
                if (3 == bCode) {
                    FileLogger.logInfo("USAGE_TEACHER_FILE", "onFileReceivedZiiFileTeacher");
                } else if (4 == bCode) {
                    FileLogger.logInfo("USAGE_RES_REF_FILE", "onFileReceivedZiiFileTeacher");
                } else {
                    break;
                }
                broadcastFileReceived(strFilePath, recvFileName, "", 100);
            } else {

                strFilePath = mExpectData.filePath;
                // Progress is only broadcast for subtype 8 and 18 files, not for images or package
                // data.
                if (mExpectData.expectCode == ZII3_FILETRANSFER) {
                    byte nFileSubType = mExpectData.subType;

                    if (nFileSubType == SUBTYPE_TEACHER_FILE) {
                        FileLogger.logInfo("USAGE_TEACHER_FILE", "mExpectData.isFull2()  ");
                    } else if (nFileSubType == SUBTYPE_RES_REF_FILE) {
                        FileLogger.logInfo("USAGE_RES_REF_FILE", "mExpectData.isFull2()  ");
                    } else {
                        break;
                    }

                    // Multiplying by 100L forces long arithmetic, so large files do not overflow
                    // int. Example: 8192 of 32768 bytes saved gives 25%.
                    long percent = mExpectData.getSavedBytes() * 100L / mExpectData.totalSize;
                    broadcastFileReceived(strFilePath, recvFileName, "", (int) percent);
                }
            }

        } while (false);

        return nTrans;
    }

    /**
     * One socket file body: parseSocketData fills the header fields and target path, and
     * fillFromStream stages bytes in an 8 KB buffer and writes them to the file until totalSize
     * bytes are accounted for.
     */
    class ExpectedData {
        public byte fileType;
        public byte subType;
        public byte[] extraData;
        public int offset;
        public int totalSize;
        public String filePath;
        /**
         * -1 until parseSocketData sets the command that announced this file.
         */
        public int expectCode = -1;
        /**
         * Opened lazily by the first saveBytesToFile call, which creates or truncates the file.
         */
        private FileOutputStream outstream = null;
        private byte[] recvBuff = null;
        private int recvLen = 0;
        /**
         * Bytes written to the file, plus bytes skipped after a failed write, so the count still
         * reaches totalSize and isComplete ends the transfer.
         */
        private int savedBuff = 0;
        /**
         * Set when any write fails; receiveBinaryData checks it on completion to report
         * MSG_RECV_FAILED instead of the file.
         */
        private boolean saveFailed = false;

        /**
         * Returns false for an empty path, a null buffer, a non-positive length or any write
         * exception; the caller decides how to count the skipped bytes.
         */
        private boolean saveBytesToFile(byte[] pBuff,int len) {
            if (TextUtils.isEmpty(filePath) || pBuff == null || len <= 0)
                return false;

            try {
                File file = new File(filePath);
                if (outstream == null) {
                    outstream = new FileOutputStream(file);
                }

                outstream.write(pBuff, 0, len);

                savedBuff += len;

            } catch (Exception e) {
                FileLogger.logInfo("CommService ", "CommService  saveCacheIntoFile2 catch=" + e.getMessage());
                FileLogger.logInfo("CommService ", "CommService  saveCacheIntoFile2 catch=" + e.toString());
                e.printStackTrace();
                return false;
            }

            return true;
        }

        private int remainingBytes(){
            return totalSize-savedBuff;
        }

        /**
         * Appends what the stream offers after the bytes already staged, and writes the buffer
         * when it is full or holds the rest of the file. Example: totalSize 10000; a full
         * 8192-byte buffer is written and the buffer reused, leaving 1808. If the next call reads
         * 3000 bytes, 1808 are written, 1808 are reported consumed, and the stream steps back 1192
         * bytes for the next frame.
         */
        public int fillFromStream(ByteStream datas) {
            int nTrans = 0;
            int len = 0;

            // A null stream consumes nothing, which makes receiveBinaryData's caller stop its
            // loop.
            if (datas == null )
                return nTrans;

            // The buffer is created on first use and reused for the whole file.
            if(recvBuff == null){
                recvBuff = new byte[BUFFER_SIZE];
                recvLen = 0;
            }

            // remain counts only bytes already written to the file, or passed over when writing
            // failed. Bytes sitting in recvBuff are not subtracted, so the comparison below uses
            // the whole buffered length.
            int remain = remainingBytes();

            // Remembered so the consumed count can exclude bytes staged by earlier calls, which
            // were already counted then.
            int prevLen = recvLen;
            len = datas.readBytes(recvBuff, recvLen);
            nTrans = len;
            recvLen += len;

            // Full and end-of-file can both hold on the last buffer; the end-of-file handling then
            // wins.
            boolean bFull = recvLen == BUFFER_SIZE;
            boolean bFileEnd = recvLen >= remain;
            if(bFull || bFileEnd){
                // When only full, remain is larger than the buffer, so 8192 bytes are written; at
                // end of file exactly the bytes still owed are written.
                int saveLen = Math.min(BUFFER_SIZE, remain);

                if (!saveBytesToFile(recvBuff, saveLen)) {
                    // The unwritten bytes are still counted so the transfer can reach its end and
                    // report the failure there.
                    saveFailed = true;
                    savedBuff += saveLen;
                }

                if(bFileEnd){
                    recvLen -= remain;
                    closeFile();

                    if(savedBuff != totalSize)
                            FileLogger.logInfo("CommService ", "CommService  SocketMsg : saveBytes2 : error! error!! error!!! " + savedBuff + " != " + totalSize);
                    // only the bytes belonging to this file are consumed, the rest is handed back
                    nTrans = remain - prevLen;
                    if (nTrans < 0) {
                        FileLogger.logInfo("CommService ", "CommService  SocketMsg : saveBytes2 : error! error!! error!!! " + nTrans);
                    } else {
                        // Steps back over the bytes read past the end of this file, so they are
                        // parsed next as a new frame header.
                        datas.retreat(len - nTrans);
                    }
                    return nTrans;
                }
                else{
                    // The whole buffer was written, so staging restarts at the front.
                    recvLen = 0;
                }
            }
            if(savedBuff > totalSize)
                FileLogger.logInfo("CommService ", "CommService  SocketMsg : saveBytes2 : error! error!! error!!! " + savedBuff + " > " + totalSize);

            return nTrans;
        }

        /**
         * Safe to call more than once: the stream is nulled after closing, and close errors are
         * only logged.
         */
        public void closeFile(){
            if(outstream != null){
                try {
                    outstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                outstream = null;
            }
        }

        public int getSavedBytes() {
            return savedBuff;
        }

        /**
         * Exact equality, so a count that overshoots totalSize never counts as complete.
         */
        public boolean isComplete() {
            return savedBuff == totalSize;
        }
    }

    /**
     * Target file and stream of the current BFT resource, kept separate from the socket transfer
     * in mExpectData.
     */
    private File mRecvFile;
    private OutputStream mRecvStream;

    /**
     * Leaves the field set; writeRecvBlock clears it on block 0. Closing a FileOutputStream that
     * is already closed, as after the final block, has no effect.
     */
    private void closeRecvStream() {
        if(mRecvStream != null){
            try {
                mRecvStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes one BFT block to the target file. Block 0 starts a new file. A zero-length or null
     * block aborts and reports status 6. A name that would resolve outside the target folder, or a
     * file that cannot be created or written, also fails the session.
     */
    private boolean writeRecvBlock(int sessionID, int nBlock, int nTotalBlock, byte[] byteData, int nLen) {
        // The do-while(false) block lets each failure break out to the single return with bRet
        // false.
        boolean bRet = true;
        do {
            if(nLen ==0 ||byteData==null ){
                closeRecvStream();
                sendHandler.sendEmptyMessage(MSG_RECV_FAILED);
                bRet = false;
                break;
            }


            // Block 0 closes and forgets the previous file and stream, so a new session never
            // appends to an older one.
            if(nBlock == 0){
                closeRecvStream();
                mRecvFile = null;
                mRecvStream = null;
            }

            // Both are null only on the first block of a resource, so the name check and file
            // creation run once per resource.
            if(mRecvFile == null && mRecvStream == null){
                // The same folder choice is used for the check and for the file, so the validated
                // name is the one opened.
                String recvFolder = mIsDcfResource ? mDCFFolder : mFolderPath;
                if (!isInFolder(recvFolder, mFileName)) {
                    FileLogger.logError("CommService ", "writeRecvBlock invalid file name:" + mFileName);
                    sendHandler.sendEmptyMessage(MSG_RECV_FAILED);
                    bRet = false;
                    break;
                }
                mRecvFile = mIsDcfResource ? new File(mDCFFolder, mFileName) : new File(mFolderPath, mFileName);
                // An existing file is renamed to its path plus the current millis and then
                // deleted, clearing the name before the new stream creates the file.
                if(mRecvFile.exists() && mRecvFile.isFile()){
                    File delFile = new File("" + mRecvFile.getAbsoluteFile() + System.currentTimeMillis());
                    mRecvFile.renameTo(delFile);
                    delFile.delete();
                }
                mRecvFile = mIsDcfResource ? new File(mDCFFolder, mFileName) : new File(mFolderPath, mFileName);
                try {
                    // FileOutputStream creates or truncates the file; a FileNotFoundException, for
                    // example from a missing folder, fails the session.
                    mRecvStream = new FileOutputStream(mRecvFile);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    sendHandler.sendEmptyMessage(MSG_RECV_FAILED);
                    bRet = false;
                    break;
                }
            }

            long beginTime = System.currentTimeMillis();
            if(mRecvStream != null && nLen > 0){
                try {
                    int len = nLen;
                    int offset = 0;
                    while(len > 0){
                        // Writes in chunks of at most 16 KB; example: a 40000-byte block is
                        // written as 16384, 16384 and 7232.
                        int lenSend = len > SOCKET_READ_SIZE ? SOCKET_READ_SIZE : len;
                        mRecvStream.write(byteData, offset, lenSend);
                        offset += lenSend;
                        len -= lenSend;
                    }
                    // The last block flushes and closes the stream; the field keeps the closed
                    // stream until the next block 0 or closeRecvStream.
                    if(nBlock >= nTotalBlock - 1){
                        mRecvStream.flush();
                        mRecvStream.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    sendHandler.sendEmptyMessage(MSG_RECV_FAILED);
                    bRet = false;
                    break;
                }
            }

            long writeFileTime = System.currentTimeMillis() - beginTime;
            FileLogger.logWarn("CommService ", "CommService  nBlock:" + nBlock+" nTotalBlock:"+nTotalBlock+" time:"+ writeFileTime);

            // Posted after each written block; sendHandler turns it into a percent broadcast.
            Message msg = sendHandler.obtainMessage(MSG_BROADCAST_RECV_FILE, nBlock, nTotalBlock);
            sendHandler.sendMessage(msg);

        } while (false);

        return bRet;
    }

    /**
     * A frame is a 2-byte size counting the whole frame, a 4-byte command and a body. Returns 0
     * when more data is needed, -1 for a malformed file or package header, 1 to skip a bad byte,
     * otherwise the bytes consumed, which for file and package commands is only the header, the
     * body following through receiveBinaryData.
     */
    protected int parseSocketData(ByteStream datas) {
        int nLen = datas.getResidualLength();

        int nRet = 0;
        do {
            if (nLen < SOCKET_HEADER_LEN) {
                FileLogger.logInfo("CommService ", "parseSocketData data len <");
                break;
            }

            // The size includes the 6 header bytes, so a frame with no body has size 6.
            int uSize = datas.readShort();
            // A declared size below the header length cannot be a real frame. Returning 1 advances
            // the caller one byte so it can look for the next header; the stream steps back one of
            // the two bytes read to stay with it.
            if (uSize < SOCKET_HEADER_LEN) {
                datas.retreat(1);
                nRet = 1;
                FileLogger.logError("CommService ", "parseSocketData unexpected, at least 6 data length=" + uSize + "  to skip error data 1 byte!!!");
                break;
            }

            // A frame that is not fully present consumes nothing, and onClientMsg ends its loop on
            // the 0.
            if (nLen < uSize) {
                nRet = 0;
                FileLogger.logInfo("CommService ", " parseSocketData nLen < uSize");
                break;
            }

            int nCmd = datas.readInt();
            // Commands that only read their fields keep uSize as the consumed count.
            nRet = uSize;

            if (nCmd == ZII3_FILETRANSFER)
            {
                FileLogger.logWarn("CommService ", "parseSocketData ZII3_FILETRANSFER");
                // The fixed file header is 6 + 4 size + 1 type + 1 subtype + 2 name length + 4
                // data length = 18 bytes plus the name, so fewer than 18 bytes cannot hold it.
                if (nLen < 14+4) {
                    break;
                }

                int nLength = 0;
                int nSize = datas.readInt();
                byte nFileType = datas.readByte();
                byte nFileSubType = datas.readByte();

                // The name length may be 0; the name bytes follow directly after it.
                nLength = datas.readShort();
                byte bFileName[] = null;
                // A zero or negative name length leaves bFileName null. In that case a
                // generated "Recv_<millis>" name is used below.
                if (nLength > 0) {
                    bFileName = new byte[nLength];
                    datas.readBytes(bFileName);
                }

                // nDataLen is the size of the file body that follows the header.
                int nDataLen = datas.readInt();

                // Images default to .png; type 2 gives .jpg and type 3 .bmp, while subtype 8 and
                // 18 files ask FileExtensions for the type's extension.
                String fileExt = ".png";
                boolean bPngFile = false;
                boolean bDocFile = false;
                boolean bDatFile = false;
                if (nFileType >= FILETYPE_ZII_I && nFileType <= FILETYPE_ZII_FLOW
                        && (SUBTYPE_ZII_TWOWAY == nFileSubType || TRANSFERTYPE_SC_OFF_SYNC == nFileSubType)) {
                    if (FILETYPE_ZII_II == nFileType)
                        fileExt = ".jpg";
                    else if (nFileType == FILETYPE_ZII_FLOW)
                        fileExt = ".bmp";
                    bPngFile = true;
                } else if (nFileSubType == SUBTYPE_TEACHER_FILE) {
                    fileExt = FileExtensions.getFileExtension(nFileType);
                    bDocFile = true;
                } else if (nFileSubType == SUBTYPE_RES_REF_FILE) {
                    fileExt = FileExtensions.getFileExtension(nFileType);
                    bDatFile = true;
                }

                // The size field must cover the name plus 8 more header bytes plus the body;
                // example: a 10-byte name with 5000 data bytes needs nSize 5018, otherwise -1
                // aborts the buffer.
                if (nSize - nDataLen != nLength + 2 + 6) {
                    nRet = -1;
                    FileLogger.logInfo("CommService ", "CommService  parseSocketData ZII3_FILETRANSFER nSize - nLength != 6");
                    break;
                }

                // From here onClientMsg sends the following bytes to receiveBinaryData until
                // totalSize bytes are saved.
                mRecvData = true;
                mExpectData = new ExpectedData();

                mExpectData.fileType = nFileType;
                mExpectData.subType = nFileSubType;
                mExpectData.totalSize = nDataLen;
                mExpectData.expectCode = ZII3_FILETRANSFER;

                // With no export folder the path stays null, so each save fails and the transfer
                // ends as a failed receipt.
                if (!TextUtils.isEmpty(mExportFolder)) {
                    if (!bPngFile) {
                        if (bDocFile) {
                            mRecvFileName = "Recv_"+System.currentTimeMillis()+"."+fileExt;
                            if (bFileName != null) {
                                String recvName;
                                // A trailing zero byte is dropped before decoding as UTF-8; a name
                                // that would resolve outside mFolderPath keeps the generated name.
                                if (bFileName[nLength - 1] == 0) {
                                    recvName = EncodingUtils.getString(bFileName, 0, nLength - 1, "UTF-8");
                                } else {
                                    recvName = EncodingUtils.getString(bFileName, 0, nLength, "UTF-8");
                                }
                                if (isInFolder(mFolderPath, recvName))
                                    mRecvFileName = recvName;
                            }
                            // With an empty mFolderPath no path is set here and the file cannot be
                            // saved.
                            if (!TextUtils.isEmpty(mFolderPath)) {

                                mExpectData.filePath = mFolderPath + File.separator + mRecvFileName;

                                File existFile = new File(mExpectData.filePath);
                                // If the old file cannot be deleted, a timestamp goes before the
                                // extension, for example "notes.pdf" becomes "notes_<millis>.pdf",
                                // so the new file gets its own name.
                                if (existFile.exists()) {
                                    if (!existFile.delete()) {
                                        int end = mRecvFileName.lastIndexOf(".");
                                        if (end != -1) {
                                            String basename = mRecvFileName.substring(0, end);
                                            String extension = mRecvFileName.substring(end);

                                            mRecvFileName = basename + "_" + System.currentTimeMillis() + extension;
                                            mExpectData.filePath = mFolderPath + File.separator + mRecvFileName;
                                        }
                                    }
                                }
                                // Reset so the 0% broadcast that announces the file is not dropped
                                // as a repeat.
                                mPercent = -1;
                                broadcastFileReceived(mExpectData.filePath, mRecvFileName, "", 0);
                                FileLogger.logError("CommService ", "CommService  " + " mCurNetWorkSpeedThread prepare!!!");
                                // A monitor still running for an earlier file is told to stop; it
                                // also stops by itself on seeing a new file path.
                                if (mCurNetWorkSpeedThread != null) {
                                    if (!mCurNetWorkSpeedThread.isFinish())
                                        mCurNetWorkSpeedThread.setRunning(false);
                                    mCurNetWorkSpeedThread = null;
                                }
                                FileLogger.logError("CommService ", "CommService  " + " mCurNetWorkSpeedThread finish!!!");

                                mCurNetWorkSpeedThread = new NetSpeedThread(mExpectData);
                                mCurNetWorkSpeedThread.start();
                                FileLogger.logError("CommService ", "CommService  " + " mCurNetWorkSpeedThread start!!!");
                            }
                        } else if(!bDatFile){
                            // Neither an image nor a subtype 8 or 18 file: the name left from an
                            // earlier frame is reused under the export folder.
                            mExpectData.filePath = mExportFolder + "/" + mRecvFileName;

                        }else{
                            // Same naming, collision and monitoring steps as the subtype 8 branch,
                            // but inside mDCFFolder.
                            mRecvFileName = "Recv_"+System.currentTimeMillis()+"."+fileExt;
                            if (bFileName != null) {
                                String recvName;
                                if (bFileName[nLength - 1] == 0) {
                                    recvName = EncodingUtils.getString(bFileName, 0, nLength - 1, "UTF-8");
                                } else {
                                    recvName = EncodingUtils.getString(bFileName, 0, nLength, "UTF-8");
                                }
                                // The name is checked against mDCFFolder, the folder it will be
                                // written to.
                                if (isInFolder(mDCFFolder, recvName))
                                    mRecvFileName = recvName;
                            }
                            if (!TextUtils.isEmpty(mDCFFolder)) {

                                mExpectData.filePath = mDCFFolder + File.separator + mRecvFileName;

                                File existFile = new File(mExpectData.filePath);
                                if (existFile.exists()) {
                                    if (!existFile.delete()) {
                                        int end = mRecvFileName.lastIndexOf(".");
                                        if (end != -1) {
                                            String basename = mRecvFileName.substring(0, end);
                                            String extension = mRecvFileName.substring(end);

                                            mRecvFileName = basename + "_" + System.currentTimeMillis() + extension;
                                            mExpectData.filePath = mDCFFolder + File.separator + mRecvFileName;
                                        }
                                    }
                                }
                                mPercent = -1;
                                broadcastFileReceived(mExpectData.filePath, mRecvFileName, "", 0);
                                FileLogger.logError("CommService ", "CommService  " + " mCurNetWorkSpeedThread prepare!!!");
                                if (mCurNetWorkSpeedThread != null) {
                                    if (!mCurNetWorkSpeedThread.isFinish())
                                        mCurNetWorkSpeedThread.setRunning(false);
                                    mCurNetWorkSpeedThread = null;
                                }
                                FileLogger.logError("CommService ", "CommService  " + " mCurNetWorkSpeedThread finish!!!");

                                mCurNetWorkSpeedThread = new NetSpeedThread(mExpectData);
                                mCurNetWorkSpeedThread.start();
                                FileLogger.logError("CommService ", "CommService  " + " mCurNetWorkSpeedThread start!!!");
                            }
                        }
                    } else {
                        // Images always go to the same socket.ft path, so each new image replaces
                        // the previous one.
                        mExpectData.filePath = mExportFolder + "/socket.ft";
                    }

                    // Any file already at the final path is deleted so the new body does not mix
                    // with old content.
                    File Tofile = new File(mExpectData.filePath);
                    FileLogger.logWarn("CommService ", "CommService  " + " parseSocketData mExpectData.mFile=" + mExpectData.filePath);
                    if (Tofile.exists()) {
                        boolean bOk = Tofile.delete();
                        FileLogger.logError("CommService ", "" + bOk);
                    }
                }

                // Consumes the 18 fixed header bytes and the name, leaving the body in the stream
                // for receiveBinaryData.
                nRet = nLength + 18;
            } else if (nCmd == ZII3_PKG_DISTRIBUTE)
            {
                FileLogger.logWarn("CommService ", "parseSocketData ZII3_PKG_DISTRIBUTE");
                // The package header is 6 + 4 size + 16 extra + 4 offset + 4 total = 34 bytes.
                if (nLen < 14+20) {
                    break;
                }

                int nSize = datas.readInt();
                byte[] extra = new byte[16];
                datas.readBytes(extra);
                int nOffset = datas.readInt();
                int nTotal = datas.readInt();

                // The size field must equal the body length plus the 24 bytes of extra, offset and
                // total; otherwise -1 aborts the buffer.
                if (nSize - nTotal != 24) {
                    nRet = -1;
                    FileLogger.logInfo("CommService ", "CommService  parseSocketData II3_PKG_DISTRIBUTE " +
                                    "nSize - nLength != 24");
                    break;
                }

                mRecvData = true;
                mExpectData = new ExpectedData();

                mExpectData.offset = nOffset;
                mExpectData.totalSize = nTotal;
                mExpectData.extraData = extra;
                mExpectData.expectCode = ZII3_PKG_DISTRIBUTE;

                if (!TextUtils.isEmpty(mExportFolder)) {
                    // The last chosen socket file name is reused when present; otherwise the body
                    // goes to socket.dis.
                    if (TextUtils.isEmpty(mRecvFileName)) {
                        mExpectData.filePath = mExportFolder + "/socket.dis";
                        mRecvFileName = "socket.dis";
                    } else
                        mExpectData.filePath = mExportFolder + "/" + mRecvFileName;
                } else
                    FileLogger.logInfo("CommService ", "CommService  parseSocketData II3_PKG_DISTRIBUTE " +
                                    "TextUtils.isEmpty(mExportFolder)");

                // Consumes only the 34 header bytes; the body follows through receiveBinaryData.
                nRet = 34;
            } else if (nCmd == ZII3_STROKESETTING)
            {
                FileLogger.logWarn("CommService ", "parseSocketData ZII3_STROKESETTING");
                // 14 bytes are the header plus two 4-byte fields, here color and stroke width,
                // which are only logged.
                if (nLen < 14) {
                    break;
                }

                int nColor = datas.readInt();
                int nStrokeWidth = datas.readInt();
                FileLogger.logInfo("CommService ", "parseSocketData select stroke:(" + nColor + "," + nStrokeWidth + ")");
            } else if (nCmd == ZII3_TEACHER_EXT_INFO)
            {
                FileLogger.logWarn("CommService ", "parseSocketData ZII3_TEACHER_EXT_INFO");
                // 16 bytes are the header, two 4-byte fields and a 2-byte length; the variable
                // data after it is read and dropped.
                if (nLen < 14+2) {
                    break;
                }

                datas.readInt();
                datas.readInt();
                int nDataLen = datas.readShort();
                if (nDataLen > 0) {
                    datas.readBytes(new byte[nDataLen]);
                }
            } else if (nCmd == ZII3_TEMP_VOTE)
            {
                FileLogger.logWarn("CommService ", "parseSocketData ZII3_TEMP_VOTE");
                if (nLen < 14+2) {
                    break;
                }

                datas.readInt();
                datas.readInt();
                int nDataLen = datas.readShort();
                if (nDataLen > 0) {
                    datas.readBytes(new byte[nDataLen]);
                }
            } else if (nCmd == ZII3_WHITEBOARD)
            {
                FileLogger.logWarn("CommService ", "parseSocketData ZII3_WHITEBOARD");
                if (nLen < 14+2) {
                    break;
                }

                datas.readInt();
                datas.readInt();
                int nDataLen = datas.readShort();
                if (nDataLen > 0) {
                    datas.readBytes(new byte[nDataLen]);
                }

            } else if (nCmd == ZII3_USERSETFOCUS)
            {
                FileLogger.logWarn("CommService ", "parseSocketData ZII3_USERSETFOCUS");
                // Reads two 4-byte fields and discards them.
                if (nLen < 14) {
                    break;
                }

                datas.readInt();
                datas.readInt();

            } else if (nCmd == ZII3_SITUATIONFEEDBACK)
            {
                FileLogger.logWarn("CommService ", "parseSocketData ZII3_SITUATIONFEEDBACK");
                // The sign and status codes go to onSituationFeedback, which turns login results
                // into status broadcasts.
                if (nLen < 14) {
                    break;
                }

                int nSignCode = datas.readInt();
                int nStatusCode = datas.readInt();

                onSituationFeedback(nSignCode, nStatusCode);
            } else if (nCmd == ZII3_SVRCTLCMD)
            {
                FileLogger.logWarn("CommService ", "parseSocketData ZII3_SVRCTLCMD");
                // Server control commands are read, the trailing data dropped, and the command and
                // control values only logged.
                if (nLen < 14+2) {
                    break;
                }

                int nSvrCmd = datas.readInt();
                int nCtl = datas.readInt();
                int nDataLen = datas.readShort();
                if (nDataLen > 0) {
                    datas.readBytes(new byte[nDataLen]);
                }
                FileLogger.logInfo("CommService ", "CommService  SocketMsg : ZII3_SVRCTLCMD : nCmd = " + nSvrCmd + " , "
                        + "nCtl = " + nCtl);

            } else if (nCmd == ZII2_STROKESELECT){
                FileLogger.logWarn("CommService ", "parseSocketData ZII2_STROKESELECT");
                // Three 4-byte fields after the header need 18 bytes.
                if (nLen < 14+4) {
                    break;
                }
                datas.readInt();
                datas.readInt();
                datas.readInt();

            } else if (nCmd == ZII2_BROWSE){
                FileLogger.logWarn("CommService ", "parseSocketData ZII2_BROWSE");
                if (nLen < 14) {
                    break;
                }

                datas.readInt();
                datas.readInt();

                // The third field is present only in frames of at least 18 bytes.
                if (uSize < 18) {
                    break;
                }
                datas.readInt();

            } else if (nCmd == ZII2_ALIVE){
                FileLogger.logError("CommService ", "parseSocketData ZII2_ALIVE");
                // Keep-alive frames are skipped whole by reading their body into a throwaway
                // array.
                datas.readBytes(new byte[uSize - SOCKET_HEADER_LEN]);

            } else {
                FileLogger.logInfo("CommService ", "parseSocketData unexpected msg: uID=" + nCmd);
                // Unknown commands are skipped the same way, using the declared size.
                datas.readBytes(new byte[uSize - SOCKET_HEADER_LEN]);
            }
        } while (false);

        return nRet;
    }

    /**
     * Used for socket files; the action is empty and reaching 100% also sends query switch 2.
     */
    private void broadcastFileReceived(String fileName, String uuid, String ext, int percent){
        broadcastFileProgressInternal(fileName, uuid, ext, "", percent, true);
    }

    /**
     * Used for BFT resources; carries the action string, and 100% does not send a query switch.
     */
    private void broadcastFileProgress(String fileName, String uuid, String ext, String actionStr, int percent){
        broadcastFileProgressInternal(fileName, uuid, ext, actionStr, percent, false);
        FileLogger.logError("CommService ",
                "CommService  in sendUDPFileRecvBoardcast name:" + uuid + " mPercent:" + mPercent);
    }

    private void broadcastFileProgressInternal(String fileName, String uuid, String ext, String actionStr, int percent, boolean bFinish){
        // A percent equal to the last one sent produces no broadcast, so many blocks mapping to
        // the same percent give one broadcast.
        if(mPercent == percent){
        }
        else{
            Intent intent = new Intent();
            intent.setAction( TextUtils.isEmpty(mBoardcastAct) ? BORADCAST_ACTION : mBoardcastAct);
            intent.putExtra(KEY_MSG_TYPE, 2);
            intent.putExtra(KEY_FILE_PATH, fileName);
            intent.putExtra(KEY_FILE_NAME, uuid);
            intent.putExtra(KEY_DCFEXT, ext);
            intent.putExtra(KEY_ACTION,actionStr);
            intent.putExtra(KEY_FILE_PRO, percent);
            sendBroadcast(intent);

            mPercent = percent;
            // Only a finished socket file at 100% sends query switch type 2 to the server.
            if(100 == percent && bFinish)
                sendQuerySwitch(2);
            if(mPercent ==0){
                FileLogger.logError("CommService ", "CommService  in sendFileRecvBoardcast func" + " mPercent="+ mPercent);
            }
        }
    }

    /**
     * mExiting stays true for the whole teardown so the disconnect callback reports status 5 and
     * does not stop the service. Query switch 3 goes out before StopConnect while the connection
     * still exists; exceptions, including a missing native library, are logged and teardown still
     * ends.
     */
    public void closeMsg() {
        FileLogger.logError("CommService ", "CommService  closeMsg start!!! ");
        mExiting = true;
        try {
            if (mConnectID != 0) {
                sendQuerySwitch(3);
                FileLogger.logError("CommService ", "CommService  closeMsg socket.StopConnect start!!! ");
                socket.StopConnect(mConnectID);
                FileLogger.logError("CommService ", "CommService  closeMsg socket.StopConnect end!!! ");
                mConnectID = 0;
            }

            if (mClientID != 0) {
                socket.StopClient(mClientID);
                FileLogger.logError("CommService ", "CommService  closeMsg socket.StopClient ok!!! ");
                mClientID = 0;
            }

        }

        catch (UnsatisfiedLinkError e) {
            FileLogger.logError("CommService ", "CommService  closeMsg-UnsatisfiedLinkError " + e.getMessage());
        } catch (Exception e) {
            FileLogger.logError("CommService ", "CommService  closeMsg-Exception " + e.getMessage());
        }
        mExiting = false;
        FileLogger.logError("CommService ", "CommService  closeMsg end!!! ");
    }

    /**
     * Callback from the native socket client. Non-empty data is split into frames and file bodies;
     * the return is the bytes consumed, or -1 on a malformed frame or exception. Null or empty
     * data means the connection dropped.
     */
    public int onClientMsg(int nID, byte[] bData) {
        int nRet = -1;
        int nRead = 0;
        try {
            if (bData != null && bData.length > 0) {
                int nLen = bData.length;
                // Outside a file body a header needs 6 bytes, so a shorter buffer is left
                // unconsumed.
                if (!mRecvData && nLen < SOCKET_HEADER_LEN) {
                    FileLogger.logInfo("OnSocketClientMsg", "(!mRecvData && nLen<6)");
                    return 0;
                }
                ByteStream datas = new ByteStream(bData);

                // One buffer can hold several frames, or a file header followed by body bytes and
                // the next frame; mRecvData is checked on each pass because parseSocketData sets
                // it and receiveBinaryData clears it.
                while (nRead < nLen) {
                    int nTrans;
                    if (mRecvData) {
                        nTrans = receiveBinaryData(datas);
                    } else {
                        nTrans = parseSocketData(datas);
                    }

                    // Any -1 abandons the rest of the buffer; 0 means nothing more can be consumed
                    // now.
                    if (nTrans < 0) {
                        return -1;
                    } else if (nTrans == 0) {
                        break;
                    }

                    nRead += nTrans;
                }
                return nRead;

            } else {
                // An unexpected drop outside test mode reports status 4 and stops the service; a
                // drop during closeMsg reports 5; in test mode an unexpected drop is only logged.
                FileLogger.logError("CommService ", "CommService  OnSocketClientMsg network disconnected.mExiting is:" + mExiting);
                if(!mExiting){
                    if(!isTestMode()){
                        sendStatusBoardcast(4);
                        stopSelf();
                    }
                }else{
                    sendStatusBoardcast(5);
                }

                FileLogger.logError("CommService ", "CommService  OnSocketClientMsg network disconnected.mExiting return!!!");
                return 0;

            }
        } catch (Exception e) {
            FileLogger.logInfo("CommService ", "CommService  OnSocketClientMsg Exception:" + e.getMessage());
            e.printStackTrace();
        }

        return nRet;
    }

    /**
     * Sends the credentials stored by startSession; the log hides the password behind asterisks.
     */
    private void logIn() {
        String nickName = mNickName;
        String realName = mRealName;
        String uid = mUID;
        String pwd = mPassword;
        FileLogger.logWarn("CommService ", "CommService  " + "logIn: mStrNickName=" + mNickName
                + "  mStrRealName=" + mRealName
                + "  mStrUID=" + mUID
                + "  mStrPassword=" + (TextUtils.isEmpty(mPassword) ? "" : "******"));
        sendLoginRequest(nickName, realName, uid, pwd);
    }

    /**
     * Builds a single usr element and sends it as command 21203. A null or blank nick name sends
     * nothing and returns false; other attributes are left out when empty. Returns true once
     * sendMsg is called, whatever sendMsg reports.
     */
    public boolean sendLoginRequest(String nickName, String RealName, String strUID, String
            Password) {
        boolean bOK = false;
        try {
            if (nickName != null) {
                if (!nickName.trim().equals("")) {
                    StringBuilder str = new StringBuilder();
                    str.append("<usr nick=\"" + nickName + "\"");
                    if (RealName != null) {
                        if (!RealName.trim().equals("")) {
                            str.append(" real=\"" + RealName + "\"");
                        }
                    }
                    if (!TextUtils.isEmpty(strUID)) {
                        str.append(" uid=\"" + strUID + "\"");
                    }
                    boolean hasPassword = false;
                    if (Password != null) {
                        if (!Password.trim().equals("")) {
                            str.append(" pass=\"" + Password + "\"");
                            hasPassword = true;
                        }
                    }
                    if (!TextUtils.isEmpty(mLocalIP)) {
                        str.append(" ipaddr=\"" + mLocalIP + "\"");
                    }

                    // Version name, version code, channel id, SDK level and device model are added
                    // when CommonUtils returns a non-blank or positive value.
                    String versionName = CommonUtils.getVersionName(getApplicationContext());
                    if (versionName != null && !versionName.trim().equals("")) {
                        str.append(" apkversion=\"" + versionName + "\"");
                    }

                    String versionCode = CommonUtils.getVersionCode(getApplicationContext());
                    if (versionCode != null && !versionCode.trim().equals("")) {
                        str.append(" apkversioncode=\"" + versionCode + "\"");
                    }

                    String versionUdpCode = CommonUtils.getChannelId(getApplicationContext());
                    if (versionUdpCode != null && !versionUdpCode.trim().equals("")) {
                        str.append(" udpversioncode=\"" + versionUdpCode + "\"");
                    }

                    int nAndroidVersion = CommonUtils.getSdkVersion();
                    if (nAndroidVersion > 0) {
                        str.append(" androidversion=\"" + nAndroidVersion + "\"");
                    }

                    String strModel = CommonUtils.getDeviceModel();
                    if (strModel != null && !strModel.trim().equals("")) {
                        str.append(" model=\"" + strModel + "\"");
                    }

                    str.append(" />");

                    String request = str.toString();
                    // The log copy swaps the exact pass attribute for asterisks; the sent request
                    // keeps the real password.
                    String loggedRequest = hasPassword
                            ? request.replace(" pass=\"" + Password + "\"", " pass=\"******\"") : request;
                    FileLogger.logInfo("CommService ", "logIn request string:" + loggedRequest);
                    sendMsg(21203, request.getBytes("UTF-8"));
                    bOK = true;
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bOK;
    }

    /**
     * Creates the native client once and keeps its id across calls, then connects to mServer on
     * mSocketPort. MSG_CONNECT is posted whether or not this worked, so doConnect always runs on
     * controlHandler with the result; the returned flag is true only for a non-zero connection id.
     */
    public boolean initMsg() {
        mExiting = false;
        boolean bOK = false;
        try {
            FileLogger.logError("CommService ", "CommService socket.initialize mClientID=" + mClientID);
            mExiting = false;
            socket.initialize("");

            if (mClientID == 0) {

                // The callback forwards every socket delivery to onClientMsg.
                mClientID = socket.InitClient(new socket.ClientInterface() {
                    @Override
                    public int OnClientMsg(int nId, byte[] data) {
                        return onClientMsg(nId, data);
                    }
                });
                FileLogger.logError("CommService ", "CommService mClientID =" + mClientID);
            }
            if (mClientID != 0) {
                mConnectID = socket.InitConnect(mClientID, mSocketPort, mServer);
                if(mConnectID != 0)
                    bOK = true;
                FileLogger.logError("CommService ", "CommService mSocketPort=" + mSocketPort + "  "
                + "mServer=" + mServer + "  mConnectID=" + mConnectID);

            }

        } catch (UnsatisfiedLinkError e) {
            FileLogger.logError("CommService ", "CommService  initMsg UnsatisfiedLinkError: " + e.getMessage());

        } catch (Exception e) {
            FileLogger.logError("CommService ", "CommService  initMsg Exception: " + e.getMessage());

        }

        Message msg = controlHandler.obtainMessage(MSG_CONNECT, Boolean.valueOf(bOK));
        controlHandler.sendMessage(msg);

        return bOK;
    }

    /**
     * Sends a 10-byte header (2-byte total length, command id, payload length) and then the
     * payload in a second send. The total must fit in 16 bits, so payloads above 65525 bytes are
     * refused. Example: 100 bytes give a total of 110. True only when both sends report full
     * counts.
     */
    public boolean sendBFTCmd(int nID, byte[] bData){
        if (mConnectID != 0 && bData != null && bData.length > 0) {

            try {
                int nXml = bData.length;
                int nSendLen = nXml + 10;
                if ((nSendLen & 0xFFFF0000) != 0)
                    return false;

                byte[] head = new byte[10];
                ByteStream writer = new ByteStream(head);
                writer.writeShort(nSendLen);
                writer.writeInt(nID);
                writer.writeInt(nXml);

                int isend = sendRaw(mConnectID, head, 10);
                if (isend != 10)
                    return false;

                isend = sendRaw(mConnectID, bData, nXml);

                FileLogger.logError("CommService ", "SendBFTCmd" + " isend=" + isend + " nXml=" + nXml);
                return isend == nXml;
            } catch (UnsatisfiedLinkError e) {
                FileLogger.logInfo("CommService ", "SendMsg(int nID, byte[] bData):UnsatisfiedLinkError " + e.getMessage());
                return false;
            } catch (Exception e) {
                FileLogger.logInfo("CommService ", "SendMsg(int nID, byte[] bData):Exception " + e.getMessage());
                return false;
            }
        }
        return false;

    }

    /**
     * Frames the body behind a 6-byte header: 2-byte length including the header, then the command
     * id. Returns true whenever a connection id exists, even if the send throws, because
     * exceptions are only logged.
     */
    public boolean sendMsg(int nID, byte[] bData) {

        if (mConnectID == 0) {
            return false;
        }
        try {
            int nLen = 0;
            if (bData != null)
                nLen = bData.length;
            nLen = nLen + 6;
            byte[] result = new byte[nLen];
            ByteStream writer = new ByteStream(result);
            writer.writeShort(nLen);
            writer.writeInt(nID);
            writer.writeBytes(bData);

            socket.SendClient(mConnectID, result, nLen);

        } catch (UnsatisfiedLinkError e) {
            FileLogger.logInfo("CommService ", "CommService  SendMsg(int nID, byte[] bData):UnsatisfiedLinkError " + e.getMessage());
        } catch (Exception e) {
            FileLogger.logInfo("CommService ", "CommService  SendMsg(int nID, byte[] bData):Exception " + e.getMessage());
        }
        return true;

    }

    /**
     * Sign 1 carries the login result: codes 0, 1 and 10 broadcast status 1, code 4 broadcasts
     * nothing, and 2, 3, -1 and any other code broadcast status 2. Signs 0, 2 and 3 are only
     * logged; other signs are ignored.
     */
    public void onSituationFeedback(final int nSignCode, final int nStatusCode) {
        FileLogger.logError("CommService ", "onSituationFeedback  nSignCode=" + nSignCode + "  nStatusCode=" + nStatusCode);
        String szText;
        if (nSignCode == 1) {
            switch (nStatusCode) {
            case 0:
                sendStatusBoardcast(1);
                szText = "onSituationFeedback  STATUSCODE_LOGINSUCCESS";
                break;
            case 1:
                sendStatusBoardcast(1);
                szText = "onSituationFeedback  STATUSCODE_ALREADYLOGGED";
                break;
            case 3:
                sendStatusBoardcast(2);
                szText = "onSituationFeedback  STATUSCODE_NOTBELONGTOTHECLASS";
                break;
            case 2:
                sendStatusBoardcast(2);
                szText = "onSituationFeedback  STATUSCODE_TOOMANYPEOPLE";
                break;
            case 4:
                szText = "onSituationFeedback  STATUSCODE_START_DOWNLOAD";
                break;
            case 10:
                sendStatusBoardcast(1);
                szText = "onSituationFeedback  STATUSCODE_LOGINSUCCESS_NOT_DOWNLOAD";
                break;
            case -1:
                sendStatusBoardcast(2);
                szText = "onSituationFeedback  STATUSCODE_OTHERERROR";
                break;
            default:
                sendStatusBoardcast(2);
                szText = "onSituationFeedback  default";
                break;
            }
        } else if (nSignCode == 2)
        {
            szText = "onSituationFeedback  mIsTeacherMode=" + (nStatusCode == 1);
        } else if (nSignCode == 3)
        {
            szText = "onSituationFeedback  mScreenSize=" + nStatusCode;
        } else if (nSignCode == 0)
        {
            szText = "onSituationFeedback  SocketMsg.SIGNCODE_OTHER";
        } else {
            return;
        }

        FileLogger.logError("CommService ", szText);

    }

    /**
     * Status codes sent in this code: 1 and 2 from login feedback, 3 after repeated slow transfer,
     * 4 on a lost connection or alive timeout, 5 on a drop during closeMsg, 6 on a failed receipt,
     * 10 and 11 from doConnect.
     */
    private void sendStatusBoardcast(int status){
        Intent intent = new Intent();
        intent.setAction( TextUtils.isEmpty(mBoardcastAct) ? BORADCAST_ACTION : mBoardcastAct);
        intent.putExtra(KEY_MSG_TYPE, 1);
        intent.putExtra(KEY_STATUS_CODE, status);
        sendBroadcast(intent);

        FileLogger.logError("CommService ", "CommService  sendStatusBoardcast code=" + status);

    }

    /**
     * Sends a 10-byte frame: length 10, command 21513, then the type. In test mode nothing is sent
     * and true is returned; no connection or a negative type gives false.
     */
    public boolean sendQuerySwitch(int nType) {
        boolean bOK = true;

        if (!isTestMode()) {
            FileLogger.logWarn("CommService ", " sendQuerySwitch" + " nType=" + nType);
            if (mConnectID == 0 || nType < 0)
                return false;
            byte[] bData = new byte[10];
            ByteStream writer = new ByteStream(bData);

            writer.writeShort(10);

            writer.writeInt(21513);
            writer.writeInt(nType);

            int nSent = 0;
            FileLogger.logWarn("CommService ", " sendQuerySwitch" + " nType=" + " SendClient");
            nSent = socket.SendClient(mConnectID, bData, 10);

            if (nSent != 10)
                bOK = false;
        }
        return bOK;
    }

    private Handler controlHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_CONNECT: {
                // The connect result arrives as a boxed Boolean from initMsg.
                doConnect((Boolean) msg.obj);
            }
                break;
            case MSG_AUTO_DISCONNECTED: {
                // Posted by NetSpeedThread after six slow seconds; the service broadcasts status 3
                // and stops.
                sendStatusBoardcast(3);
                FileLogger.logError("CommService ", "CommService  stopSelf MSG_AUTO_DISCONNECTED !!!");
                stopSelf();
            }
                break;
            case MSG_AUTO_STOPSELF: {
                FileLogger.logError("CommService ", "CommService  stopSelf MSG_AUTO_STOPSELF !!!");
                stopSelf();
            }
                break;
            case MSG_ALIVE_TIMEOUT: {
                FileLogger.logError("CommService ", "CommService  MSG_ALIVE_TIMEOUT !!!");
                sendStatusBoardcast(4);
                stopSelf();
            }
                break;
            default: {
                super.handleMessage(msg);
            }
            }
        }
    };

    /**
     * Called from startSession; it only runs initMsg and logs the result.
     */
    private void logMessagingInit() {
        {

            boolean bOK = initMsg();
            FileLogger.logError("CommService ", "doConnect initMsg()=" + bOK);
        }

    }

    /**
     * WifiInfo.getIpAddress gives the address as an int with the first octet in the low byte;
     * intToIp formats it and also sets mClient as a side effect.
     */
    private String getLocalIp(){
        WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ip = intToIp(wifiInfo.getIpAddress());
        FileLogger.logError("CommService ", "CommService  ip=" + ip);
        return ip;
    }

    private String intToIp(int i) {
        int lastOctet = i >> 24 & 0xFF;
        String ip = (i & 0xFF )+ "." +
            ((i >> 8 ) & 0xFF) + "." +
            ((i >> 16 ) & 0xFF) +"." +
            lastOctet;
        // the BFT client id is the last octet in test mode, the whole address otherwise
        if (isTestMode()) {
            mClient = lastOctet;
        } else {
            mClient = i;
        }
        return ip;
    }

    /**
     * Synchronized so NetSpeedThread reads the field under the service lock.
     */
    private synchronized ExpectedData getExpectedData(){
        return mExpectData;
    }

    /**
     * BFT is stopped first, then the socket handles are closed; folders and server are cleared and
     * the static port reset to 17982 so a later start sets them again.
     */
    private void resetReceiver(){
        FileLogger.logError("CommService ", "CommService  endReceiver start!!!");
        closeBft();
        closeMsg();
        FileLogger.logError("CommService ", "CommService  closeMsg OK!!!");
        mFolderPath = "";
        mDCFFolder = "";
        mExportFolder = "";
        mServer = "";
        mSocketPort = 17982;
        FileLogger.logError("CommService ", "CommService  endReceiver end!!!");
    }

    @Override
    public void onCreate() {
        FileLogger.logError("CommService ", "CommService  onCreate");
        setRunning(true);
        super.onCreate();
    }

    /**
     * A null intent, as on a system restart, starts nothing. Each start runs startSession again,
     * which reconnects using the existing client id. Test mode replaces the server with the test
     * value and uses BFT port 5252 and socket port 5431.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FileLogger.logInfo("CommService ", "CommService  onStartCommand");
        if(intent != null){
            mBoardcastAct = intent.getStringExtra("BoardcastString");
            int port = 17982;
            String path = intent.getStringExtra("folderPath");
            String mdcfPath = intent.getStringExtra("dcfResPath");
            String server = intent.getStringExtra("server");
            port = intent.getIntExtra("socketPort", port);
            String nickName = intent.getStringExtra("nickName");
            String realName = intent.getStringExtra("realName");
            String uid = intent.getStringExtra("uid");
            String pwd = intent.getStringExtra("password");
            mTestUDPServer = intent.getStringExtra("testUDPServer");
            mBFTPort = 5253;
            if(isTestMode()){
                server = mTestUDPServer;
                mBFTPort = 5252;
                port = 5431;
            }
            startSession(path, mdcfPath, server, port,
                    nickName,realName,uid,pwd);

            FileLogger.logError("CommService ", "onStartCommand ");
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        FileLogger.logInfo("CommService ", "CommService  onBind");
        // Returning null means the service cannot be bound and is used only through start intents
        // and broadcasts.
        return null;
    }


    @Override
    public void onDestroy() {
        FileLogger.logError("CommService ", "CommService  onDestroy");
        // A pending alive timeout is dropped so it cannot broadcast or call stopSelf after the
        // service is destroyed.
        controlHandler.removeMessages(MSG_ALIVE_TIMEOUT);
        resetReceiver();
        // A transfer still open is closed; with no transfer left the speed monitor ends as well.
        if (mExpectData != null)
            mExpectData.closeFile();
        mExpectData = null;
        // The BFT stream is closed last, after BFT has been stopped in resetReceiver.
        closeRecvStream();
        setRunning(false);
        super.onDestroy();
    }
}
