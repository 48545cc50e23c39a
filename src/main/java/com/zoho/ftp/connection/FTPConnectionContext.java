/*
 * Holds the validated inputs for one connection: details, properties, optional proxy, connection
 * type and optional key-auth details. Builder collects them through chained setters; build runs
 * validate and then the private constructor, which fills default properties and derives useProxy.
 * FTPConnectionFactory reads the result through the Lombok getters to choose an implementation.
 */
package com.zoho.ftp.connection;

import com.zoho.ftp.constants.ZFTPConnectionConstants;
import com.zoho.ftp.util.FTPConnectionDetails;
import com.zoho.ftp.util.FTPProxyDetails;
import com.zoho.ftp.util.SFTPPrivateKeyAuthDetails;

import java.util.Objects;

import lombok.Getter;

/**
 * Immutable context class that holds all configuration needed to create an FTP connection.
 * Uses builder pattern for construction with validation.
 */
@Getter
public final class FTPConnectionContext implements ZFTPConnectionConstants {
    private final FTPConnectionDetails connectionDetails;
    private final FTPConnectionProperties connectionProperties;
    private final FTPProxyDetails proxyDetails;
    private final ZFTPConnectionConstants.FTPConnectionType connectionType;
    private final SFTPPrivateKeyAuthDetails sftpPrivateKeyAuthDetails;
    /**
     * True exactly when proxy details were supplied, so passing a proxy to the builder is what
     * turns the proxy on.
     */
    private final boolean useProxy;

    private FTPConnectionContext(Builder builder) {
        // validate skips its detail checks when details are null, so that case fails here with
        // NullPointerException instead.
        this.connectionDetails = Objects.requireNonNull(builder.connectionDetails);
        // Null properties, the builder's default, become a fresh FTPConnectionProperties with its
        // default timeouts and buffer size.
        this.connectionProperties = builder.connectionProperties != null ? builder.connectionProperties : new FTPConnectionProperties();
        this.proxyDetails = builder.proxyDetails;
        // The builder starts at FTP, so this fails only after type(null), and only if validate did
        // not throw first.
        this.connectionType = Objects.requireNonNull(builder.connectionType);
        this.sftpPrivateKeyAuthDetails = builder.sftpPrivateKeyAuthDetails;
        this.useProxy = proxyDetails != null;
    }

    public static Builder builder(FTPConnectionDetails connectionDetails) {
        return new Builder(connectionDetails);
    }

    public static final class Builder {
        private final FTPConnectionDetails connectionDetails;
        private FTPConnectionProperties connectionProperties;
        private FTPProxyDetails proxyDetails;
        private ZFTPConnectionConstants.FTPConnectionType connectionType = ZFTPConnectionConstants.FTPConnectionType.FTP;
        private SFTPPrivateKeyAuthDetails sftpPrivateKeyAuthDetails;

        private Builder(FTPConnectionDetails connectionDetails) {
            this.connectionDetails = connectionDetails;
        }

        /**
         * Each setter replaces the earlier value and returns the builder, so the last call for a
         * field wins.
         */
        public Builder properties(FTPConnectionProperties properties) {
            this.connectionProperties = properties;
            return this;
        }

        public Builder type(ZFTPConnectionConstants.FTPConnectionType type) {
            this.connectionType = type;
            return this;
        }

        public Builder proxy(FTPProxyDetails proxy) {
            this.proxyDetails = proxy;
            return this;
        }
        public Builder sftpPrivateKeyAuth(SFTPPrivateKeyAuthDetails privateKeyAuth) {
            this.sftpPrivateKeyAuthDetails = privateKeyAuth;
            return this;
        }

        private void validate() {
            if(this.connectionDetails != null){
                if (connectionDetails.getFtpHost() == null || connectionDetails.getFtpHost().isEmpty()) {
                    throw new IllegalArgumentException("Host name cannot be null or empty");
                }
                // Only the value 0 is rejected; other port values pass this check.
                if (connectionDetails.getFtpPort() == 0) {
                    throw new IllegalArgumentException("Port cannot be 0");
                }
                if (connectionDetails.getSourceFilePath() == null || connectionDetails.getSourceFilePath().isEmpty()) {
                    throw new IllegalArgumentException("FTP File path cannot be null or empty");
                }
                // useSSL demands the FTPS type; details with useSSL set and type FTP or SFTP are
                // rejected.
                if (connectionDetails.isUseSSL() && connectionType != FTPConnectionType.FTPS) {
                    throw new IllegalArgumentException("Connection type cannot be mismatched");
                }
            }
            if(proxyDetails != null) {
                if (proxyDetails.getProxyHost() == null || proxyDetails.getProxyHost().isEmpty()) {
                    throw new IllegalArgumentException("Proxy host name cannot be null or empty");
                }
                if (proxyDetails.getProxyPort() == 0) {
                    throw new IllegalArgumentException("Proxy port cannot be 0");
                }
            }
             // Key-auth details are allowed only with SFTP; FTP and FTPS contexts must leave them
             // null.
             if(sftpPrivateKeyAuthDetails != null && connectionType != FTPConnectionType.SFTP){
                 throw  new IllegalArgumentException("Connection type cannot be mismatched");
             }
        }

        public FTPConnectionContext build() {
            // Validation runs on the builder's fields first, so an invalid builder never yields a
            // context.
            validate();
            return new FTPConnectionContext(this);
        }
    }
}
