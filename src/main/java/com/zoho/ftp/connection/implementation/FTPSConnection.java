/*
 * Supplies an FTPS client in place of a plain one. The sslTrustAll and isImplicitSSL flags in the
 * connection details decide which constructor is used and which trust setup goes with it.
 */
package com.zoho.ftp.connection.implementation;

import com.zoho.ftp.connection.AbstractFTPConnection;
import com.zoho.ftp.connection.FTPConnectionProperties;
import com.zoho.ftp.util.FTPConnectionDetails;

import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

public class FTPSConnection extends AbstractFTPConnection {

    public FTPSConnection(FTPConnectionDetails connectionDetails, FTPConnectionProperties connectionProperties) {
        super(connectionDetails, connectionProperties);
    }

    /**
     * Lombok's SneakyThrows lets the checked exception from SSLContext.getDefault() leave without
     * a throws clause.
     */
    @SneakyThrows
    @Override
    protected FTPClient createFTPClient() {
        FTPSClient ftpsClient;
        // The trust-all branch sets its trust manager from TrustManagerUtils. The other branch
        // relies on the JVM default SSLContext.
        if (connectionDetails.isSslTrustAll()) {
            ftpsClient = new FTPSClient(connectionDetails.isImplicitSSL());
            ftpsClient.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
        } else {
            ftpsClient = new FTPSClient(connectionDetails.isImplicitSSL(), SSLContext.getDefault());
        }
        return ftpsClient;
    }

}
