/*
 * Holds an integer error code and a message; toString joins them with a colon, so 3 and "no ad"
 * print as "3:no ad".
 */
package com.calvoria.ij.h;

public class ADError {
    private int code;
    private String msg;

    public ADError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return code + ":" + msg;
    }
}
