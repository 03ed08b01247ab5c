/* Replacement of the maker's HTTP library (not served by any registry): the methods that callers use. */
package com.mirovio.neptune.common.http.util;

public enum HttpMethod {
    GET, POST, PUT, DELETE
}
