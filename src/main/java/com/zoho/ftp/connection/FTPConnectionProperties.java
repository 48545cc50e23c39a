/*
 * Timeout and buffer settings read by the connections, fixed at construction to the defaults or to
 * five given values.
 */
package com.zoho.ftp.connection;

import lombok.Getter;

@Getter
public class FTPConnectionProperties {
    private int connectTimeout = 60000;        // 60 seconds
    private int socketTimeout = 60000;         // 60 seconds
    /**
     * dataTimeout and controlKeepAliveTimeout are seconds; SFTPConnection multiplies the
     * keep-alive by 1000, so 300 becomes a 300000 ms server-alive interval.
     */
    private int dataTimeout = 30;              // 30 seconds
    private int controlKeepAliveTimeout = 300; // 300 seconds
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, passed to setBufferSize after login.
     */
    private int bufferSize = 5 * 1024 * 1024;  // 5MB buffer

    public FTPConnectionProperties() {
        // Default constructor with default values
    }

    public FTPConnectionProperties(int connectTimeout, int socketTimeout, int dataTimeout,
                                   int controlKeepAliveTimeout, int bufferSize) {
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.dataTimeout = dataTimeout;
        this.controlKeepAliveTimeout = controlKeepAliveTimeout;
        this.bufferSize = bufferSize;
    }

}
