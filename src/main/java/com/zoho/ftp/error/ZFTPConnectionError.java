/*
 * Predefined error codes, each given a numeric code, a name and an HTTP status. Building each one
 * registers it in ZFTPConnectorErrorCode's global lookup maps.
 */
package com.zoho.ftp.error;

public interface ZFTPConnectionError {
    ZFTPConnectorErrorCode FTP_CONNECTION_FAILED       =   new ZFTPConnectorErrorCode( 500001 , "FTP_CONNECTION_FAILED"      ,  408);
    ZFTPConnectorErrorCode FTP_CONNECTION_TIMED_OUT       =   new ZFTPConnectorErrorCode( 500002 , "FTP_CONNECTION_TIMED_OUT"      ,  408);
    ZFTPConnectorErrorCode FTP_FILE_DOWNLOAD_FAILED=   new ZFTPConnectorErrorCode( 500003 , "FTP_FILE_DOWNLOAD_FAILED"    ,  408);
}
