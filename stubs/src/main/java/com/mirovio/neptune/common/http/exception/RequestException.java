/* Replacement of the maker's HTTP library (not served by any registry): a request that failed. */
package com.mirovio.neptune.common.http.exception;

public class RequestException extends RuntimeException {

    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
