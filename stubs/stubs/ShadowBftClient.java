package stubs;

import com.zalvobex.bftwrapper.BftClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stands in for the native libraries libbft and libmain behind BftClient: the receiving end of the
 * teacher's file sends. Start listens on 127.0.0.1 at the port it is given (nNetType); each send
 * that TeacherServer.sendBft makes there is one file: its announcement goes to
 * IClientCB.OnResPrepare and, if accepted, its blocks to OnResData in order; a file taken whole is
 * acknowledged through the IClientChannel (session id and block count).
 */
@Implements(BftClient.class)
public class ShadowBftClient {
    private static ServerSocket listener;

    @Implementation
    protected static boolean initialize(String strSoLibPath) {
        return true;
    }

    @Implementation
    protected static synchronized boolean Start(final BftClient.IClientChannel cbChnl, final BftClient.IClientCB cbClient,
                                                int nNetType, int nReserved) {
        Stop();
        final ServerSocket server;
        try {
            server = new ServerSocket(nNetType, 5, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return false;
        }
        listener = server;
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    receive(new DataInputStream(s.getInputStream()), cbChnl, cbClient);
                    s.getInputStream().transferTo(OutputStream.nullOutputStream());
                } catch (IOException e) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return true;
    }

    @Implementation
    protected static synchronized void Stop() {
        if (listener != null) {
            try {
                listener.close();
            } catch (IOException e) {
            }
            listener = null;
        }
    }

    private static void receive(DataInputStream in, BftClient.IClientChannel chnl, BftClient.IClientCB cb) throws IOException {
        int session = in.readInt();
        byte[] xml = new byte[in.readInt()];
        in.readFully(xml);
        int total = in.readInt();
        if (!cb.OnResPrepare(session, new String(xml, "UTF-8"))) {
            return;
        }
        for (int block = 0; block < total; block++) {
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            if (!cb.OnResData(session, block, total, data, data.length)) {
                return;
            }
        }
        byte[] ack = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(session).putInt(total).array();
        chnl.Send(ack, ack.length);
    }
}
