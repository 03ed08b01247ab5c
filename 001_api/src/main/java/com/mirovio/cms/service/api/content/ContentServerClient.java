/*
 * Wraps a CommonHttpClient to read, write and upload files on a content server and to call a few
 * fixed web-service paths. File paths are first made URL-safe segment by segment by
 * getEncodedContentPath, then sent through the shared client. The file read, save and upload
 * requests pass their response to validateResponse, which turns a 404 into
 * ResourceNotFoundRequestException before the client's own checks. A file upload follows a fixed
 * order: a POST that announces the size and returns an upload id in its Location header, then one
 * or more PUTs, each with a Content-Range.
 */
package com.mirovio.cms.service.api.content;

import com.mirovio.neptune.common.http.CommonHttpClient;
import com.mirovio.neptune.common.http.EncodeDecodeHelper;
import com.mirovio.neptune.common.http.ResponseEntity;
import com.mirovio.neptune.common.http.exception.RequestException;
import com.mirovio.neptune.common.http.exception.ResourceNotFoundRequestException;
import com.mirovio.neptune.common.http.util.HttpMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;

/**
 * ContentServerClient client for content server.
 *
 */
public class ContentServerClient {

    private static final String SPACE_SEGMENT_URLENCODED = "%20";
    /**
     * Form encoding writes a space as "+"; this regex, an escaped plus, finds those so they can be
     * swapped for the path form "%20".
     */
    private static final String SPACE_FORM_URLENCODED = "\\+";

    static final String PARAM_RESPONSE_TYPE = "responseType";

    static final String RESPONSE_TYPE_BASE64 = "BASE64";

    /**
     * Upload chunk size, 2 * 1024 * 1024 = 2,097,152 bytes; a file up to this size goes in one
     * PUT, and the value fits an int so it can size a byte array.
     */
    private static final long CHUNK_SIZE = 2 * 1024 * 1024; // 2M

    /**
     * Built once from the builder in the constructor and shared by every request this instance
     * sends.
     */
    private CommonHttpClient httpClient;

    private EncodeDecodeHelper encodeDecodeHelper;

    /**
     * Constructor.
     *
     * @param httpClientBuilder the common http client builder.
     */
    public ContentServerClient(CommonHttpClient.CommonHttpClientBuilder httpClientBuilder) {
        this(httpClientBuilder, new EncodeDecodeHelper());
    }

    /**
     * Constructor.
     *
     * @param httpClientBuilder the common http client builder.
     * @param encodeDecodeHelper the helper to execute encoding/decoding ops.
     */
    public ContentServerClient(CommonHttpClient.CommonHttpClientBuilder httpClientBuilder, EncodeDecodeHelper encodeDecodeHelper) {
        this.httpClient = httpClientBuilder.build();
        this.encodeDecodeHelper = encodeDecodeHelper;
    }

    /**
     * Uses a builder with its defaults and a new EncodeDecodeHelper.
     */
    public ContentServerClient() {
        this(new CommonHttpClient.CommonHttpClientBuilder());
    }

    /**
     * Query the content file.
     *
     * @param contentPath the path of the content file.
     * @return the content.
     */
    public String getFileContent(String contentPath) {
        // URL encode the contentPath
        String path = getEncodedContentPath(contentPath);

        ResponseEntity entity = this.httpClient.sendHttpRequest(path, null, HttpMethod.GET, null);
        validateResponse(entity, path);
        return entity.getBody();
    }

    public String getFileContentWithRetry(String contentPath) {
        // Same GET as getFileContent but with checkFileExisting=true added as the query string.
        String path = getEncodedContentPath(contentPath) + "?checkFileExisting=true";
        ResponseEntity entity = this.httpClient.sendHttpRequest(path, null, HttpMethod.GET, null);
        validateResponse(entity, path);
        return entity.getBody();
    }

    public byte[] getFileContentAsBytes(String contentPath) {
        String path = getEncodedContentPath(contentPath) + "?checkFileExisting=true";
        // Uses the byte-returning send so the body comes back as raw bytes rather than a String.
        ResponseEntity entity = this.httpClient.sendHttpRequestReturnBytes(path, null, HttpMethod.GET, null);
        validateResponse(entity, path);
        return entity.getBytes();
    }

    public byte[] getImageFileContent(String contentPath) {
        // Asks the server for the body as base64 text, then decodes it to bytes through the
        // helper.
        String path = getEncodedContentPath(contentPath) + "?" + PARAM_RESPONSE_TYPE + "=" + RESPONSE_TYPE_BASE64;
        ResponseEntity entity = this.httpClient.sendHttpRequest(path, null, HttpMethod.GET, null);
        validateResponse(entity, path);
        return encodeDecodeHelper.decodeImageContent(entity.getBody());
    }

    public void saveBase64ImageContent(String filePath, String base64ImageContent) {
        // The encoded destination path is the value of the path query parameter, and the base64
        // text is the POST body.
        String path = "/fileuploader/base64ImageUpload?path=" + getEncodedContentPath(filePath);
        ResponseEntity entity =
            this.httpClient.sendHttpRequest(path, base64ImageContent, HttpMethod.POST, null);
        validateResponse(entity, path);
    }

