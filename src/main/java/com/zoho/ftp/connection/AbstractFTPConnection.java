/*
 * Wraps an Apache Commons Net FTPClient behind FTPConnection, leaving only the choice of client
 * class to subclasses through createFTPClient. connect opens the control connection, applies
 * timeouts and passive mode, logs in and then sets binary transfers, adding PBSZ and PROT when the
 * client is an FTPSClient. downloadFile connects on demand, changes into the configured directory
 * and streams the named file; close logs out and disconnects. Failures in connect or downloadFile
 * are logged and rethrown as ZFTPConnectionException with the cause's message as argument.
 */
package com.zoho.ftp.connection;

import com.zoho.ftp.error.ZFTPConnectionError;
import com.zoho.ftp.error.ZFTPConnectionException;
import com.zoho.ftp.util.FTPConnectionDetails;
import com.zoho.ftp.util.FTPConnectionUtil;
import com.zoho.ftp.util.FTPProxyDetails;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

public abstract class AbstractFTPConnection implements FTPConnection {
    private static final Logger LOGGER = Logger.getLogger(AbstractFTPConnection.class.getName());
    protected final FTPConnectionDetails connectionDetails;
    protected final FTPConnectionProperties connectionProperties;
    protected final FTPClient ftpClient;
    protected FTPProxyDetails proxyDetails;

    protected AbstractFTPConnection(FTPConnectionDetails connectionDetails,
                                    FTPConnectionProperties connectionProperties) {
        this.connectionDetails = connectionDetails;
        this.connectionProperties = connectionProperties;
        // createFTPClient runs inside this constructor, before any subclass field initializer or
        // constructor body, so implementations can only rely on state the superclass has already
        // set.
        this.ftpClient = createFTPClient();
    }

    protected AbstractFTPConnection(FTPConnectionDetails connectionDetails,
                                    FTPConnectionProperties connectionProperties,
                                    FTPProxyDetails proxyDetails) {
        this.connectionDetails = connectionDetails;
        this.connectionProperties = connectionProperties;
        this.proxyDetails = proxyDetails;
        // proxyDetails is assigned before createFTPClient so a proxy-aware subclass can read it
        // while building its client; the other constructor leaves it null.
        this.ftpClient = createFTPClient();
    }

    /**
     * Creates the appropriate FTPClient instance
     */
    protected abstract FTPClient createFTPClient();

    @Override
    public final void connect() {
        try {
            // Makes connect idempotent: downloadFile calls it every time, and an open control
            // connection is reused without logging in again.
            if (ftpClient.isConnected()) {
                return;
            }

            // Set before connect so it governs opening the socket; the value is in milliseconds,
            // 60000 by default.
            ftpClient.setConnectTimeout(connectionProperties.getConnectTimeout());
            ftpClient.connect(
                    connectionDetails.getFtpHost(),
                    connectionDetails.getFtpPort()
            );
            LOGGER.log(Level.FINE,"Connected to FTP server");
            FTPConnectionUtil.checkReplyCode(ftpClient, "connect");

            // Timeouts and passive mode are set between opening the socket and logging in, so the
            // login exchange already runs under the socket timeout.
            configureConnection();
            ftpClient.login(connectionDetails.getUserName(),
                    connectionDetails.getPassword()
            );
            FTPConnectionUtil.checkReplyCode(ftpClient, "login");
            LOGGER.log(Level.FINE,"Logged in to FTP server");
            // Set after login; for FTPS, PBSZ 0 and PROT P request a protected data channel before
            // any listing or download opens one.
            configureFileTransfer();
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception occurred while connecting",e);
            // A refused login or failed setup leaves no connected client behind, so the next
            // connect starts over instead of returning early.
            try {
                ftpClient.disconnect();
            } catch (IOException ignored) {
                // the connect failure is the one reported
            }
            throw new ZFTPConnectionException(ZFTPConnectionError.FTP_CONNECTION_FAILED, new Object[]{e.getMessage()},e);
        }
    }

    @Override
    public final InputStream downloadFile() {
        try {
            connect();
            ftpClient.changeWorkingDirectory(connectionDetails.getFilePath());
            FTPConnectionUtil.checkReplyCode(ftpClient, "cd");
            FTPFile[] files = ftpClient.listFiles(
                    connectionDetails.getFileName()
            );
            LOGGER.log(Level.FINE,"Listed files from server");
            // A null or empty listing for the name means no such file, so null is returned without
            // starting a data transfer.
            return files == null || files.length == 0 ? null: ftpClient.retrieveFileStream(
                    connectionDetails.getFileName()
            );
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception occurred while downloading file",e);
            throw new ZFTPConnectionException(ZFTPConnectionError.FTP_FILE_DOWNLOAD_FAILED, new Object[]{e.getMessage()},e);
        }
    }

    @Override
    public void close() {
        try {
            if (ftpClient.isConnected()) {
                // logout sits in a try so that disconnect in the finally still closes the socket
                // when logout throws.
                try {
                    ftpClient.logout();
                } finally {
                    ftpClient.disconnect();
                }
                LOGGER.log(Level.FINE,"Logged out and disconnected from FTP server");
            }
        } catch (IOException ex) {
            // An IOException from closing is only logged, so it never replaces an exception thrown
            // in a try-with-resources body.
            LOGGER.warning(() -> "Error while disconnecting FTP client: " + ex.getMessage());
        }
    }

    private void configureConnection() throws IOException {
        // socketTimeout is in milliseconds, while dataTimeout and controlKeepAliveTimeout are
        // seconds wrapped in Durations; the defaults give 30 s and 300 s.
        ftpClient.setSoTimeout(connectionProperties.getSocketTimeout());
        ftpClient.setDataTimeout(Duration.ofSeconds(
                connectionProperties.getDataTimeout()));
        ftpClient.setControlKeepAliveTimeout(Duration.ofSeconds(
                connectionProperties.getControlKeepAliveTimeout()));
        ftpClient.enterLocalPassiveMode();
    }

    private void configureFileTransfer() throws IOException {
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        ftpClient.setBufferSize(connectionProperties.getBufferSize());
        if (ftpClient instanceof FTPSClient) {
            ((FTPSClient) ftpClient).execPBSZ(0);
            ((FTPSClient) ftpClient).execPROT("P");
        }
    }
}
