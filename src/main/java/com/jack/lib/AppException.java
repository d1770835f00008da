package com.jack.lib;

/** A request that failed: no connection, an error status or a reply that does not parse. */
public class AppException extends Exception {
    public AppException(Throwable cause) {
        super(cause);
    }
}
