/*
 * Accumulates URL-encoded query parameters, optionally encrypting a value first, and prefixes the
 * fixed server base URL when the request string is read. Only HTTP_GET is supported.
 */
package com.evrivo.guard;

import java.net.URLEncoder;
import java.nio.channels.UnsupportedAddressTypeException;

public class Request {

    public static enum Type {
        HTTP_GET
    }

    private static final boolean TEST = false;


    private static final String SERVER_URL_BASE = "http://dict-server.example/fcgid/sld1_android.fcg?";
    private static final String SERVER_URL_BASE_TEST = "http://test.dict-server.example/fcgid/sld1.fcg?";

    private Type mType;

    private StringBuffer buffer;


    public Request(Type t) {
        mType = t;
        buffer = new StringBuffer();
    }

    public void addParam(String name, String value, boolean cript) {
        try {
            // With cript true, the value is encrypted with the RequestUtils key and turned into
            // hex before encoding; if any step throws, the exception is logged and the parameter
            // is left out of the query.
            value = (cript) ? Blowfish.getHexString(RequestUtils.cryptoWithBlowFish(value, true)) : value;
            add(name, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void add(String name, String value) {
        // The separator goes only between pairs: protocol=3 followed by p2 gives
        // "protocol=3&p2=...".
        if (buffer.length() != 0) {
            buffer.append("&");
        }
        // The one-argument URLEncoder.encode uses the platform default charset.
        buffer.append(URLEncoder.encode(name));
        buffer.append("=");
        buffer.append(URLEncoder.encode(value));
    }

    private String getUrlBase() {
        return SERVER_URL_BASE;
    }

    public String getRequest() {
        if (mType != Type.HTTP_GET) {
            // Any other type is refused when the URL is built, not when the request is created.
            throw new UnsupportedAddressTypeException();
        }
        return getUrlBase() + buffer.toString();
    }
}
