/*
 * Builds and sends one HTTP request with HttpURLConnection and turns the reply into an
 * HttpResponse. RequestBuilder collects the URL, method, headers, params and body, and create
 * copies them into a request with an optional callback. send opens a GET or POST connection,
 * applies headers before connecting, writes params and body for POST, then reads the status and
 * body and disconnects. executeAsync runs send through AsyncRequestTask.
 */
package com.calvoria.ij.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HttpRequest {

    private String url;
    /**
     * Both params and headers are flat lists filled in pairs by the builder, so each even index
     * holds a key and the next index holds its value.
     */
    private List<String> params;
    private HttpMethod method;
    private List<String> headers;
    private String body;
    /**
     * Opened by send and then read and closed by readResponse; it stays null until send runs.
     */
    private HttpURLConnection connection;

    /**
     * Timeouts in milliseconds: 10 s to connect and 20 s between reads.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;
    private static final String ENCODING = "UTF-8";
    private ResponseCallback callback;

    private HttpRequest(RequestBuilder builder) {
        url = builder.url;
        params = builder.params;
        headers = builder.headers;
        method = builder.method;
        body = builder.body;
    }

    public static HttpRequest create(RequestBuilder builder) {
        return HttpRequest.create(builder, null);
    }

    /**
     * Without a callback, executeAsync still sends the request, but the result is delivered
     * nowhere.
     */
    public static HttpRequest create(RequestBuilder builder, ResponseCallback c) {
        HttpRequest request = new HttpRequest(builder);
        request.callback = c;
        return request;
    }

    public void executeAsync() {
        new AsyncRequestTask(this, connection, callback)
                .execute();
    }

    public HttpResponse send() throws IOException {
        // Any method other than POST takes the GET path, which puts params in the URL instead of
        // the body.
        if (method == HttpMethod.POST) {
            openPostConnection();
        } else {
            openGetConnection();
        }
        return readResponse(connection);
    }

    private void openGetConnection() throws IOException {
        String requestUrl = this.buildQueryUrl(url);
        connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        connection.setRequestMethod(String.valueOf(method));
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        applyHeaders();
        connection.connect();
    }

    /**
     * Appends each pair as key=value& after a '?', then drops the last character. Params [a, 1, b,
     * 2] give url?a=1&b=2, and an empty list leaves just the url because the '?' is the character
     * removed. Keys and values are appended as given, with no encoding.
     */
    private String buildQueryUrl(String baseUrl) {
        StringBuilder builder = new StringBuilder();
        builder.append(baseUrl).append("?");
        for (int i = 0; i < params.size(); i += 2) {
            String key = params.get(i);
            String value = params.get(i + 1);
            builder.append(key);
            builder.append("=");
            builder.append(value);
            builder.append("&");
        }
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    private void openPostConnection() throws IOException {
        // Request properties must be set before connect, because HttpURLConnection rejects them
        // once connected; doOutput is what allows writing to the output stream.
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(String.valueOf(method));
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        applyHeaders();
        connection.connect();
        writeParams();
    }

    private void writeParams() throws IOException {
        // Form params are written first and the body right after, into the same stream with no
        // separator, so a request that has both sends them joined.
        writeFormParams();
        writeBody();
    }

    private void writeFormParams() throws IOException {
        if (params != null && params.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < params.size(); i += 2) {
                String key = params.get(i);
                String value = params.get(i + 1);
                builder.append(key);
                builder.append("=");
                builder.append(value);
                builder.append("&");
            }
            builder.deleteCharAt(builder.length() - 1);
            connection.getOutputStream().write(builder.toString().getBytes(ENCODING));
        }
    }

    private void writeBody() throws IOException {
        if (body != null && !body.isEmpty()) {
            connection.getOutputStream().write(body.getBytes(ENCODING));
        }
    }

    private void applyHeaders() {
        if (headers != null && headers.size() > 0) {
            for (int i = 0; i < headers.size(); i += 2) {
                String key = headers.get(i);
                String value = headers.get(i + 1);
                connection.setRequestProperty(key, value);
            }
        }
    }

    /**
     * getInputStream throws for error statuses such as 404, so those reach the caller as an
     * IOException rather than a response; the connection is closed either way.
     */
    private HttpResponse readResponse(HttpURLConnection conn) throws IOException {
        HttpResponse.ResponseBuilder b = new HttpResponse.ResponseBuilder();
        try {
            return b
                    .statusCode(conn.getResponseCode())
                    .statusMessage(conn.getResponseMessage())
                    .requestMethod(conn.getRequestMethod())
                    .contentType(conn.getContentType())
                    .contentLength(conn.getContentLength())
                    .body(readStream(conn.getInputStream()))
                    .build();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Every line, the last one included, gets a trailing \r\n, so a body of ok comes back as
     * ok\r\n. The reader uses the platform default charset.
     */
    private String readStream(InputStream stream) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\r\n");
            }
        } finally {
            reader.close();
        }
        return builder.toString();
    }

    /**
     * Defaults to GET with empty param and header lists. url rejects null or empty values, but if
     * it is never called the url stays null.
     */
    public static class RequestBuilder {
        private String url;
        private List<String> params = new ArrayList<>();
        private List<String> headers = new ArrayList<>();
        private HttpMethod method = HttpMethod.GET;
        private String body;

        public RequestBuilder url(String url) {
            if (url == null || url.isEmpty()) {
                throw new IllegalArgumentException("url can not be null or empty");
            }
            this.url = url;
            return this;
        }

        public RequestBuilder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public RequestBuilder param(String key, String value) {
            params.add(key);
            params.add(value);
            return this;
        }

        public RequestBuilder header(String key, String value) {
            headers.add(key);
            headers.add(value);
            return this;
        }

        public RequestBuilder body(String body) {
            this.body = body;
            return this;
        }

        /**
         * Same as create(builder), with no callback.
         */
        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }

}
