package diystub;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.KeyExchangeFactory;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in for the app's outside hosts, all on 127.0.0.1 with free ports: its HTTPS API server (reached through
 * https.proxyHost/https.proxyPort, whose CONNECT tunnel leads to it whatever the host name, with the certificate of
 * diystub/tls.p12 for app-server.example; the endpoints are in Api), the plain HTTP image and stats server (reached
 * through http.proxyHost/http.proxyPort, routed by path), the SFTP image store (Apache MINA sshd, its host key in the
 * known_hosts file named by diy.sftp.knownHosts) whose folder is served at /app/publicImages/, and an SMTP server
 * (GreenMail). Data lives in a fresh H2 database made from diystub/schema.sql. start() sets the settings that point
 * the app here, and trusts the certificate for HTTPS connections.
 */
public final class StubServer implements AutoCloseable {

    static final String SFTP_USER = "sftp-user";
    static final String SFTP_PASSWORD = "SFTP_PASSWORD";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String IMAGES = "/app/publicImages/";
    private static final String[] SETTINGS = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
            "diy.sftp.host", "diy.sftp.port", "diy.sftp.knownHosts", "diy.smtp.host", "diy.smtp.port"};
    private static final char[] TLS_PASSWORD = "diystub".toCharArray();
    private static final AtomicInteger COUNT = new AtomicInteger();

    /** What a push endpoint would have sent over FCM: the receiver, his token (without the "x") and the data "message". */
    public static final class Push {
        public final int toUserID;
        public final String token;
        public final String message;

        Push(int toUserID, String token, String message) {
            this.toUserID = toUserID;
            this.token = token;
            this.message = message;
        }

        @Override
        public String toString() {
            return toUserID + " (" + token + "): " + message;
        }
    }

    private final Path dir;
    private final Path root;
    private final String dbUrl;
    private final List<Push> pushes = Collections.synchronizedList(new ArrayList<>());
    private Connection serverDb;
    private Connection testDb;
    private Api api;
    private HttpServer http;
    private HttpsServer https;
    private ServerSocket tunnel;
    private ExecutorService pool;
    private SshServer sftp;
    private GreenMail mail;

    private StubServer() throws IOException {
        dir = Files.createTempDirectory("diystub");
        root = Files.createDirectories(dir.resolve("images"));
        dbUrl = "jdbc:h2:mem:diystub" + System.nanoTime() + "_" + COUNT.incrementAndGet()
                + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;TIME ZONE=UTC"
                // no reused query results: a test polling a row could be handed again the one read while the app's
                // update was not yet committed, for as long as nothing else changes the table
                + ";OPTIMIZE_REUSE_RESULTS=FALSE";
    }

    /** Starts everything on loopback and sets the settings (proxy, SFTP and SMTP host/port) that point the app here. */
    public static StubServer start() throws Exception {
        StubServer s = new StubServer();
        try {
            s.open();
        } catch (Exception e) {
            s.close();
            throw e;
        }
        return s;
    }

    private void open() throws Exception {
        serverDb = connect();
        try (InputStream in = StubServer.class.getResourceAsStream("schema.sql")) {
            serverDb.createStatement().execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        api = new Api(serverDb, pushes);
        // the app's local placeholder for images that failed (PostAttachment.setImageErrorInfo)
        Files.createDirectories(root.resolve("app"));
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", root.resolve("app/locationerror.jpg").toFile());

        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "diystub-http");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();

        SSLContext tls = tls();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::serve);
        https.setExecutor(pool);
        https.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::acceptTunnels);

        sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        sftp.setPort(0);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser"));
        keys.setAlgorithm("RSA");
        keys.setKeySize(2048);
        sftp.setKeyPairProvider(keys);
        // the app's JSch 0.1.55 knows ssh-rsa signatures and SHA-1 group 14 key exchange
        List<KeyExchangeFactory> kex = new ArrayList<>(sftp.getKeyExchangeFactories());
        kex.add(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg14));
        sftp.setKeyExchangeFactories(kex);
        List<NamedFactory<Signature>> signatures = new ArrayList<>(sftp.getSignatureFactories());
        signatures.add(BuiltinSignatures.rsa);
        sftp.setSignatureFactories(signatures);
        sftp.setPasswordAuthenticator((user, password, session) -> SFTP_USER.equals(user) && SFTP_PASSWORD.equals(password));
        sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sftp.start();
        Path knownHosts = dir.resolve("known_hosts");
        KeyPair hostKey = keys.loadKeys(null).iterator().next();
        Files.writeString(knownHosts, "[127.0.0.1]:" + sftpPort() + " " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n");

        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();

        String[] values = {"127.0.0.1", String.valueOf(httpPort()), "127.0.0.1", String.valueOf(tunnel.getLocalPort()),
                "127.0.0.1", String.valueOf(sftpPort()), knownHosts.toString(), "127.0.0.1", String.valueOf(smtpPort())};
        for (int i = 0; i < SETTINGS.length; i++) {
            System.setProperty(SETTINGS[i], values[i]);
        }
    }

    /**
     * The server's key and certificate (diystub/tls.p12), which the app's HTTPS connections are told to trust.
     * The providers are the process's own: under Robolectric, Conscrypt as on a device.
     */
    private static SSLContext tls() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = StubServer.class.getResourceAsStream("tls.p12")) {
            store.load(in, TLS_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
        keys.init(store, TLS_PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return tls;
    }

    /** The HTTPS proxy: each CONNECT, whatever host it names, is tunnelled to the HTTPS server. */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                pool.execute(() -> tunnelTo(client, https.getAddress().getPort()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnelTo(Socket client, int port) {
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // the CONNECT request ends with an empty line
            InputStream in = c.getInputStream();
            for (int last = 0, b = in.read(); b >= 0 && !(b == '\n' && last == '\n'); b = in.read()) {
                last = b == '\r' ? last : b;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            pool.execute(() -> pipe(server, c));
            pipe(c, server);
        } catch (IOException ignored) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            try {
                to.close(); // one end broke off (as a peer does after its last answer), so the other is told
            } catch (IOException ignored) {
            }
        }
    }

    private Connection connect() throws SQLException {
        return new org.h2.Driver().connect(dbUrl, new Properties());
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int sftpPort() {
        return sftp.getPort();
    }

    /** How many SFTP sessions are open now. */
    public int sftpSessions() {
        return sftp.getActiveSessions().size();
    }

    public int smtpPort() {
        return mail.getSmtp().getPort();
    }

    /** A connection to the server's database, for tests to seed and check rows (closed by close()). */
    public synchronized Connection db() throws SQLException {
        if (testDb == null) {
            testDb = connect();
        }
        return testDb;
    }

    /** The mail server that receives what SendMailTask sends. */
    public GreenMail mail() {
        return mail;
    }

    /** What the push endpoints would have sent, in order. */
    public List<Push> pushes() {
        return pushes;
    }

    /** The SFTP root, served over HTTP as /app/publicImages/. */
    public Path imageRoot() {
        return root;
    }

    /** Stops everything, clears the settings and deletes the temporary files. */
    @Override
    public void close() {
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
        }
        try {
            if (https != null) {
                https.stop(0);
                tunnel.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (sftp != null) {
                sftp.stop(true);
            }
        } catch (IOException ignored) {
        }
        if (mail != null) {
            mail.stop();
        }
        for (Connection c : new Connection[]{testDb, serverDb}) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (SQLException ignored) {
            }
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String type = "text/html; charset=ISO-8859-1";
            byte[] out;
            int status = 200;
            if (path.startsWith(IMAGES)) {
                Path file = root.resolve(path.substring(IMAGES.length())).normalize();
                if (file.startsWith(root) && Files.isRegularFile(file)) {
                    out = Files.readAllBytes(file);
                    type = URLConnection.guessContentTypeFromName(file.toString());
                } else {
                    out = new byte[0];
                    status = 404;
                }
            } else {
                // /app/php/<route> on the API host (HTTPS only), /app/stats/newadmin.php on the stats host
                int php = path.indexOf("/app/php/");
                String route = php >= 0 ? path.substring(php + 9) : path.replaceFirst("^/app/", "");
                String answer = php >= 0 && !(ex instanceof HttpsExchange) ? null
                        : api.answer(route, form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                if (answer == null) {
                    System.err.println("diystub: no endpoint " + path);
                    answer = "";
                    status = 404;
                }
                out = answer.getBytes(StandardCharsets.ISO_8859_1);
            }
            ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    /** An x-www-form-urlencoded body (UTF-8), whatever the header says; empty names are dropped. */
    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!name.isEmpty()) {
                form.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return form;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** JSON as PHP's json_encode writes it by default: ASCII only, dates as UTC text. */
    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        json(b, v);
        return b.toString();
    }

    private static void json(StringBuilder b, Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else if (v instanceof List) {
            String sep = "[";
            for (Object item : (List<?>) v) {
                json(b.append(sep), item);
                sep = ",";
            }
            b.append(sep.equals("[") ? "[]" : "]");
        } else if (v instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                json(b.append(sep), e.getKey().toString());
                json(b.append(':'), e.getValue());
                sep = ",";
            }
            b.append(sep.equals("{") ? "{}" : "}");
        } else {
            String s = v instanceof LocalDateTime ? ((LocalDateTime) v).format(DATE) : v.toString();
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20 || c > 0x7e) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        }
    }

    /** Starts the stubs for manual runs and prints where they listen. */
    public static void main(String[] args) throws Exception {
        StubServer s = start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        System.out.println("HTTP (use as http.proxyHost/http.proxyPort) 127.0.0.1:" + s.httpPort()
                + "  HTTPS proxy (https.proxyHost/https.proxyPort) 127.0.0.1:" + s.tunnel.getLocalPort());
        System.out.println("SFTP 127.0.0.1:" + s.sftpPort() + "  SMTP 127.0.0.1:" + s.smtpPort());
        System.out.println("Images " + s.imageRoot());
        Thread.currentThread().join();
    }
}
