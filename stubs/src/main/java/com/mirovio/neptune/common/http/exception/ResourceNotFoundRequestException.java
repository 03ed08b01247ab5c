/* Replacement of the maker's HTTP library (not served by any registry): a resource that is not there. */
package com.mirovio.neptune.common.http.exception;

public class ResourceNotFoundRequestException extends RequestException {

    public ResourceNotFoundRequestException(String message) {
        super(message);
    }
}
