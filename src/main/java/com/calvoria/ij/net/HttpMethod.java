package com.calvoria.ij.net;

/**
 * The name of each constant is the HTTP verb sent on the connection.
 */
public enum HttpMethod {
    GET, POST
}
