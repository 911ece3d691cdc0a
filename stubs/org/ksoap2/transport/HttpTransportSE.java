// Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE (ksoap2 is served by no Maven
// registry): posts the envelope to the URL with HttpURLConnection (HTTPS through the platform's
// SSL settings) and reads the answer into it. A status other than 200 without a readable fault is
// an IOException.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;

/**
 * ksoap2's debug flag and its requestDump and responseDump are absent here.
 */
public class HttpTransportSE {

    private static final int DEFAULT_TIMEOUT = 20000;

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, DEFAULT_TIMEOUT);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * ksoap2's call also throws XmlPullParserException, but here every failure, parsing included,
     * arrives as an IOException.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        envelope.write(request);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", "ksoap2-standin");
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setFixedLengthStreamingMode(request.size());
            OutputStream out = connection.getOutputStream();
            request.writeTo(out);
            out.close();

            int status = connection.getResponseCode();
            InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + status);
            }
            try {
                envelope.parse(in);
            } finally {
                in.close();
            }
            if (status != 200) {
                throw new IOException("HTTP " + status);
            }
        } finally {
            connection.disconnect();
        }
    }
}
