/*
 * An unchecked exception that carries a ZFTPConnectorErrorCode, optional values for message
 * substitution and an optional cause.
 */
package com.zoho.ftp.error;

import lombok.Getter;

public class ZFTPConnectionException extends RuntimeException {

    private final ZFTPConnectorErrorCode ftpConnectorCode;

    @Getter
    private final Object[] valsToReplace;

    /**
     * Delegates with null replacement values and a null cause, so getCause() returns null.
     */
    public ZFTPConnectionException(ZFTPConnectorErrorCode errCode) {
        this(errCode, null, null);
    }

    public ZFTPConnectionException(ZFTPConnectorErrorCode errCode, Object[] valsToReplace, Throwable t, Object... args) {
        super(t);
        this.ftpConnectorCode = errCode;
        this.valsToReplace = valsToReplace;
    }

    @Override
    public String toString() {
        return null;
    }

    public ZFTPConnectorErrorCode getFTPConnectorCode() {
        return ftpConnectorCode;
    }
}
