package com.zoho.ftp.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.SSLContextUtils;
import org.apache.commons.net.util.TrustManagerUtils;

/**
 * FTPS client that reaches the server through an HTTP proxy: the control connection and every
 * passive data connection are tunnelled with {@code CONNECT host:port}, as commons-net's
 * FTPHTTPClient does for plain FTP. Data connections are always protected (PROT P).
 */
public class FTPSHTTPClient extends FTPSClient {
    private final String proxyHost;
    private final int proxyPort;
    private final String proxyUsername;
    private final String proxyPassword;
    /**
     * Every tunnelled data socket is wrapped with this context. initContext replaces it, so it is
     * not final.
     */
    private SSLContext sslContext;

    public FTPSHTTPClient(String proxyHost, int proxyPort, String proxyUser, String proxyPass, boolean isImplicit) {
        // A null context makes FTPSClient build its own from the trust manager, as FTPSClient(isImplicit) does.
        this(proxyHost, proxyPort, proxyUser, proxyPass, isImplicit, null);
    }

    public FTPSHTTPClient(String proxyHost, int proxyPort, String proxyUser, String proxyPass, boolean isImplicit, SSLContext context) {
        super(isImplicit, context);
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUser;
        this.proxyPassword = proxyPass;
        this.sslContext = context;
    }

    /**
     * Sets up the TLS context that trusts every certificate, for the control and the data channels.
     */
    public void initContext() throws IOException {
        setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
        // The context is built from the accept-all trust manager just set, so the data channels
        // accept the same certificates as that trust manager.
        sslContext = SSLContextUtils.createSSLContext("TLS", null, getTrustManager());
    }

    @Override
    public void connect(String host, int port) throws IOException {
        // Set before _connectAction_ so that TLS on the control channel is opened for the FTP
        // host, not for the proxy the socket is connected to.
        _hostname_ = host;
        // The returned socket is already past the proxy's 200 reply, so everything read from it
        // comes from the FTP server.
        _socket_ = openTunnel(host, port);
        // FTPSClient negotiates TLS (implicit, or explicit after AUTH TLS) on the tunnelled socket.
        _connectAction_();
    }

    @Override
    protected Socket _openDataConnection_(String command, String arg) throws IOException {
        // Only passive mode is used, so every data connection is opened from this side through the
        // proxy. A null return makes the transfer fail.
        if (pasv() != FTPReply.ENTERING_PASSIVE_MODE) {
            return null;
        }
        // The first reply line carries the server's data address, which sets getPassiveHost and
        // getPassivePort.
        _parsePassiveModeReply(_replyLines.get(0));
        Socket tunnel = openTunnel(getPassiveHost(), getPassivePort());
        // autoClose is true, so closing this TLS socket also closes the tunnel under it.
        SSLSocket socket = (SSLSocket) sslContext.getSocketFactory()
                .createSocket(tunnel, getPassiveHost(), getPassivePort(), true);
        socket.setUseClientMode(true);
        socket.setSoTimeout((int) getDataTimeout().toMillis());
        // The server starts its side of the handshake only after it has the command.
        if (!FTPReply.isPositivePreliminary(sendCommand(command, arg))) {
            // This also closes the tunnel, because of autoClose.
            socket.close();
            return null;
        }
        // The handshake runs only after the preliminary (1xx) reply, once the server is ready on
        // its side.
        socket.startHandshake();
        return socket;
    }

    private Socket openTunnel(String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            // The connect timeout covers only the TCP connect to the proxy.
            socket.connect(new InetSocketAddress(proxyHost, proxyPort), getConnectTimeout());
            String target = host + ":" + port;
            StringBuilder request = new StringBuilder("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n");
            // Basic proxy login is sent only when both username and password are set. Otherwise no
            // header is sent.
            if (proxyUsername != null && proxyPassword != null) {
                String credentials = proxyUsername + ":" + proxyPassword;
                request.append("Proxy-Authorization: Basic ")
                        .append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                        .append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            // The extra CRLF is the empty line that ends the request headers.
            out.write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The answer is read a byte at a time, so the bytes that follow it stay in the socket.
            InputStream in = socket.getInputStream();
            StringBuilder answer = new StringBuilder();
            while (answer.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b == -1) {
                    throw new IOException("HTTP proxy closed the connection to " + target);
                }
                // Each byte becomes one char, which is enough to match the ASCII status line.
                answer.append((char) b);
            }
            String status = answer.substring(0, answer.indexOf("\r\n"));
            // Only a 200 opens the tunnel. "HTTP/1.1 200 Connection established" passes, and a 407
            // from a wrong proxy password throws. The \b keeps "2000" from matching.
            if (!status.matches("HTTP/\\d\\.\\d 200\\b.*")) {
                throw new IOException("HTTP proxy refused CONNECT " + target + ": " + status);
            }
            return socket;
        } catch (IOException e) {
            // The socket is closed on every failure, including a refused CONNECT, so the proxy
            // connection is not left open.
            socket.close();
            throw e;
        }
    }
}
