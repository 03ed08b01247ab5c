/*
 * Replacement of the maker's HTTP library (not served by any registry), handing on to Apache
 * HttpClient 4.5. Callers give paths only: the base URL is the system property neptune.http.baseUrl.
 */
package com.mirovio.neptune.common.http;

import com.mirovio.neptune.common.http.exception.RequestException;
import com.mirovio.neptune.common.http.util.HttpMethod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class CommonHttpClient {

    private final CloseableHttpClient client;

    private CommonHttpClient(RequestConfig config) {
        this.client = HttpClients.custom().setDefaultRequestConfig(config).build();
    }

    public ResponseEntity sendHttpRequest(String path, Object body, HttpMethod method, Map<String, String> headers) {
        RequestBuilder request = RequestBuilder.create(method.name())
            .setUri(System.getProperty("neptune.http.baseUrl", "http://localhost:8080") + path);
        if (headers != null) {
            headers.forEach(request::addHeader);
        }
        if (body instanceof byte[]) {
            request.setEntity(new ByteArrayEntity((byte[]) body));
        } else if (body != null) {
            request.setEntity(new StringEntity(body.toString(), StandardCharsets.UTF_8));
        }
        try {
            return client.execute(request.build(), CommonHttpClient::toEntity);
        } catch (IOException e) {
            throw new RequestException("request " + method + " " + path + " failed", e);
        }
    }

    public ResponseEntity sendHttpRequestReturnBytes(String path, Object body, HttpMethod method, Map<String, String> headers) {
        return sendHttpRequest(path, body, method, headers);
    }

    public void validateResponse(ResponseEntity entity) {
        if (entity.getStatusCode() / 100 != 2) {
            throw new RequestException("response code:" + entity.getStatusCode() + ", message:" + entity.getBody());
        }
    }

    /** Posts uID and params as a form; the form-encoded reply becomes the map. */
    public Map<String, String> sendWPCLRequest(String path, String uID, Map<String, String> params) {
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("uID", uID));
        params.forEach((name, value) -> form.add(new BasicNameValuePair(name, value)));
        ResponseEntity entity = sendHttpRequest(path, URLEncodedUtils.format(form, StandardCharsets.UTF_8), HttpMethod.POST,
            Map.of("Content-Type", "application/x-www-form-urlencoded"));
        validateResponse(entity);
        Map<String, String> result = new HashMap<>();
        URLEncodedUtils.parse(entity.getBody(), StandardCharsets.UTF_8).forEach(it -> result.put(it.getName(), it.getValue()));
        return result;
    }

    private static ResponseEntity toEntity(HttpResponse response) throws IOException {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Header header : response.getAllHeaders()) {
            headers.put(header.getName(), header.getValue());
        }
        byte[] bytes = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
        return new ResponseEntity(response.getStatusLine().getStatusCode(), bytes, headers);
    }

    public static class CommonHttpClientBuilder {

        private final RequestConfig.Builder config = RequestConfig.custom();

        public CommonHttpClientBuilder connectionRequestTimeOut(int ms) {
            config.setConnectionRequestTimeout(ms);
            return this;
        }

        public CommonHttpClientBuilder connectionTimeOut(int ms) {
            config.setConnectTimeout(ms);
            return this;
        }

        public CommonHttpClient build() {
            return new CommonHttpClient(config.build());
        }
    }
}
