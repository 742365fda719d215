/*
 * Serves both servers through one HTTP context, choosing by path prefix and taking the last path
 * segment as the operation. A successful login fills the session and token maps, which
 * getuserinfo, getclass and LoginMyPepToken later read.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stands in for the sign-in service on 127.0.0.1, a free port: the account server
 * (ANAService.asmx/LoginMyPepTJAccount and LoginMyPepToken, ZZNAccount.asmx/getuserinfo and
 * getclass, Avatars/uid/face.png) and the RSA server (RSACode.asmx/rsaGenerate and UserLogin2).
 * It accepts the accounts it is given and refuses the rest. The RSA server's name and password
 * come RSA-encrypted with the key pair it made for the session (see ShadowCrypto); the user info
 * goes back 3DES-encrypted with a fresh key string, the key being the string's bytes cut or
 * zero-padded to 24.
 */
public class SignInServer implements AutoCloseable {

    /** An account the server accepts; realName may be changed while the server runs. */
    public static class Account {
        public final String source, name, password, userId, role, className;
        public volatile String realName;

        public Account(String source, String name, String password, String userId, String realName,
                       String role, String className) {
            this.source = source;
            this.name = name;
            this.password = password;
            this.userId = userId;
            this.realName = realName;
            this.role = role;
            this.className = className;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private final Map<String, PrivateKey> rsaSessions = new ConcurrentHashMap<>();

    public SignInServer() throws IOException {
        // Port 0 lets the system pick a free port, so the server's URLs are known only after
        // construction, through accountUrl and rsaServerUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void addAccount(Account account) {
        accounts.put(account.name, account);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The account server, as MainActivity passes it in KEY_ZZN_ACCOUNT_URL. */
    public String accountUrl() {
        return base() + "ZZNAccount.asmx/";
    }

    /** The RSA server, for AppConfig.serverUrl (AppConfig.rsaServicePath stays RSACode.asmx/). */
    public String rsaServerUrl() {
        return base() + "IFRSA/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String op = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        try {
            if (path.startsWith("/Avatars/")) {
                Account a = byUserId(path.split("/")[2]);
                if (a == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, "image/png", avatar(a));
                }
            } else if (path.startsWith("/IFRSA/RSACode.asmx/")) {
                sendXml(ex, rsa(op, form));
            } else {
                sendXml(ex, account(op, form));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- account server: <resultinfo><retcode/><result><anyType/></result></resultinfo> ----

    private String account(String op, Map<String, String> form) {
        Account a = null;
        switch (op) {
            case "LoginMyPepTJAccount":
                a = accounts.get(String.valueOf(form.get("account")));
                if (a == null || !a.source.equals(form.get("source"))) {
                    return refusal("ErrCode:-1");
                }
                if (!a.password.equals(form.get("password"))) {
                    return refusal("ErrCode:-2");
                }
                return login(a);
            case "LoginMyPepToken":
                a = tokens.get(String.valueOf(form.get("token")));
                return (a != null && a.source.equals(form.get("source"))) ? login(a) : refusal("ErrCode:-1");
            case "getuserinfo":
                a = sessions.get(String.valueOf(form.get("session")));
                return a == null ? refusal("ErrCode:100")
                        : ok("<userid>" + a.userId + "</userid><loginname>" + a.name + "</loginname><realname>"
                        + a.realName + "</realname><avatar>face.png</avatar>");
            case "getclass":
                a = sessions.get(String.valueOf(form.get("session")));
                return a == null ? refusal("ErrCode:100")
                        : ok("<classidx>" + Math.abs(a.className.hashCode() % 1000) + "</classidx><classname>"
                        + a.className + "</classname><isheadteacher>false</isheadteacher><stlist></stlist>");
            default:
                return refusal("ErrCode:-5");
        }
    }

    private String login(Account a) {
        String session = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        sessions.put(session, a);
        tokens.put(token, a);
        return ok("<session>" + session + "</session><role>" + a.role + "</role><key>" + a.source
                + "</key><token>" + token + "</token>");
    }

    private static String ok(String fields) {
        return "<resultinfo><retcode>1</retcode><result><anyType>" + fields + "</anyType></result></resultinfo>";
    }

    private static String refusal(String returnText) {
        return "<resultinfo><retcode>-1</retcode><ReturnText>" + returnText + "</ReturnText></resultinfo>";
    }

    // ---- RSA server: <ArrayOfString><string/>...</ArrayOfString> ----

    private String rsa(String op, Map<String, String> form) throws Exception {
        if ("rsaGenerate".equals(op)) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            KeyPair pair = gen.generateKeyPair();
            String session = UUID.randomUUID().toString();
            rsaSessions.put(session, pair.getPrivate());
            return strings(session, Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        }
        if ("UserLogin2".equals(op)) {
            PrivateKey key = rsaSessions.get(String.valueOf(form.get("sessionid")));
            if (key == null) {
                return strings();
            }
            Account a = accounts.get(rsaDecrypt(key, form.get("userName")));
            String uinfo = "<msg/>";
            if (a != null && a.password.equals(rsaDecrypt(key, form.get("password")))) {
                uinfo = "<msg uid=\"" + a.userId + "\" nickname=\"" + a.name + "\" real=\"" + a.realName
                        + "\" img=\"" + base() + "Avatars/" + a.userId + "/face.png\" figure=\"" + a.source + "\"/>";
            }
            // A UUID without dashes has 32 hex characters, so cutting it to 24 gives exactly 24
            // key bytes and the padding in copyOf adds nothing.
            String desKey = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
            Cipher des = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(desKey.getBytes(StandardCharsets.UTF_8), 24), "DESede"));
            byte[] enc = des.doFinal(uinfo.getBytes(Charset.forName("GBK")));
            // The width is twice the byte count, so leading zero bytes are kept as "00"; 16
            // encrypted bytes give 32 hex characters.
            return strings(desKey, String.format("%0" + enc.length * 2 + "X", new BigInteger(1, enc)), "1");
        }
        return strings();
    }

    private static String rsaDecrypt(PrivateKey key, String hex) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, key);
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(c.doFinal(data), StandardCharsets.UTF_8);
    }

    private static String strings(String... values) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><ArrayOfString>");
        for (String v : values) {
            sb.append("<string>").append(v).append("</string>");
        }
        return sb.append("</ArrayOfString>").toString();
    }

    // ---- plumbing ----

    private Account byUserId(String userId) {
        for (Account a : accounts.values()) {
            if (a.userId.equals(userId)) {
                return a;
            }
        }
        return null;
    }

    /** A small round picture in a colour of the user's own. */
    private static byte[] avatar(Account a) throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(a.userId.hashCode() | 0xFF000000, true));
        g.fillOval(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The fields of a form-encoded body, decoded. */
    static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void sendXml(HttpExchange ex, String xml) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer that no body follows, as for the empty 404.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
