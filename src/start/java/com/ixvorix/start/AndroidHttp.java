package com.ixvorix.start;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

/**
 * The phone's part in HTTP: Android's HttpURLConnection (OkHttp inside) does not validate request
 * header values and trims them, so "Basic " + Base64.encodeToString(..., Base64.DEFAULT), which ends in
 * "\n", is sent as is by the app's Volley requests. The JDK's HttpURLConnection, which stands in for it
 * under Robolectric, throws IllegalArgumentException on that newline instead. This wraps the JDK's
 * http and https connections so that header values are trimmed as on the phone; all else is the JDK's.
 */
final class AndroidHttp {

    private static boolean installed;

    private AndroidHttp() {
    }

    static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        try {
            // URLs made before the factory is set keep the JDK's handlers; new URL(base, spec) reuses them.
            final URL http = new URL("http://localhost/");
            final URL https = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> {
                final URL base = "http".equals(protocol) ? http : "https".equals(protocol) ? https : null;
                return base == null ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        return new Trimming((HttpURLConnection) new URL(base, u.toString()).openConnection(), u);
                    }
                };
            });
        } catch (MalformedURLException | Error e) {
            // Error: another sandbox of this JVM installed it already.
        }
    }

    private static final class Trimming extends HttpURLConnection {
        private final HttpURLConnection d;

        Trimming(HttpURLConnection d, URL u) {
            super(u);
            this.d = d;
        }

        private static String trim(String value) {
            return value == null ? null : value.trim();
        }

        @Override public void setRequestProperty(String key, String value) { d.setRequestProperty(key, trim(value)); }
        @Override public void addRequestProperty(String key, String value) { d.addRequestProperty(key, trim(value)); }
        @Override public String getRequestProperty(String key) { return d.getRequestProperty(key); }
        @Override public Map<String, List<String>> getRequestProperties() { return d.getRequestProperties(); }
        @Override public void connect() throws IOException { d.connect(); }
        @Override public void disconnect() { d.disconnect(); }
        @Override public boolean usingProxy() { return d.usingProxy(); }
        @Override public void setRequestMethod(String method) throws ProtocolException { d.setRequestMethod(method); }
        @Override public String getRequestMethod() { return d.getRequestMethod(); }
        @Override public int getResponseCode() throws IOException { return d.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return d.getResponseMessage(); }
        @Override public InputStream getInputStream() throws IOException { return d.getInputStream(); }
        @Override public InputStream getErrorStream() { return d.getErrorStream(); }
        @Override public OutputStream getOutputStream() throws IOException { return d.getOutputStream(); }
        @Override public String getHeaderField(String name) { return d.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return d.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return d.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return d.getHeaderFields(); }
        @Override public int getContentLength() { return d.getContentLength(); }
        @Override public long getContentLengthLong() { return d.getContentLengthLong(); }
        @Override public String getContentType() { return d.getContentType(); }
        @Override public String getContentEncoding() { return d.getContentEncoding(); }
        @Override public void setConnectTimeout(int timeout) { d.setConnectTimeout(timeout); }
        @Override public int getConnectTimeout() { return d.getConnectTimeout(); }
        @Override public void setReadTimeout(int timeout) { d.setReadTimeout(timeout); }
        @Override public int getReadTimeout() { return d.getReadTimeout(); }
        @Override public void setDoInput(boolean doInput) { d.setDoInput(doInput); }
        @Override public boolean getDoInput() { return d.getDoInput(); }
        @Override public void setDoOutput(boolean doOutput) { d.setDoOutput(doOutput); }
        @Override public boolean getDoOutput() { return d.getDoOutput(); }
        @Override public void setUseCaches(boolean useCaches) { d.setUseCaches(useCaches); }
        @Override public boolean getUseCaches() { return d.getUseCaches(); }
        @Override public void setInstanceFollowRedirects(boolean follow) { d.setInstanceFollowRedirects(follow); }
        @Override public boolean getInstanceFollowRedirects() { return d.getInstanceFollowRedirects(); }
        @Override public void setFixedLengthStreamingMode(int length) { d.setFixedLengthStreamingMode(length); }
        @Override public void setFixedLengthStreamingMode(long length) { d.setFixedLengthStreamingMode(length); }
        @Override public void setChunkedStreamingMode(int chunk) { d.setChunkedStreamingMode(chunk); }
        @Override public URL getURL() { return d.getURL(); }
    }
}
