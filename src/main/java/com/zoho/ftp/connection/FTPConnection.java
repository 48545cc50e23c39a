package com.zoho.ftp.connection;

import java.io.InputStream;

/**
 * Core interface for FTP connections providing fundamental operations.
 * All FTP implementations must implement this interface.
 */
public interface FTPConnection extends AutoCloseable {

    /**
     * Establishes connection to the FTP server
     *
     * @throws ZFTPConnectionException if connection fails
     */
    void connect();

    /**
     * Downloads a file from the FTP server as an InputStream
     *
     * @return InputStream of the file content, or null if the file is not found
     * @throws ZFTPConnectionException if file download fails
     */
    InputStream downloadFile();

}
