/*
 * Shared constants: the three connection types, plus integer codes that mark the SFTP
 * authentication kind.
 */
package com.zoho.ftp.constants;

public interface ZFTPConnectionConstants {
    enum FTPConnectionType{
        SFTP,
        FTPS,
        FTP
    }


    int SFTP_KEY_AUTH = 0;
    int SFTP_PASSWORD_AUTH = 1;
}
