/*
 * Supplies an FTP client that tunnels through an HTTP proxy, using the proxy details passed to the
 * constructor and kept by AbstractFTPConnection.
 */
package com.zoho.ftp.connection.implementation;

import com.zoho.ftp.connection.AbstractFTPConnection;
import com.zoho.ftp.connection.FTPConnectionProperties;
import com.zoho.ftp.util.FTPConnectionDetails;
import com.zoho.ftp.util.FTPProxyDetails;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPHTTPClient;

public class FTPHTTPConnection extends AbstractFTPConnection {

    public FTPHTTPConnection(FTPConnectionDetails connectionDetails, FTPConnectionProperties connectionProperties, FTPProxyDetails proxyDetails) {
        super(connectionDetails, connectionProperties, proxyDetails);
    }

    @Override
    protected FTPClient createFTPClient() {
        // The inherited proxyDetails field must be set, because host, port, username and password
        // are all read from it here. A null field would throw when the client is built.
        return new FTPHTTPClient(this.proxyDetails.getProxyHost(), this.proxyDetails.getProxyPort(), this.proxyDetails.getProxyUsername(), this.proxyDetails.getProxyPassword());
    }
    
}
