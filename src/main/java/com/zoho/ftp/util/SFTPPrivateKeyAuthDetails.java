/*
 * Holds the private key and passphrase for SFTP key authentication, tagged with the key-auth type
 * code.
 */
package com.zoho.ftp.util;

import static com.zoho.ftp.constants.ZFTPConnectionConstants.SFTP_KEY_AUTH;

import lombok.Getter;

public class SFTPPrivateKeyAuthDetails {

    @Getter String privateKey, passPhrase;

    @Getter int authType;

    public SFTPPrivateKeyAuthDetails(String privateKey, String passPhrase) {
        this.privateKey = privateKey;
        this.passPhrase = passPhrase;
        // authType is always SFTP_KEY_AUTH here, and no other constructor exists.
        this.authType = SFTP_KEY_AUTH;
    }
}
