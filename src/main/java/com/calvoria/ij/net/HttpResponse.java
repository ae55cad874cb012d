/*
 * Holds the outcome of one finished HTTP exchange (status, content type, length and body), filled
 * by HttpRequest.readResponse through ResponseBuilder. All fields are final, so a response cannot
 * change once it is built.
 */
package com.calvoria.ij.net;

public class HttpResponse {

    private final int statusCode;
    private final String statusMessage;
    private final String requestMethod;
    private final String contentType;
    /**
     * The value HttpURLConnection reports, which is -1 when the server sends no length.
     */
    private final int contentLength;
    /**
     * Text joined by HttpRequest.readStream, with \r\n after every line.
     */
    private final String body;

    public HttpResponse(ResponseBuilder builder) {
        statusCode = builder.statusCode;
        statusMessage = builder.statusMessage;
        requestMethod = builder.requestMethod;
        contentType = builder.contentType;
        contentLength = builder.contentLength;
        body = builder.body;
    }


    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public String getContentType() {
        return contentType;
    }

    public int getContentLength() {
        return contentLength;
    }

    /**
     * True for 2xx statuses only: 200 and 204 pass, while 301 and 404 do not.
     */
    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }

    public String getBody() {
        return body;
    }

    /**
     * Any field left unset stays 0 or null; HttpRequest.readResponse sets every one.
     */
    public static class ResponseBuilder {
        private int statusCode;
        private String statusMessage;
        private String requestMethod;
        private String contentType;
        private int contentLength;
        private String body;

        public ResponseBuilder statusCode(int status) {
            this.statusCode = status;
            return this;
        }

        public ResponseBuilder statusMessage(String message) {
            this.statusMessage = message;
            return this;
        }

        public ResponseBuilder requestMethod(String method) {
            this.requestMethod = method;
            return this;
        }

        public ResponseBuilder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public ResponseBuilder contentLength(int contentLength) {
            this.contentLength = contentLength;
            return this;
        }

        public ResponseBuilder body(String body) {
            this.body = body;
            return this;
        }

        public HttpResponse build() {
            return new HttpResponse(this);
        }
    }
}
