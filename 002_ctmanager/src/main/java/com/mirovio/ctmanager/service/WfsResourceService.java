/*
 * Works as an HTTP client for the workflow service's resource endpoint, with one shared client and
 * one fixed header map for every call. Read methods accept only status 200, map the JSON body to
 * response classes and ignore unknown fields, and throw an Exception for any other status. Write
 * methods never throw on a bad status; they log it and pass it to setSyncFlag, which sets the
 * shared AppConstants flag only for 503 so that ProbeScheduler later runs a full sync. Update and
 * delete first request offline and then poll until the resource reports "Offline" before sending
 * the change.
 */
package com.mirovio.ctmanager.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirovio.ctmanager.constant.AppConstants;
import com.mirovio.ctmanager.model.po.ResourceListResp;
import com.mirovio.ctmanager.model.po.ResourceListRespItem;
import com.mirovio.ctmanager.model.po.ResourceResp;
import com.mirovio.neptune.common.http.CommonHttpClient;
import com.mirovio.neptune.common.http.ResponseEntity;
import com.mirovio.neptune.common.http.util.HttpMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class WfsResourceService {
    private static final Logger logger = LoggerFactory.getLogger(WfsResourceService.class);

    private static final String RESOURCE_BASE_URL = "/workflow/resources";
    private static final int CHECK_INTERVAL_SECONDS = 10;
    private static final int CHECK_TIMEOUT_SECONDS = 300;

    /**
     * Filled once in the static block below and passed unchanged to every request this class
     * sends.
     */
    private static final Map<String, String> COMMON_HEADER = new HashMap<>();

    static {
        COMMON_HEADER.put("Content-Type", "application/json");

        /*TODO: remove hard code for API version */
        COMMON_HEADER.put("Accept", "application/json");
        COMMON_HEADER.put("X-API-VERSION", "1");
    }

    /**
     * Built once per service instance and reused by every request method here.
     */
    private CommonHttpClient httpClient = new CommonHttpClient.CommonHttpClientBuilder().connectionRequestTimeOut(60000).connectionTimeOut(60000).build();



    /**
     * Counts on the client side after fetching the whole list, so it costs one full list request;
     * a null list response gives 0.
     */
    public Integer countResourceByPattern(String namePattern) throws Exception {
        return getResourceListByPattern(namePattern).size();
    }

    /**
     * Matches by prefix, case-sensitively: the pattern "abc" keeps "abc-1" but not "x-abc". A null
     * list response yields an empty list rather than null.
     */
    public List<ResourceListRespItem> getResourceListByPattern(String namePattern) throws Exception {
        ResourceListResp resourceListResp = listWfsResources();
        List<ResourceListRespItem> itemList = new ArrayList<>();
        if (resourceListResp != null) {
            List<ResourceListRespItem> resourceList = resourceListResp.getResources();
            itemList = resourceList.stream().filter(item -> item.getName().startsWith(namePattern)).collect(Collectors.toList());
        }
        return itemList;
    }

    public ResourceResp getResourceById(Integer id) throws Exception {
        String url = RESOURCE_BASE_URL + "/" + id;

        ResponseEntity entity = httpClient.sendHttpRequest(url, null, HttpMethod.GET, COMMON_HEADER);
        if (entity.getStatusCode() == HttpStatus.OK.value()) {
            // A new mapper is created on each call; because unknown properties are ignored, extra
            // fields in the response do not make parsing fail.
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.readValue(entity.getBody(), ResourceResp.class);

        } else {
            // Any status other than 200, such as 404 for an unknown id, ends up here;
            // waitCompletedOffline catches this and stops waiting.
            throw new Exception(String.format("Get resource failed. response code:%s, message:%s", entity.getStatusCode(), entity.getBody()));
        }

    }

    /**
     * Needs an exact name match and returns null when nothing matches or the list response is
     * null. With duplicate names, findAny may return any one of them.
     */
    public ResourceListRespItem getResourceByName(String name) throws Exception {
        ResourceListResp resourceListResp = listWfsResources();
        if (resourceListResp != null) {
            Optional<ResourceListRespItem> first = resourceListResp.getResources().stream().filter(item -> name.equals(item.getName())).findAny();
            if (first.isPresent()) {
                return first.get();
            }
        }
        return null;
    }

    /**
     * Used by every lookup here except getResourceById, so a non-200 status from this single GET
     * propagates as an Exception to those callers.
     */
    public ResourceListResp listWfsResources() throws Exception {
        String url = RESOURCE_BASE_URL + "?count=" + 10000;
        ResponseEntity entity = httpClient.sendHttpRequest(url, null, HttpMethod.GET, COMMON_HEADER);
        if (entity.getStatusCode() == HttpStatus.OK.value()) {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.readValue(entity.getBody(), ResourceListResp.class);

        } else {
            throw new Exception(String.format("Get resource failed. response code:%s, message:%s", entity.getStatusCode(), entity.getBody()));
        }
    }

    /**
     * Failures are only logged and, for 503, flagged; callers get no result to tell success from
     * failure.
     */
    public void createResource(String resourceName, String body) {
        ResponseEntity entity = httpClient.sendHttpRequest(RESOURCE_BASE_URL, body, HttpMethod.POST, COMMON_HEADER);

        int statusCode = entity.getStatusCode();
        if (statusCode != HttpStatus.OK.value()) {
            logger.error("create resource {} failed. response code:{}, message:{}", resourceName, statusCode, entity.getBody());
            setSyncFlag(resourceName, statusCode);

        } else {
            logger.info("Resource {} success created.", resourceName);
        }
    }

    public void updateResource(String resourceName, Integer id, String body) {

        // 1. take offline
        takeOffline(resourceName, id);

        // 2. wait
        boolean isOperationalOffline = waitCompletedOffline(id, CHECK_TIMEOUT_SECONDS);
        // A wait that ends without "Offline" is reported as 503, so the sync flag is always set in
        // this case, whatever the real cause.
        if (!isOperationalOffline) {
            setSyncFlag(resourceName, HttpStatus.SERVICE_UNAVAILABLE.value());
            logger.error("Update resource {} failed. OperationalState is not Offline", resourceName);
            return;
        }
        logger.info("Resource {} take offline successfully.", resourceName);

        // 3. update
        String url = RESOURCE_BASE_URL + "/" + id;
        // Sent only after the resource is confirmed offline, because steps 1 and 2 come first.
        ResponseEntity entity = httpClient.sendHttpRequest(url, body, HttpMethod.PUT, COMMON_HEADER);

        int statusCode = entity.getStatusCode();
        if (statusCode != HttpStatus.OK.value()) {
            logger.error("Update resource {} failed. response code:{}, message:{}", resourceName, statusCode, entity.getBody());
            setSyncFlag(resourceName, statusCode);

        } else {
            logger.info("Resource {} success updated.", resourceName);
        }
    }

    /**
     * Follows the same offline, wait, then act sequence as updateResource, with DELETE as the last
     * step.
     */
    public void deleteResource(String resourceName, Integer id) {

        // 1. take offline
        takeOffline(resourceName, id);

        // 2. wait
        boolean isOperationalOffline = waitCompletedOffline(id, CHECK_TIMEOUT_SECONDS);
        if (!isOperationalOffline) {
            setSyncFlag(resourceName, HttpStatus.SERVICE_UNAVAILABLE.value());
            logger.error("Delete resource {} failed. OperationalState is not Offline", resourceName);
            return;
        }
        logger.info("Resource {} take offline successfully.", resourceName);

        // 3. delete
        String url = RESOURCE_BASE_URL +"/" + id;

        ResponseEntity entity = httpClient.sendHttpRequest(url, null, HttpMethod.DELETE, COMMON_HEADER);
        int statusCode = entity.getStatusCode();
        if (statusCode != HttpStatus.OK.value()) {
            logger.error("Delete resource {} failed. response code:{}, message:{}", resourceName, statusCode, entity.getBody());
            setSyncFlag(resourceName, statusCode);
        } else {
            logger.info("Resource {} success deleted.", resourceName);
        }
    }

    /**
     * Polls recursively, taking the interval off the remaining budget on each pass. With 300 and
     * an interval of 10 it makes at most 30 GET checks with a 10 s sleep after each failed one,
     * then the call with 0 returns false, so the wait lasts about 300 s and the recursion goes 31
     * calls deep.
     */
    private boolean waitCompletedOffline(Integer id, int timeoutSeconds) {
        if (timeoutSeconds <= 0) {
            return false;
        }

        ResourceResp resource;
        try {
            // A failed fetch, including any non-200 status, ends the wait at once with false and
            // is not retried.
            resource = getResourceById(id);
        } catch (Exception e) {
            logger.error("Get resource by id failed.", e);
            return false;
        }

        if (resource != null) {
            // Any other state, including null, keeps polling until the budget runs out.
            if ("Offline".equals(resource.getOperationalState())) {
                return true;
            }
        }

        timeoutSeconds -= CHECK_INTERVAL_SECONDS;
        try {
            TimeUnit.SECONDS.sleep(CHECK_INTERVAL_SECONDS);
        } catch (InterruptedException e) {
            logger.error("Interrupted while sleeping", e);
            // Restores the interrupt status so that code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return false;
        }

        return waitCompletedOffline(id, timeoutSeconds);
    }

    private void takeOffline(String resourceName, Integer id) {
        String url = RESOURCE_BASE_URL + "/actions/offline?id=" + id;

        ResponseEntity entity = httpClient.sendHttpRequest(url, null, HttpMethod.PUT, COMMON_HEADER);
        int statusCode = entity.getStatusCode();
        if (statusCode != HttpStatus.OK.value()) {
            logger.error("take resource {} offline failed. response code:{}, message:{}", resourceName, statusCode, entity.getBody());
            setSyncFlag(resourceName, statusCode);
        }
    }

    /**
     * Only 503 counts as the workflow service being down; any other failed status is logged by the
     * caller and leaves the flag unchanged.
     */
    private static void setSyncFlag(String resourceName, int statusCode) {
        if (statusCode == HttpStatus.SERVICE_UNAVAILABLE.value()) {
            logger.debug("Set sync flag to true for resource {} operate failed while Workflow service down.", resourceName);
            AppConstants.NEED_TO_TRIGGER_SYNC_FLAG = true;
        }
    }

}
