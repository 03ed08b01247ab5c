/* Replacement of the maker's HTTP library (not served by any registry): Base64 of image content. */
package com.mirovio.neptune.common.http;

import java.util.Base64;

public class EncodeDecodeHelper {

    public byte[] decodeImageContent(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }
}
