/*
 * Listens on a UDP port for replies from devices on the local Wi-Fi network and reports them
 * through a Listener. startDiscover() starts a background thread that binds the socket, posts a
 * one-shot two-second timeout to the Handler and loops on receive. Each accepted packet raises
 * onDeviceFound, and each two-second receive timeout passes the reply count to onServersFound.
 * stopDiscover() ends the loop, joins the thread and cancels the timeout. The receive-side
 * callbacks run on the background thread, while onDiscoveryTimeout runs on the Handler's thread.
 */
package com.zalvobex.launcher.discovery;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;

import com.zalvobex.launcher.util.FileLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;

public class DeviceDiscovery {

	private boolean running = true;
	private boolean stopping = false;
	/**
	 * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
	 * this object, and that thread must have one.
	 */
	private Handler handler = new Handler();
	private DatagramSocket socket = null;
	private int port;
	private String targetIp;
	private String localIp;
	private static int instanceCount = 0;
	/**
	 * Static, so the onRetryLimit cap is shared by every instance in the process.
	 */
	private static int retryCount = 0;
	
	private Thread thread = null;
	private Runnable timeoutTask = null;
	private WifiManager wifiManager;
	private WifiInfo wifiInfo = null;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected Listener listener = null;
	/**
	 * Replies accepted since the last receive timeout; one host sending three packets counts as
	 * three.
	 */
	private int serverCount = 0;
	boolean deviceFound = false;
	
	public DeviceDiscovery(WifiManager wifiManager, String targetIP, Listener listener) {
		this.wifiManager = wifiManager;
		wifiInfo = wifiManager.getConnectionInfo();
		this.targetIp = targetIP;
		localIp = intToIp(wifiInfo.getIpAddress());
		FileLogger.logWarn("CMD_DISCOVERY_DEVICE_BROADCAST", " create mIP=" + localIp);
		this.listener = listener;
		instanceCount ++;
	}
	
	private String intToIp(int i) {
	       return (i&0xFF)+ "." +((i>>8)&0xFF)+ "." +((i>>16)&0xFF)+ "." +(i>>24&0xFF);
	}
	
