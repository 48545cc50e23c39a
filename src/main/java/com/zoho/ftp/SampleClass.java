package com.zoho.ftp;

import com.zoho.ftp.connection.FTPConnection;
import com.zoho.ftp.connection.FTPConnectionContext;
import com.zoho.ftp.connection.FTPConnectionFactory;
import com.zoho.ftp.connection.FTPConnectionProperties;
import com.zoho.ftp.constants.ZFTPConnectionConstants;
import com.zoho.ftp.util.FTPConnectionDetails;
import com.zoho.ftp.util.FTPConnectionUtil;
import com.zoho.ftp.util.FTPProxyDetails;
import com.zoho.ftp.util.SFTPPrivateKeyAuthDetails;

import java.io.InputStream;
import java.io.StringWriter;

class SampleClass implements ZFTPConnectionConstants {
    public static void main(String[] args) throws Exception {
        // Connection details take the file path, host, port, user name and password, followed by
        // three flags. The host and port come from the system properties ftp.host and ftp.port.
        FTPConnectionDetails connectionDetails = new FTPConnectionDetails("inputfiles/StoreSales.csv",
                System.getProperty("ftp.host", "ftp.example"), Integer.getInteger("ftp.port", 21), "sampleuser", "<password>",
                false, false, true);
        FTPProxyDetails proxyDetails =  new FTPProxyDetails("proxy.example", 3128, "proxyuser",
                "<proxy-password>");
        // The proxy and key auth details are built but never given to the context, so this runs as
        // a direct FTP connection.
        SFTPPrivateKeyAuthDetails authDetails = null;
        FTPConnectionProperties connectionProperties = new FTPConnectionProperties();


        FTPConnectionContext context = FTPConnectionContext.builder(connectionDetails)
                .type(FTPConnectionType.FTP)
                .properties(connectionProperties)
                .build();
        FTPConnection connection = FTPConnectionFactory.create(context);
        connection.connect();
        // The writer, stream and connection are closed together, the connection last; downloadFile
        // returns null when the file is missing, and that null is passed straight to the copy.
        try (connection;
             InputStream inp = connection.downloadFile();
             StringWriter dataString = new StringWriter()) {

            FTPConnectionUtil.writeInputStreamToOutputWriter(inp,dataString);
            System.out.print(dataString);
        }
    }
}
