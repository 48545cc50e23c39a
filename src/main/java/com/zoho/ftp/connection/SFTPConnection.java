/*
 * Implements FTPConnection over SSH with JSch. connect builds a session for the user, host and
 * port, authenticating with a private key or the password, applies settings loaded by
 * setSessionConfigFromJSON and an optional SOCKS5 proxy, then opens an "sftp" channel.
 * downloadFile stats the source path on that channel and streams the file; close exits and
 * disconnects the sftp channel, channel and session in that order. Session settings must be loaded
 * before connect, and connect must precede downloadFile.
 */
package com.zoho.ftp.connection;

import static com.zoho.ftp.constants.ZFTPConnectionConstants.SFTP_KEY_AUTH;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.zoho.ftp.error.ZFTPConnectionError;
import com.zoho.ftp.error.ZFTPConnectionException;
import com.zoho.ftp.util.FTPConnectionDetails;
import com.zoho.ftp.util.FTPProxyDetails;
import com.zoho.ftp.util.SFTPPrivateKeyAuthDetails;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SFTPConnection implements FTPConnection {
    FTPConnectionDetails connectionDetails;
    FTPConnectionProperties connectionProperties;
    FTPProxyDetails proxyDetails = null;
    SFTPPrivateKeyAuthDetails authDetails;
    JSch jsch = new JSch();
    /**
     * Filled by setSessionConfigFromJSON and handed to the session in connect; entries added after
     * connect do not reach an open session.
     */
    Properties sessionConfig = new Properties();
    Session session;
    Channel channel;
    /**
     * Set only by downloadFile, so close finds it null when nothing was downloaded.
     */
    ChannelSftp channelSftp;
    private static final Logger LOGGER
            = Logger.getLogger(SFTPConnection.class.getName());
    public SFTPConnection(FTPConnectionDetails connectionDetails, FTPConnectionProperties connectionProperties, SFTPPrivateKeyAuthDetails authDetails) {
        this.connectionDetails = connectionDetails;
        this.connectionProperties = connectionProperties;
        this.authDetails = authDetails;
    }

    public SFTPConnection(FTPConnectionDetails connectionDetails, FTPConnectionProperties connectionProperties, FTPProxyDetails proxyDetails, SFTPPrivateKeyAuthDetails authDetails) {
        this.connectionDetails = connectionDetails;
        this.connectionProperties = connectionProperties;
        this.proxyDetails = proxyDetails;
        this.authDetails = authDetails;
    }

    public void setSessionConfigFromJSON(JSONObject config) throws JSONException {
        Iterator<String> keys = config.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            // Each value is stored as its String.valueOf text, so a JSON number 5 becomes "5"; a
            // repeated call overwrites keys of the same name and keeps the rest.
            String value = String.valueOf(config.get(key));
            sessionConfig.put(key, value);
        }
    }

    @Override
    public void connect() {
        try {
            // The SFTP_KEY_AUTH type selects key auth: the identity is added to JSch before the
            // session is created. Any other value, or no auth details, uses the password.
            if (authDetails != null && authDetails.getAuthType() == SFTP_KEY_AUTH) {
                jsch.addIdentity(authDetails.getPrivateKey(), authDetails.getPassPhrase());
                session = jsch.getSession(connectionDetails.getUserName(), connectionDetails.getFtpHost(), connectionDetails.getFtpPort());
            } else {
                session = jsch.getSession(connectionDetails.getUserName(), connectionDetails.getFtpHost(), connectionDetails.getFtpPort());
                session.setPassword(connectionDetails.getPassword());
            }
            // Applied after the session is created and before session.connect, so it takes effect
            // for this connection.
            session.setConfig(sessionConfig);
            if (proxyDetails != null) {
                // The proxy is SOCKS5; the proxy user and password are passed to it as given.
                ProxySOCKS5 proxySocks5 = new ProxySOCKS5(proxyDetails.getProxyHost(), proxyDetails.getProxyPort());
                proxySocks5.setUserPasswd(proxyDetails.getProxyUsername(), proxyDetails.getProxyPassword());
                session.setProxy(proxySocks5);
            }
            session.setTimeout(connectionProperties.getConnectTimeout());
            session.connect();
            // The interval is in milliseconds and needs the session created above; the default 300
            // s becomes 300000.
            session.setServerAliveInterval(connectionProperties.getControlKeepAliveTimeout() * 1000);
            LOGGER.log(Level.FINE,"Session connected for SFTP server");
            channel = session.openChannel("sftp");
            channel.connect();
            LOGGER.log(Level.FINE,"Channel connected for SFTP server");
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception occurred while connecting",e);
            // No message arguments are passed here; the cause carries the details, and any session
            // or channel already opened is still disconnected by close.
            throw new ZFTPConnectionException(ZFTPConnectionError.FTP_CONNECTION_FAILED,null,e);
        }
    }

    @Override
    public InputStream downloadFile() {
        try {
            // channel stays null until connect succeeds; lstat then throws NullPointerException,
            // which is wrapped as a download failure.
            channelSftp = (ChannelSftp) channel;
            SftpATTRS sftpATTRS = channelSftp.lstat(connectionDetails.getSourceFilePath());
            LOGGER.log(Level.FINE, "Listed files from server");
            // A directory or a null attribute result returns null; a path lstat cannot read goes
            // to the catch block instead of returning null.
            return sftpATTRS == null || sftpATTRS.isDir() ? null: channelSftp.get(connectionDetails.getSourceFilePath());
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception occurred while downloading file",e);
            throw new ZFTPConnectionException(ZFTPConnectionError.FTP_FILE_DOWNLOAD_FAILED,null,e);
        }
    }

    @Override
    public void close() throws Exception {
        // Each teardown step swallows its own exception, so the later steps still run.
        if (channelSftp != null) {
            try {
                if (channelSftp.isConnected()) {
                    channelSftp.exit();
                    LOGGER.log(Level.FINE,"Exit channelSftp");
                }
            } catch (Exception ignore) {
                // ignore
            }
        }

        // After a download this is the same object as channelSftp, so the disconnect runs only if
        // it still reports connected.
        if (channel != null) {
            try {
                if (channel.isConnected()) {
                    channel.disconnect();
                    LOGGER.log(Level.FINE,"Disconnected channel");
                }
            } catch (Exception ignore) {
                // ignore
            }
        }

        if (session != null) {
            try {
                if (session.isConnected()) {
                    session.disconnect();
                    LOGGER.log(Level.FINE,"Disconnected session");
                }
            } catch (Exception ignore) {
                // ignore
            }
        }
        LOGGER.log(Level.FINE,"Closed sftp connection");
    }
}