	/**
	 * Runs on the discovery thread until running is cleared. The two-second socket timeout means
	 * running is rechecked at least every two seconds, which bounds how long stopDiscover() waits
	 * in join().
	 */
	private void listenForResponses(DatagramSocket socket) throws IOException {
		// The buffer is reused for every packet; receive() truncates replies longer than 2048
		// bytes.
		byte[] buf = new byte[2048];
		while (running) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				String result = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
				handleResponse(socket, result, ((InetSocketAddress) packet.getSocketAddress()).getAddress());
				FileLogger.logWarn("testlayout", "listenForResponses " + " mServerNum=" + serverCount);
			
			} catch (SocketTimeoutException e) {
				FileLogger.logWarn("testlayout", "catch listenForResponses " + " mServerNum=" + serverCount + " deviceBorcasd=" + deviceFound);
				// A timeout marks the end of a burst of replies: the count is reported once and
				// then reset, so the next burst starts from zero.
				if (deviceFound || serverCount > 0) {
					listener.onServersFound(serverCount);
					serverCount = 0;
				}
				if (deviceFound) {
					FileLogger.logWarn("CMD_DISCOVERY_DEVICE_BROADCAST", "catch address equale");
					deviceFound = false;
					// the listener is notified at most twice until resetRetryCount() is called
					if (retryCount < 2) {
						retryCount ++;
						listener.onRetryLimit();
					}
				}
			}
		} // while
	}

	/**
	 * Called for every received packet; onDeviceFound always gets empty location and command
	 * strings, and the sender's IP as the device name.
	 */
	private void handleResponse(DatagramSocket socket, String result, InetAddress remoteLoc) {
		String remote = remoteLoc.getHostAddress();
		// when a target address is set, answers from other hosts are ignored
		if (!TextUtils.isEmpty(targetIp)) {
			if (!targetIp.equals(remote)) {
				return;
			}
		}
		serverCount ++;
		deviceFound = true;
		listener.onDeviceFound("", remote, "", serverCount, System.currentTimeMillis());
	}

	/**
	 * Works only while the discovery thread holds an open socket: it posts the existing timeout
	 * task again for two seconds. It returns false if no socket has been opened.
	 */
	public boolean startBroadcast() {
		
		createTimeoutTask();
		if (socket != null) {
			try {
				socket.setBroadcast(true);
				handler.postDelayed(timeoutTask, 2000);
				return true;
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * appName is not used. Returns false while a thread from an earlier call has not been cleared
	 * by stopDiscover(), so start and stop calls must alternate.
	 */
	public boolean startDiscover(String appName , int portNum) { 
		this.port = portNum;
	
		if (thread != null) {
			FileLogger.logError("Discovery", "Discovery StartDiscover mRegThread != null return false");
			return false;
		}

		createTimeoutTask();
		
		running = true;
		thread = new Thread(new DiscoveryTask());
		if (thread != null) {
			thread.start();
		} else {
			FileLogger.logError("Discovery", "Discovery StartDiscover mRegThread == null return false");
			return false;
		}
		return true;
	}
	
	
	/**
	 * Blocks the caller until the discovery thread leaves its receive loop, for up to about two
	 * seconds. stopping is raised before join() so a timeout firing meanwhile stays silent.
	 * Afterwards the pending timeout is removed and the task is dropped, so the next start builds
	 * a new one.
	 */
	public boolean stopDiscover() { 
		FileLogger.logError("Discovery", "StopDiscover start");
		running = false;
		stopping = true;
		
	    while (thread != null) {
	    	try {
	    		FileLogger.logError("Discovery", "StopDiscover mRegThread.join() start");
				thread.join();
				thread = null;
				FileLogger.logError("Discovery", "StopDiscover mRegThread.join() finish");
				break;
	    	} catch (Exception ex) {}
		}
	    stopping = false;
	    handler.removeCallbacks(timeoutTask);
	    timeoutTask = null;
		FileLogger.logError("Discovery", "StopDiscover end");
		return true;
	}
	
	class DiscoveryTask implements Runnable {
		
		public DiscoveryTask() {
		}
		
		@Override
		public void run() {
			try {
				// Reuses a socket left open, otherwise binds to the port stored by
				// startDiscover(). If binding fails, onSocketError is raised and the thread simply
				// ends.
				if (socket == null) {
					try {
						socket = new DatagramSocket(port);
						FileLogger.logError("Discovery", "new DatagramSocket OK!!! ");
					} catch(SocketException e) {
						listener.onSocketError();
						FileLogger.logError("Discovery", "new DatagramSocket error!!! ");
					}
				}
				
				stopping = false;
				if (socket != null) {
					socket.setBroadcast(true);
					// This receive timeout drives the per-burst reporting in listenForResponses.
					socket.setSoTimeout(2000);
					handler.postDelayed(timeoutTask, 2000);
					listenForResponses(socket);
					if (socket != null) {
						socket.close();
					}
					socket = null;
				}
				
			} catch (IOException ex) {
				// Setting socket options or receiving failed: the socket is closed and cleared so
				// a later start can bind anew.
				FileLogger.logError("Discovery", "Could not send discovery request");
				listener.onSocketError();
				if (socket != null) {
					socket.close();
				}
				socket = null;
			}
		}
		 
	}
	
	public interface Listener {
		public void onDiscoveryTimeout();
		public void onDeviceFound(String location, String deviceName, String cmd, int mServerNum, long time);
		public void onServersFound(int serverNum);
		public void onSocketError();
		public void onRetryLimit();
	}

	/**
	 * Builds the timeout runnable once and keeps it until stopDiscover() drops it. Repeated posts
	 * therefore use the same object, which lets removeCallbacks find it.
	 */
	protected boolean createTimeoutTask() {	
		if (timeoutTask != null) {
			return true;
		}
		
		timeoutTask = new Runnable() {
			@Override
			public void run() {
		    	// stopDiscover() removes a posted task once the thread has ended; this flag
		    	// suppresses a callback that comes while it is still joining.
		    	if (!stopping) {
		    		listener.onDiscoveryTimeout();
		    	}
			}
		};
		
		return timeoutTask == null ? false : true;
	}

	/**
	 * Clears the shared cap so onRetryLimit can fire again, for every instance.
	 */
	public void resetRetryCount() {
		 retryCount = 0;
	}
	
}
