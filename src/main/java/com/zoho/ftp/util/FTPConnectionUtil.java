package com.zoho.ftp.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Holds static helpers only. The private constructor blocks instances.
 */
public final class FTPConnectionUtil {

    private FTPConnectionUtil() {}

    /**
     * Throws when the client's last reply is not a positive completion (2xx), naming the operation
     * and the server's reply.
     */
    public static void checkReplyCode(FTPClient ftpClient, String operation) throws IOException {
        // getReplyCode holds the reply to the last command sent, so call this right after the
        // operation it checks.
        if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
            throw new IOException("FTP " + operation + " failed: " + ftpClient.getReplyString());
        }
    }

    /**
     * Copies the stream's text, read as UTF-8, into the writer; neither is closed here.
     */
    public static void writeInputStreamToOutputWriter(InputStream inputStream, Writer writer) throws IOException {
        // The reader is left unclosed, because closing it would close the caller's stream.
        new InputStreamReader(inputStream, StandardCharsets.UTF_8).transferTo(writer);
        writer.flush();
    }
}
