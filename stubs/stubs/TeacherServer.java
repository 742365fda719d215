package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the teacher's classroom server, on 127.0.0.1 (a free port unless given one). It
 * announces itself with a datagram to the tablets' discovery port, takes one tablet's connection,
 * answers its login (21203, {@code <usr nick=.../>}) with the situation feedback 21508 (sign 1;
 * status 0 for a nick on the class roster, 3 for one that is not), records every frame the tablet
 * sends, pushes files as 21501 (file transfer) and 21502 (package) frames, sends files through the
 * BFT stand-in, and can drop the connection. Frames are little-endian: a 2-byte total length, a
 * 4-byte command id, then the command's fields.
 */
public class TeacherServer implements Closeable {
    public static final int LOGIN = 21203;
    public static final int FILE_TRANSFER = 21501;
    public static final int PKG_DISTRIBUTE = 21502;
    public static final int SITUATION_FEEDBACK = 21508;

    private static final Pattern NICK = Pattern.compile("nick=\"([^\"]*)\"");
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final ServerSocket server;
    private final Set<String> roster;
    private final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
    private volatile Socket client;

    /** A frame the tablet sent: its command id and the bytes after the 6-byte header. */
    public static class Frame {
        public final int id;
        public final byte[] body;

        Frame(int id, byte[] body) {
            this.id = id;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public TeacherServer(String... roster) throws IOException {
        this(0, roster);
    }

    /** Listens on this port of 127.0.0.1 (0: a free one). */
    public TeacherServer(int port, String... roster) throws IOException {
        this.roster = new HashSet<>(Arrays.asList(roster));
        server = new ServerSocket(port, 1, loopback);
        Thread t = new Thread(this::serve);
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The discovery datagram: the tablet only looks at who sent it. */
    public void announce(int udpPort) throws IOException {
        try (DatagramSocket s = new DatagramSocket(0, loopback)) {
            byte[] b = String.valueOf(port()).getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(b, b.length, loopback, udpPort));
        }
    }

    /** Waits up to timeoutMs for the next frame with this command id; null if none came. */
    public Frame expect(int id, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        Frame f;
        while ((f = frames.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (f.id == id) {
                return f;
            }
        }
        return null;
    }

    /** A frame of this command with these int fields. */
    public static byte[] frame(int id, int... fields) {
        ByteBuffer b = header(6 + 4 * fields.length, id);
        for (int f : fields) {
            b.putInt(f);
        }
        return b.array();
    }

    /** Sends these bytes to the tablet in one write. */
    public void send(byte[]... parts) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            all.write(p);
        }
        synchronized (this) {
            OutputStream out = client.getOutputStream();
            all.writeTo(out);
            out.flush();
        }
    }

    /** Pushes a file as a 21501 header frame followed by its bytes. */
    public void pushFile(int fileType, int subType, String name, byte[] data) throws IOException {
        byte[] nm = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = header(18 + nm.length, FILE_TRANSFER);
        b.putInt(data.length + nm.length + 8).put((byte) fileType).put((byte) subType)
                .putShort((short) nm.length).put(nm).putInt(data.length);
        send(b.array(), data);
    }

    /** Pushes a package as a 34-byte 21502 header frame followed by its bytes. */
    public void pushPackage(byte[] data) throws IOException {
        ByteBuffer b = header(34, PKG_DISTRIBUTE);
        b.putInt(data.length + 24).put(new byte[16]).putInt(0).putInt(data.length);
        send(b.array(), data);
    }

    /**
     * Sends one file through the BFT stand-in listening on 127.0.0.1:bftPort: the session id, the
     * announcement xml, the block count, then each block's length and bytes.
     */
    public void sendBft(int bftPort, int session, String xml, byte[] data, int blockSize) throws IOException {
        try (Socket s = new Socket(loopback, bftPort)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            byte[] x = xml.getBytes(StandardCharsets.UTF_8);
            out.writeInt(session);
            out.writeInt(x.length);
            out.write(x);
            int blocks = (data.length + blockSize - 1) / blockSize;
            out.writeInt(blocks);
            for (int i = 0; i < blocks; i++) {
                int len = Math.min(blockSize, data.length - i * blockSize);
                out.writeInt(len);
                out.write(data, i * blockSize, len);
            }
            out.flush();
            s.shutdownOutput();
            s.getInputStream().read();
        }
    }

    /** Closes the tablet's connection, as a server that goes away does. */
    public void drop() throws IOException {
        Socket s = client;
        if (s != null) {
            s.close();
        }
    }

    @Override
    public void close() throws IOException {
        drop();
        server.close();
    }

    private static ByteBuffer header(int len, int id) {
        return ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN).putShort((short) len).putInt(id);
    }

    private void serve() {
        try {
            client = server.accept();
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] head = new byte[6];
            while (true) {
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                int len = h.getShort() & 0xFFFF;
                int id = h.getInt();
                byte[] body = new byte[Math.max(0, len - 6)];
                in.readFully(body);
                Frame f = new Frame(id, body);
                if (id == LOGIN) {
                    Matcher m = NICK.matcher(f.text());
                    int status = m.find() && roster.contains(m.group(1)) ? 0 : 3;
                    send(frame(SITUATION_FEEDBACK, 1, status));
                }
                frames.add(f);
            }
        } catch (IOException e) {
        }
    }
}
