/*
 * Maps each connection type to a creator method in an EnumMap filled once by the static
 * initializer. create looks up the context's type and calls the matching method, which picks a
 * proxied or direct implementation from useProxy and passes on details, properties and, for SFTP,
 * the key-auth details.
 */
package com.zoho.ftp.connection;

import com.zoho.ftp.connection.implementation.FTPDirectConnection;
import com.zoho.ftp.connection.implementation.FTPHTTPConnection;
import com.zoho.ftp.connection.implementation.FTPSConnection;
import com.zoho.ftp.connection.implementation.FTPSHTTPConnection;
import com.zoho.ftp.constants.ZFTPConnectionConstants;

import java.util.EnumMap;
import java.util.Map;

/**
 * Factory for creating FTP connection instances based on configuration
 */
public final class FTPConnectionFactory implements ZFTPConnectionConstants {
    /**
     * The static block registers creators for SFTP, FTPS and FTP.
     */
    private static final Map<FTPConnectionType, FTPConnectionCreator> CREATORS =
            new EnumMap<>(FTPConnectionType.class);

    static {
        CREATORS.put(FTPConnectionType.SFTP, FTPConnectionFactory::createSftp);
        CREATORS.put(FTPConnectionType.FTPS, FTPConnectionFactory::createFtps);
        CREATORS.put(FTPConnectionType.FTP, FTPConnectionFactory::createFtp);
    }

    private FTPConnectionFactory() {}

    /**
     * Creates the appropriate FTP connection instance
     */
    public static FTPConnection create(FTPConnectionContext context) {
        // The context guarantees a non-null type; a type without a registered creator makes get
        // return null and this call throw NullPointerException.
        return CREATORS.get(context.getConnectionType()).create(context);
    }

    private static FTPConnection createSftp(FTPConnectionContext ctx) {
            // Both SFTP variants receive the key-auth details, which may be null; the proxy is
            // passed only when useProxy is true.
            return ctx.isUseProxy() ?
                    new SFTPConnection(ctx.getConnectionDetails(), ctx.getConnectionProperties(),
                            ctx.getProxyDetails(),ctx.getSftpPrivateKeyAuthDetails()) :
                    new SFTPConnection(ctx.getConnectionDetails(), ctx.getConnectionProperties(),
                            ctx.getSftpPrivateKeyAuthDetails());
    }

    private static FTPConnection createFtps(FTPConnectionContext ctx) {
            return ctx.isUseProxy() ?
                    new FTPSHTTPConnection(ctx.getConnectionDetails(), ctx.getConnectionProperties(),
                            ctx.getProxyDetails()) :
                    new FTPSConnection(ctx.getConnectionDetails(), ctx.getConnectionProperties());
    }

    private static FTPConnection createFtp(FTPConnectionContext ctx) {
            return ctx.isUseProxy() ?
                    new FTPHTTPConnection(ctx.getConnectionDetails(), ctx.getConnectionProperties(),
                            ctx.getProxyDetails()) :
                    new FTPDirectConnection(ctx.getConnectionDetails(), ctx.getConnectionProperties());
    }

    @FunctionalInterface
    interface FTPConnectionCreator {
        FTPConnection create(FTPConnectionContext ctx);
    }
}
