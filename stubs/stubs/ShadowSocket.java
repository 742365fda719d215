package stubs;

import com.fennolor.socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the native library libcklrd_soft_socket behind com.fennolor.socket: the client side
 * of the classroom link, over java.net.Socket. InitConnect connects to the host and port it is
 * given; every read hands the bytes not yet used to ClientInterface.OnClientMsg, which returns how
 * many it used (the rest waits for the next read; a negative answer drops the packet), and null is
 * handed on when the connection ends.
 */
@Implements(socket.class)
public class ShadowSocket {
    private static final Map<Integer, socket.ClientInterface> clients = new HashMap<>();
    private static final Map<Integer, Connection> connections = new HashMap<>();
    private static int lastHandle = 0;

    @Implementation
    protected static boolean initialize(String path) {
        return true;
    }

    @Implementation
    protected static synchronized int InitClient(socket.ClientInterface pIf) {
        clients.put(++lastHandle, pIf);
        return lastHandle;
    }

    /** CommService passes the client handle, the port and the host. */
    @Implementation
    protected static int InitConnect(int hClient, int port, String host) {
        socket.ClientInterface pIf;
        synchronized (ShadowSocket.class) {
            pIf = clients.get(hClient);
        }
        if (pIf == null) {
            return 0;
        }
        Connection con;
        try {
            Socket s = new Socket(host, port);
            synchronized (ShadowSocket.class) {
                con = new Connection(++lastHandle, s, pIf);
                connections.put(con.handle, con);
            }
        } catch (IOException e) {
            return 0;
        }
        con.start();
        return con.handle;
    }

    @Implementation
    protected static int SendClient(int hCon, byte[] pData, int nLen) {
        Connection con;
        synchronized (ShadowSocket.class) {
            con = connections.get(hCon);
        }
        return con == null ? -1 : con.send(pData, nLen);
    }

    @Implementation
    protected static int StopConnect(int hCon) {
        Connection con;
        synchronized (ShadowSocket.class) {
            con = connections.remove(hCon);
        }
        if (con != null) {
            con.close();
        }
        return 0;
    }

    @Implementation
    protected static synchronized int StopClient(int hClient) {
        clients.remove(hClient);
        return 0;
    }

    private static class Connection extends Thread {
        final int handle;
        private final Socket sock;
        private final socket.ClientInterface pIf;

        Connection(int handle, Socket sock, socket.ClientInterface pIf) {
            this.handle = handle;
            this.sock = sock;
            this.pIf = pIf;
            setDaemon(true);
        }

        synchronized int send(byte[] data, int len) {
            try {
                OutputStream out = sock.getOutputStream();
                out.write(data, 0, len);
                out.flush();
                return len;
            } catch (IOException e) {
                return -1;
            }
        }

        /** The end of the connection reaches OnClientMsg before this returns, as it does natively. */
        void close() {
            try {
                sock.close();
            } catch (IOException e) {
            }
            if (Thread.currentThread() != this) {
                try {
                    join(5000);
                } catch (InterruptedException e) {
                }
            }
        }

        @Override
        public void run() {
            byte[] pending = new byte[0];
            byte[] buf = new byte[16 * 1024];
            try {
                InputStream in = sock.getInputStream();
                int n;
                while ((n = in.read(buf)) > 0) {
                    pending = Arrays.copyOf(pending, pending.length + n);
                    System.arraycopy(buf, 0, pending, pending.length - n, n);
                    int used = pIf.OnClientMsg(handle, pending);
                    if (used < 0) {
                        used = pending.length;
                    }
                    pending = Arrays.copyOfRange(pending, Math.min(used, pending.length), pending.length);
                }
            } catch (IOException e) {
            }
            pIf.OnClientMsg(handle, null);
        }
    }
}
