/*
 * Implements a minimal raw-socket client. connect writes one HTTP/1.0 GET with Icy-MetaData,
 * checks the status line and parses headers byte by byte, then leaves the buffered stream at the
 * first body byte. getInputStream connects on demand. The header accessors read the map that
 * connect fills, so they return nothing before a connection.
 */
package com.dorvanix.unicornradio.assets;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens icy:// addresses: SHOUTcast and Icecast servers answer "ICY 200 OK", which
 * HttpURLConnection refuses. The connection asks for the in-stream metadata with
 * "Icy-MetaData: 1" and exposes the answer's headers (icy-metaint) and the stream.
 */
public class IcyURLStreamHandler extends URLStreamHandler {

    @Override
    protected int getDefaultPort() {
        // Used by connect whenever the URL names no port.
        return 80;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new IcyURLConnection(url);
    }

    private static class IcyURLConnection extends URLConnection {
        /**
         * Keys are stored lowercase with a single value each.
         */
        private final Map<String, List<String>> headers = new HashMap<String, List<String>>();
        private InputStream inputStream;

        IcyURLConnection(URL url) {
            super(url);
        }

        @Override
        public synchronized void connect() throws IOException {
            // Repeated calls, including from getInputStream, reuse the first connection.
            if (connected) return;
            Socket socket = new Socket();
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            // A timeout of 0, the URLConnection default, waits without limit in both connect and
            // read.
            socket.connect(new InetSocketAddress(url.getHost(), port), getConnectTimeout());
            socket.setSoTimeout(getReadTimeout());
            // An empty path is sent as "/". getFile keeps any query string.
            String path = url.getFile().isEmpty() ? "/" : url.getFile();
            OutputStream out = socket.getOutputStream();
            // Connection: close asks the server to end the stream when done instead of keeping it
            // open for reuse.
            out.write(("GET " + path + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\nIcy-MetaData: 1\r\n"
                    + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
            out.flush();
            inputStream = new BufferedInputStream(socket.getInputStream());
            String status = readLine();
            // Accepts "ICY 200" or an HTTP/1.0 or HTTP/1.1 200 status. Any other status closes the
            // socket and throws.
            if (!status.startsWith("ICY 200") && !status.matches("HTTP/1\\.[01] 200.*")) {
                socket.close();
                throw new IOException("Unexpected answer: " + status);
            }
            // Reads headers until the blank line. A line without a colon, or starting with one, is
            // skipped, and a repeated header keeps its last value.
            for (String line = readLine(); !line.isEmpty(); line = readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(),
                            Collections.singletonList(line.substring(colon + 1).trim()));
                }
            }
            connected = true;
        }

        private String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            // Reads one byte at a time, so the buffered stream is left exactly at the start of the
            // body. CR bytes are dropped, and end of stream throws.
            for (int b = inputStream.read(); b != '\n'; b = inputStream.read()) {
                if (b == -1) throw new IOException("Connection closed in the headers");
                if (b != '\r') line.write(b);
            }
            return line.toString("ISO-8859-1");
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return inputStream;
        }

        @Override
        public String getHeaderField(String name) {
            // The name is lowercased, so "Icy-MetaInt" and "icy-metaint" both find the same
            // header.
            List<String> values = headers.get(name.toLowerCase());
            return values == null ? null : values.get(0);
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return Collections.unmodifiableMap(headers);
        }
    }
}
