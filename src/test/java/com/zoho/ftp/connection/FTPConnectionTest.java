/*
 * Runs end-to-end downloads through the connection factory against servers that start once for the
 * whole class on ephemeral loopback ports. startServers must finish before any test, because the
 * helpers read the ports it records. The server Ftplet appends every command name to commands, and
 * the proxy appends each authenticated CONNECT target to tunnels. These static lists are shared by
 * all tests, so a test that asserts on one clears it first. Failure cases check both the error
 * code and that a cause is attached.
 */
package com.zoho.ftp.connection;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.ftp.constants.ZFTPConnectionConstants;
import com.zoho.ftp.error.ZFTPConnectionError;
import com.zoho.ftp.error.ZFTPConnectionException;
import com.zoho.ftp.error.ZFTPConnectorErrorCode;
import com.zoho.ftp.util.FTPConnectionDetails;
import com.zoho.ftp.util.FTPProxyDetails;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ConnectHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * FTP, FTPS and both through an HTTP CONNECT proxy, against Apache FtpServer (plain, explicit and
 * implicit TLS listeners) and Jetty's ConnectHandler, all on loopback.
 */
class FTPConnectionTest implements ZFTPConnectionConstants {
    private static final String HOST = "127.0.0.1";
    private static final String USER = "alice";
    private static final String PASSWORD = "secret";
    private static final String PROXY_USER = "proxyuser";
    private static final String PROXY_PASSWORD = "proxypass";
    /**
     * These exact bytes are written into the server's home and compared byte for byte with each
     * download, so any change to text or line endings in transit fails the test.
     */
    private static final byte[] CONTENT = "id,store,amount\n1,north,10.50\n2,south,7.25\n".getBytes(UTF_8);