    /**
     * Declared as throwing Exception because URIBuilder rejects a malformed Location with a
     * checked URISyntaxException.
     */
    public void uploadFileByFileUploader(String sourceFilePath, String destFilePath) throws Exception {
        File file = new File(sourceFilePath);
        // Fails before any request is sent if the source is missing or is a directory.
        if (!file.exists() || file.isDirectory()) {
            throw new ResourceNotFoundRequestException(sourceFilePath);
        }
        long fileSize = file.length();
        // init
        String path = "/fileuploader/upload?filePath=" + getEncodedContentPath(destFilePath);
        Map<String, String> headers = new HashMap<>();
        // The init POST has no body; the server learns the total size only from X-File-Size.
        headers.put("X-File-Size", String.valueOf(fileSize));
        ResponseEntity entity = this.httpClient.sendHttpRequest(path, null, HttpMethod.POST, headers);
        validateResponse(entity, path);
        String location = entity.getResponseHeaders().get("Location");
        if (StringUtils.isEmpty(location)) {
            throw new RequestException("upload file["+sourceFilePath+"] failed, cannot get Location from response header");
        }
        String uploadId = null;
        // Parses Location as a URI and takes the first uploadId query parameter it finds; e.g. a
        // Location ending in ?uploadId=abc yields abc.
        NameValuePair uploadIdParam = new URIBuilder(location).getQueryParams().stream()
            .filter(it -> "uploadId".equals(it.getName()))
            .findAny()
            .orElse(null);
        if (uploadIdParam != null) {
            uploadId = uploadIdParam.getValue();
        }
        if (StringUtils.isEmpty(uploadId)) {
            throw new RequestException("upload file["+sourceFilePath+"] failed, cannot get uploadId from response header");
        }
        //transfer
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            //small file, upload directly
            if (fileSize <= CHUNK_SIZE) {
                // The cast cannot overflow because fileSize is at most CHUNK_SIZE here; ranges are
                // inclusive, so a 100-byte file is sent as 0-99.
                byte[] bytes = new byte[(int)fileSize];
                fileInputStream.readNBytes(bytes,0,(int)fileSize);
                sendPutToUploadFile(uploadId, 0, fileSize - 1, bytes);
                return;
            }
            // Trace for a 5 MiB file: PUTs cover 0 to 2M-1, then 2M to 4M-1, then 4M to 5M-1 with
            // a 1 MiB buffer; after that rangeEnd is clamped to 5M, nextChunkSize is negative, the
            // buffer is kept and the next read is at end of file and returns 0.
            long rangeBegin = 0;
            long rangeEnd = CHUNK_SIZE;
            byte[] bytes = new byte[(int)CHUNK_SIZE];
            while(fileInputStream.readNBytes(bytes,0,bytes.length)>0){
                sendPutToUploadFile(uploadId, rangeBegin, rangeEnd - 1, bytes);
                rangeBegin = rangeBegin + CHUNK_SIZE;
                rangeEnd = rangeEnd + CHUNK_SIZE;
                // Clamps the end of the final chunk to the file size so the last Content-Range
                // stops at the last byte.
                if (rangeEnd > fileSize) {
                    rangeEnd = fileSize;
                }
                long nextChunkSize = rangeEnd - rangeBegin;
                if (nextChunkSize > 0) {
                    // The buffer is resized to the length of the next chunk so that the final PUT
                    // carries only the remaining bytes; once nothing is left, readNBytes returns 0 and
                    // the loop ends.
                    bytes = new byte[(int)nextChunkSize];
                }
            }
        }

    }

    public void sendPutToUploadFile(String uploadId, long rangeBegin, long rangeEnd, byte[] body) {
        Map<String, String> headers = new HashMap<>();
        // Written as begin-end with both ends inclusive, with no unit and no total length.
        headers.put("Content-Range", rangeBegin + "-" + rangeEnd);
        String path = "/fileuploader/upload?uploadId="+uploadId;
        ResponseEntity entity =
            this.httpClient.sendHttpRequest(path, body, HttpMethod.PUT, headers);
        validateResponse(entity, path);
    }

    public String getNodesInfo() {
        String path = "/v1/catalog/nodes";
        ResponseEntity entity = this.httpClient.sendHttpRequest(path, null, HttpMethod.GET, null);
        validateResponse(entity, path);
        return entity.getBody();
    }

    /**
     * Encodes each slash-separated segment on its own so the slashes stay separators; e.g. "my
     * dir/a+b.txt" becomes "my+dir/a%2Bb.txt" and then "my%20dir/a%2Bb.txt". A literal plus is
     * already %2B, so the replace only touches spaces. String.split drops trailing empty segments,
     * so a trailing slash is lost, while a leading slash is kept.
     */
    protected String getEncodedContentPath(String contentPath) {
        try {

            String[] dirs = contentPath.split("/");
            for (int i = 0; i < dirs.length; i++) {
                dirs[i] = URLEncoder.encode(dirs[i], "utf-8");
            }
            return String.join("/", dirs).replaceAll(SPACE_FORM_URLENCODED, SPACE_SEGMENT_URLENCODED);
        } catch (UnsupportedEncodingException e) {
            throw new RequestException("failed to encode the contentPath: " + contentPath, e);
        }
    }

    /**
     * Checks 404 first so callers get ResourceNotFoundRequestException naming the requested path;
     * any other status is left to the shared client's own validation.
     */
    private void validateResponse(ResponseEntity entity, String uri) {
        if (entity.getStatusCode() == 404) {
            throw new ResourceNotFoundRequestException(uri);
        }

        this.httpClient.validateResponse(entity);
    }

    /**
     * Each invoke method passes uID and params unchanged to sendWPCLRequest with a fixed service
     * path and returns the client's resulting map.
     */
    public Map<String, String> invokeFileManager(String uID, Map<String, String> params) {
        return httpClient.sendWPCLRequest("/filemanager/services/FileSubsystemWebservice", uID, params);
    }

    public Map<String, String> invokeImageMagick(String uID, Map<String, String> params) {
        return httpClient.sendWPCLRequest("/imagemagick/services/ImageMagickWebService", uID, params);
    }

    public Map<String, String> invokeFFmpeg(String uID, Map<String, String> params) {
        return httpClient.sendWPCLRequest("/ffmpeg/services/FfmpegWebservice", uID, params);
    }

}
