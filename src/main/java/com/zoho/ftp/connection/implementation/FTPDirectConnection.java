/*
 * Supplies a plain FTPClient, with no proxy and no TLS, through the client-creation hook of
 * AbstractFTPConnection.
 */
package com.zoho.ftp.connection.implementation;

import com.zoho.ftp.connection.AbstractFTPConnection;
import com.zoho.ftp.connection.FTPConnectionProperties;
import com.zoho.ftp.util.FTPConnectionDetails;

import org.apache.commons.net.ftp.FTPClient;

public class FTPDirectConnection extends AbstractFTPConnection {

    public FTPDirectConnection(FTPConnectionDetails connectionDetails, FTPConnectionProperties connectionProperties) {
        super(connectionDetails, connectionProperties);
    }

    @Override
    protected FTPClient createFTPClient() {
        // A fresh client is returned on each call, so each call yields a separate, unconnected
        // client.
        return new FTPClient();
    }

}