    @TempDir
    static Path home;
    private static FtpServer ftpServer;
    private static Server proxy;
    private static int plainPort;
    private static int explicitPort;
    private static int implicitPort;
    private static int proxyPort;
    /**
     * Copy-on-write lists, because server and proxy threads append while the test thread reads.
     */
    private static final List<String> commands = new CopyOnWriteArrayList<>();
    private static final List<String> tunnels = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startServers() throws Exception {
        Files.createDirectories(home.resolve("data"));
        Files.write(home.resolve("data/sales.csv"), CONTENT);

        FtpServerFactory factory = new FtpServerFactory();
        Listener plain = listener(false, false);
        Listener explicit = listener(true, false);
        Listener implicit = listener(true, true);
        factory.addListener("default", plain);
        factory.addListener("explicit", explicit);
        factory.addListener("implicit", implicit);
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.toString());
        users.save(user);
        factory.setUserManager(users);
        // beforeCommand records each command name before the server handles it; returning DEFAULT
        // lets normal processing continue.
        factory.setFtplets(new HashMap<>(Map.of("recorder", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
                commands.add(request.getCommand());
                return FtpletResult.DEFAULT;
            }
        })));
        ftpServer = factory.createServer();
        ftpServer.start();
        // Ports are read only after start, when the listeners that asked for port 0 have bound to
        // real ones.
        plainPort = plain.getPort();
        explicitPort = explicit.getPort();
        implicitPort = implicit.getPort();

        proxy = new Server();
        ServerConnector connector = new ServerConnector(proxy);
        connector.setHost(HOST);
        proxy.addConnector(connector);
        // Built the same way the proxy client writes its Proxy-Authorization header (Basic, then
        // Base64 of user:password in UTF-8), so only matching credentials pass.
        String expected = "Basic " + Base64.getEncoder().encodeToString((PROXY_USER + ":" + PROXY_PASSWORD).getBytes(UTF_8));
        proxy.setHandler(new ConnectHandler() {
            @Override
            protected boolean handleAuthentication(Request request, Response response, String address) {
                boolean allowed = expected.equals(request.getHeaders().get("Proxy-Authorization"));
                // A tunnel target is recorded only when authentication passes; returning false
                // makes ConnectHandler refuse the CONNECT.
                if (allowed) {
                    tunnels.add(address);
                }
                return allowed;
            }
        });
        proxy.start();
        // The connector's port is known only once the server has started and bound it.
        proxyPort = connector.getLocalPort();
    }

    private static Listener listener(boolean ssl, boolean implicit) {
        ListenerFactory factory = new ListenerFactory();
        factory.setServerAddress(HOST);
        // Port 0 lets the OS pick a free port, so test runs never clash over fixed ports.
        factory.setPort(0);
        if (ssl) {
            SslConfigurationFactory sslFactory = new SslConfigurationFactory();
            // This is a relative path, resolved against the working directory, so the tests must
            // run from the project root.
            sslFactory.setKeystoreFile(new File("src/test/resources/ftpserver.p12"));
            sslFactory.setKeystoreType("PKCS12");
            sslFactory.setKeystorePassword("password");
            factory.setSslConfiguration(sslFactory.createSslConfiguration());
            // With true, the listener expects the TLS handshake as soon as a client connects; with
            // false, clients upgrade with AUTH TLS after connecting.
            factory.setImplicitSsl(implicit);
        }
        return factory.createListener();
    }

    @AfterAll
    static void stopServers() throws Exception {
        ftpServer.stop();
        proxy.stop();
    }

    /**
     * Builds a context for the local test user; ssl selects the FTPS type (FTP otherwise), and
     * implicit and trustAll pass straight into the details.
     */
    private static FTPConnectionContext.Builder context(int port, String path, String password, boolean ssl,
                                                        boolean implicit, boolean trustAll) {
        FTPConnectionDetails details = new FTPConnectionDetails(path, HOST, port, USER, password, ssl, implicit, trustAll);
        return FTPConnectionContext.builder(details).type(ssl ? FTPConnectionType.FTPS : FTPConnectionType.FTP);
    }

    private static FTPConnectionContext.Builder plain(String path) {
        return context(plainPort, path, PASSWORD, false, false, false);
    }

    private static FTPProxyDetails proxyDetails(String password) {
        return new FTPProxyDetails(HOST, proxyPort, PROXY_USER, password);
    }

    /**
     * Connects and reads the whole file; the inner try closes the download stream before the outer
     * try closes the connection.
     */
    private static byte[] download(FTPConnectionContext.Builder context) throws Exception {
        try (FTPConnection connection = FTPConnectionFactory.create(context.build())) {
            connection.connect();
            try (InputStream in = connection.downloadFile()) {
                return in.readAllBytes();
            }
        }
    }

    /**
     * Checks the exception's connector code and that the underlying cause is kept.
     */
    private static void assertFails(ZFTPConnectorErrorCode code, Executable call) {
        ZFTPConnectionException e = assertThrows(ZFTPConnectionException.class, call);
        assertEquals(code, e.getFTPConnectorCode());
        assertTrue(new HashSet<>(List.of(code)).contains(e.getFTPConnectorCode()));
        assertNotNull(e.getCause());
    }

    @Test
    void downloadsOverPlainFtpAndLogsOutOnClose() throws Exception {
        commands.clear();
        assertArrayEquals(CONTENT, download(plain("data/sales.csv")));
        // QUIT reaches the Ftplet on a server thread and may be recorded after close returns, so
        // this polls up to 100 times at 50 ms, 5 seconds in all, before asserting.
        for (int i = 0; i < 100 && !commands.contains("QUIT"); i++) {
            Thread.sleep(50);
        }
        // Only membership is checked, not order; the list is printed on failure.
        assertTrue(commands.containsAll(List.of("USER", "PASS", "CWD", "RETR", "QUIT")), commands.toString());
    }

    @Test
    void returnsNullWhenFileIsNotInFolder() throws Exception {
        try (FTPConnection connection = FTPConnectionFactory.create(plain("data/missing.csv").build())) {
            connection.connect();
            // A missing file in an existing folder yields null rather than an exception.
            assertNull(connection.downloadFile());
        }
    }

    @Test
    void failuresCarryTheirErrorCodeAndCause() throws Exception {
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // connection attempt is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        FTPConnection unreachable = FTPConnectionFactory.create(context(closedPort, "data/sales.csv", PASSWORD, false, false, false).build());
        assertFails(ZFTPConnectionError.FTP_CONNECTION_FAILED, unreachable::connect);
        FTPConnection badLogin = FTPConnectionFactory.create(context(plainPort, "data/sales.csv", "wrong", false, false, false).build());
        // A rejected login is reported with the same code as an unreachable server.
        assertFails(ZFTPConnectionError.FTP_CONNECTION_FAILED, badLogin::connect);
        FTPConnection missingFolder = FTPConnectionFactory.create(plain("nofolder/sales.csv").build());
        // A missing folder, unlike a missing file, is an error with its own code.
        assertFails(ZFTPConnectionError.FTP_FILE_DOWNLOAD_FAILED, missingFolder::downloadFile);
        missingFolder.close();
        // Without sslTrustAll the JVM's default trust refuses the server's self-signed certificate.
        FTPConnection untrusted = FTPConnectionFactory.create(context(explicitPort, "data/sales.csv", PASSWORD, true, false, false).build());
        assertFails(ZFTPConnectionError.FTP_CONNECTION_FAILED, untrusted::connect);
        // The proxy answers 407 to a wrong proxy password.
        FTPConnection badProxyLogin = FTPConnectionFactory.create(
                context(explicitPort, "data/sales.csv", PASSWORD, true, false, true).proxy(proxyDetails("wrong")).build());
        assertFails(ZFTPConnectionError.FTP_CONNECTION_FAILED, badProxyLogin::connect);
    }

    @Test
    void downloadsOverExplicitAndImplicitFtpsTrustingAll() throws Exception {
        assertArrayEquals(CONTENT, download(context(explicitPort, "data/sales.csv", PASSWORD, true, false, true)));
        // The implicit listener needs the implicit flag, so that the client begins TLS at connect
        // instead of sending AUTH TLS.
        assertArrayEquals(CONTENT, download(context(implicitPort, "data/sales.csv", PASSWORD, true, true, true)));
    }

    @Test
    void downloadsOverFtpThroughHttpProxy() throws Exception {
        tunnels.clear();
        assertArrayEquals(CONTENT, download(plain("data/sales.csv").proxy(proxyDetails(PROXY_PASSWORD))));
        assertTunnelled(plainPort);
    }

    @Test
    void downloadsOverExplicitAndImplicitFtpsThroughHttpProxy() throws Exception {
        // Runs the same proxied download against the explicit listener and then the implicit one,
        // clearing tunnels before each so the count covers a single download.
        for (int port : new int[] {explicitPort, implicitPort}) {
            tunnels.clear();
            FTPConnectionContext.Builder context = context(port, "data/sales.csv", PASSWORD, true, port == implicitPort, true);
            assertArrayEquals(CONTENT, download(context.proxy(proxyDetails(PROXY_PASSWORD))));
            assertTunnelled(port);
        }
    }

    /** The control connection and the data connections (LIST, RETR) all went through the proxy. */
    private static void assertTunnelled(int controlPort) {
        // Exactly three: the control connection first, then the two data transfers. A fourth would
        // mean an extra data connection; fewer would mean some connection bypassed the proxy.
        assertEquals(3, tunnels.size(), tunnels.toString());
        // Data tunnels go to passive ports that the server chooses, so only the first entry's
        // target is predictable.
        assertEquals(HOST + ":" + controlPort, tunnels.get(0));
    }
}
