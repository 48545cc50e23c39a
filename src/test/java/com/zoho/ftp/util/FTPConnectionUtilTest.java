/*
 * Checks that the copy helper decodes UTF-8 bytes into the writer unchanged.
 */
package com.zoho.ftp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FTPConnectionUtilTest {

    @Test
    void writeInputStreamToOutputWriterCopiesTheText() throws Exception {
        // Each umlaut takes two bytes in UTF-8, so decoding with a single-byte charset would split
        // it into two characters and fail the comparison.
        String text = "store,city\n1,Zürich\n2,München\n";
        StringWriter writer = new StringWriter();
        FTPConnectionUtil.writeInputStreamToOutputWriter(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), writer);
        assertEquals(text, writer.toString());
    }
}
