/*
 * Supplies an FTPS client that connects through an HTTP proxy by building the project's
 * FTPSHTTPClient. Proxy host, port and credentials come from the inherited proxyDetails. The
 * implicit-TLS flag and the trust choice come from the connection details. Only the two
 * constructor paths differ between the branches.
 */
package com.zoho.ftp.connection.implementation;

import com.zoho.ftp.connection.AbstractFTPConnection;
import com.zoho.ftp.connection.FTPConnectionProperties;
import com.zoho.ftp.connection.FTPSHTTPClient;
import com.zoho.ftp.util.FTPConnectionDetails;
import com.zoho.ftp.util.FTPProxyDetails;

import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

import org.apache.commons.net.ftp.FTPClient;

public class FTPSHTTPConnection extends AbstractFTPConnection {

    public FTPSHTTPConnection(FTPConnectionDetails connectionDetails, FTPConnectionProperties connectionProperties, FTPProxyDetails proxyDetails) {
        super(connectionDetails, connectionProperties, proxyDetails);
    }

    /**
     * SneakyThrows carries the checked exception that SSLContext.getDefault() can throw out of
     * this override without a throws clause.
     */
    @SneakyThrows
    @Override
    protected FTPClient createFTPClient() {
        FTPSHTTPClient ftpsHTTPClient;
        // Only the trust-all branch calls initContext() after construction. The else branch passes
        // the JVM default SSLContext to the constructor instead.
        if (connectionDetails.isSslTrustAll()) {
            ftpsHTTPClient = new FTPSHTTPClient(
                    this.proxyDetails.getProxyHost(), this.proxyDetails.getProxyPort(),
                    this.proxyDetails.getProxyUsername(), this.proxyDetails.getProxyPassword(),
                    connectionDetails.isImplicitSSL());
                    ftpsHTTPClient.initContext();
        } else {
            // Both branches pass the same proxy arguments in the same order: host, port, username,
            // password, then the implicit-TLS flag.
            ftpsHTTPClient = new FTPSHTTPClient(
                    this.proxyDetails.getProxyHost(), this.proxyDetails.getProxyPort(),
                    this.proxyDetails.getProxyUsername(), this.proxyDetails.getProxyPassword(),
                    connectionDetails.isImplicitSSL(), SSLContext.getDefault());
        }
        return ftpsHTTPClient;
    }



}
