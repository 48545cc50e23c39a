/*
 * Starts an SSH server with an SFTP subsystem and a SOCKS server once for the class, then
 * downloads through the connection factory with password login, key login and the SOCKS proxy.
 * Each download is compared byte for byte with CONTENT. Failure cases check both the connector
 * code and the kept cause.
 */
package com.zoho.ftp.connection;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.zoho.ftp.constants.ZFTPConnectionConstants;
import com.zoho.ftp.error.ZFTPConnectionError;
import com.zoho.ftp.error.ZFTPConnectionException;
import com.zoho.ftp.util.FTPConnectionDetails;
import com.zoho.ftp.util.FTPProxyDetails;
import com.zoho.ftp.util.SFTPPrivateKeyAuthDetails;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.bbottema.javasocksproxyserver.SocksServer;
import org.bbottema.javasocksproxyserver.auth.UsernamePasswordAuthenticator;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SFTP against Apache SSHD (password and key login) and through a SOCKS5 proxy with
 * user/password authentication, all on loopback.
 */
class SFTPConnectionTest implements ZFTPConnectionConstants {
    private static final String HOST = "127.0.0.1";
    private static final String USER = "bob";
    private static final String PASSWORD = "secret";
    private static final String PASS_PHRASE = "key phrase";
    private static final String PROXY_USER = "proxyuser";
    private static final String PROXY_PASSWORD = "proxypass";
    private static final byte[] CONTENT = "id,store,amount\n1,north,10.50\n".getBytes(UTF_8);

    @TempDir
    static Path dir;
    private static SshServer sshd;
    private static SocksServer socks;
    private static int socksPort;
    private static String privateKey;
    private static final AtomicInteger proxyLogins = new AtomicInteger();

    @BeforeAll
    static void startServers() throws Exception {
        // The server's file system is rooted at dir/home, so the client path data/sales.csv lands
        // on this file.
        Path home = Files.createDirectories(dir.resolve("home/data"));
        Files.write(home.resolve("sales.csv"), CONTENT);
        // The server accepts only this key pair for key login.
        KeyPair keyPair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        privateKey = dir.resolve("id_rsa").toString();
        // The private key is written encrypted with PASS_PHRASE, so key login works only when the
        // same phrase is supplied.
        keyPair.writePrivateKey(privateKey, PASS_PHRASE.getBytes(UTF_8));
        // AuthorizedKeysAuthenticator reads this public-key file at login.
        keyPair.writePublicKey(dir.resolve("authorized_keys").toString(), "test");

        sshd = SshServer.setUpDefaultServer();
        sshd.setHost(HOST);
        // Port 0 picks a free port, and sshd.getPort() returns the bound one after start, which is
        // why context reads it at call time.
        sshd.setPort(0);
        // The host key is generated into the fresh temp directory, so no client already knows it.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser")));
        sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(dir.resolve("authorized_keys")));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(dir.resolve("home")));
        sshd.start();

        // SocksServer takes its port up front, so a free one is found by binding port 0 and then
        // releasing it.
        try (ServerSocket free = new ServerSocket(0)) {
            socksPort = free.getLocalPort();
        }
        socks = new SocksServer(socksPort).setAuthenticator(new UsernamePasswordAuthenticator(false) {
            @Override
            public boolean validate(String username, String password) {
                // Only accepted logins are counted, so a test can prove that its connection went
                // through the proxy.
                boolean valid = PROXY_USER.equals(username) && PROXY_PASSWORD.equals(password);
                if (valid) {
                    proxyLogins.incrementAndGet();
                }
                return valid;
            }
        });
        socks.start();
    }

    @AfterAll
    static void stopServers() throws Exception {
        socks.stop();
        sshd.stop();
    }

    private static FTPConnectionContext.Builder context(String path, String password) {
        FTPConnectionDetails details = new FTPConnectionDetails(path, HOST, sshd.getPort(), USER, password, false, false, false);
        return FTPConnectionContext.builder(details).type(FTPConnectionType.SFTP);
    }

    private static FTPConnection connect(FTPConnectionContext.Builder context) {
        FTPConnection connection = FTPConnectionFactory.create(context.build());
        ((SFTPConnection) connection).setSessionConfigFromJSON(new JSONObject().put("StrictHostKeyChecking", "no"));
        connection.connect();
        return connection;
    }

    private static byte[] download(FTPConnectionContext.Builder context) throws Exception {
        // Resources close in reverse order: first the download stream, then the connection.
        try (FTPConnection connection = connect(context); InputStream in = connection.downloadFile()) {
            return in.readAllBytes();
        }
    }

    @Test
    void downloadsWithPasswordAndSessionConfigFromJson() throws Exception {
        assertArrayEquals(CONTENT, download(context("data/sales.csv", PASSWORD)));
    }

    @Test
    void returnsNullForDirectory() throws Exception {
        try (FTPConnection connection = connect(context("data", PASSWORD))) {
            // The path names a directory, which yields null rather than an exception.
            assertNull(connection.downloadFile());
        }
    }

    @Test
    void downloadsWithPrivateKeyAndPassPhrase() throws Exception {
        // With an empty password, login can succeed only through the key and its pass phrase.
        FTPConnectionContext.Builder context = context("data/sales.csv", "")
                .sftpPrivateKeyAuth(new SFTPPrivateKeyAuthDetails(privateKey, PASS_PHRASE));
        assertArrayEquals(CONTENT, download(context));
    }

    @Test
    void downloadsThroughSocks5Proxy() throws Exception {
        int before = proxyLogins.get();
        FTPProxyDetails proxy = new FTPProxyDetails(HOST, socksPort, PROXY_USER, PROXY_PASSWORD);
        assertArrayEquals(CONTENT, download(context("data/sales.csv", PASSWORD).proxy(proxy)));
        // Exactly one more accepted proxy login shows that the session went through the SOCKS
        // server once.
        assertEquals(before + 1, proxyLogins.get());
    }

    @Test
    void failuresCarryTheirErrorCodeAndCause() throws Exception {
        ZFTPConnectionException e = assertThrows(ZFTPConnectionException.class, () -> connect(context("data/sales.csv", "wrong")));
        assertEquals(ZFTPConnectionError.FTP_CONNECTION_FAILED, e.getFTPConnectorCode());
        assertNotNull(e.getCause());
        // Unlike FTP, where a missing file in an existing folder yields null, a missing file over
        // SFTP is an error with the download code.
        try (FTPConnection connection = connect(context("data/missing.csv", PASSWORD))) {
            e = assertThrows(ZFTPConnectionException.class, connection::downloadFile);
            assertEquals(ZFTPConnectionError.FTP_FILE_DOWNLOAD_FAILED, e.getFTPConnectorCode());
            assertNotNull(e.getCause());
        }
    }
}
