/*
 * Checks that FTPConnectionContext.Builder.build rejects bad connection, proxy and key settings
 * with IllegalArgumentException, and that it fills defaults when only connection details are
 * given. In each case, the values not under test are valid.
 */
package com.zoho.ftp.connection;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.ftp.constants.ZFTPConnectionConstants;
import com.zoho.ftp.util.FTPConnectionDetails;
import com.zoho.ftp.util.FTPProxyDetails;
import com.zoho.ftp.util.SFTPPrivateKeyAuthDetails;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class FTPConnectionContextTest implements ZFTPConnectionConstants {
    private static final FTPConnectionDetails VALID = new FTPConnectionDetails("dir/file.csv", "host", 21, false, false, false);

    /**
     * Wraps the assertion in an Executable instead of running it, so assertAll at the call site
     * runs every case and reports all failures together rather than stopping at the first.
     */
    private static Executable refused(FTPConnectionContext.Builder builder) {
        return () -> assertThrows(IllegalArgumentException.class, builder::build);
    }

    @Test
    void buildRefusesEachInvalidInput() {
        // The cases, in order, are an empty host, port 0, an empty path, the first flag set on an
        // SFTP context, a proxy with an empty host, a proxy on port 0, and private-key auth on a
        // context left at the default FTP type.
        assertAll(
                refused(FTPConnectionContext.builder(new FTPConnectionDetails("dir/file.csv", "", 21, false, false, false))),
                refused(FTPConnectionContext.builder(new FTPConnectionDetails("dir/file.csv", "host", 0, false, false, false))),
                refused(FTPConnectionContext.builder(new FTPConnectionDetails("", "host", 21, false, false, false))),
                refused(FTPConnectionContext.builder(new FTPConnectionDetails("dir/file.csv", "host", 21, true, false, false))
                        .type(FTPConnectionType.SFTP)),
                refused(FTPConnectionContext.builder(VALID).proxy(new FTPProxyDetails("", 3128, "user", "pass"))),
                refused(FTPConnectionContext.builder(VALID).proxy(new FTPProxyDetails("proxy", 0, "user", "pass"))),
                refused(FTPConnectionContext.builder(VALID).sftpPrivateKeyAuth(new SFTPPrivateKeyAuthDetails("key", "phrase"))));
    }

    @Test
    void buildFillsDefaults() {
        FTPConnectionContext context = FTPConnectionContext.builder(VALID).build();
        assertEquals(FTPConnectionType.FTP, context.getConnectionType());
        assertEquals(new FTPConnectionProperties().getConnectTimeout(), context.getConnectionProperties().getConnectTimeout());
        assertFalse(context.isUseProxy());
    }
}
