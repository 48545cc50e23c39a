/*
 * Immutable FTP connection settings: host, port, credentials and TLS flags. The constructor splits
 * the given file path into a directory part and a file name, and keeps the original string as
 * sourceFilePath.
 */
package com.zoho.ftp.util;

import lombok.Getter;

public class FTPConnectionDetails {
    @Getter private final String ftpHost;
    @Getter private final int ftpPort;
    @Getter private final String userName;
    @Getter private final String password;
    @Getter private final boolean isImplicitSSL;
    @Getter private final boolean useSSL;
    @Getter private final boolean sslTrustAll;

    /**
     * Holds the path exactly as given, because filePath is overwritten with its directory part
     * during construction.
     */
    @Getter private final String sourceFilePath;
    @Getter private String filePath, fileName;

    public FTPConnectionDetails(String filePath, String ftpHost, int ftpPort, String userName, String password, boolean useSSL, boolean isImplicitSSL, boolean sslTrustAll) {
        this.filePath = filePath;
        this.sourceFilePath = filePath;
        this.ftpHost = ftpHost;
        this.ftpPort = ftpPort;
        this.userName = userName;
        this.password = password;
        this.useSSL = useSSL;
        this.isImplicitSSL = isImplicitSSL;
        this.sslTrustAll = sslTrustAll;

        this.setPathAndNameFromFilePath(this.filePath);
    }

    /**
     * Sets username and password to empty strings instead of null.
     */
    public FTPConnectionDetails(String filePath, String ftpHost, int ftpPort, boolean useSSL, boolean isImplicitSSL, boolean sslTrustAll) {
       this(filePath, ftpHost, ftpPort,"", "", useSSL, isImplicitSSL, sslTrustAll);
    }



    /**
     * The path is split after its last slash. For "/a/b/c.txt", the index is 4, so fileName
     * becomes "c.txt" and filePath becomes "/a/b/". With no slash, the index is -1, so fileName is
     * the whole string and filePath is empty. A null path throws NullPointerException.
     */
    private void setPathAndNameFromFilePath(String filePath) {
        int fileNameIndex = filePath.lastIndexOf("/");
        this.fileName = filePath.substring(fileNameIndex+1);
        this.filePath = filePath.substring(0, fileNameIndex+1);
    }



}
