/*
 * Holds a proxy's host, port, username and password in final fields, each with a Lombok-generated
 * getter; the tests pass it for both HTTP and SOCKS5 proxies.
 */
package com.zoho.ftp.util;

import lombok.Getter;

public class FTPProxyDetails {
    @Getter private final String proxyHost;
    @Getter private final int proxyPort;
    @Getter private final String proxyUsername;
    @Getter private final String proxyPassword;

    public FTPProxyDetails(String proxyHost, int proxyPort, String proxyUsername, String proxyPassword) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }
}
