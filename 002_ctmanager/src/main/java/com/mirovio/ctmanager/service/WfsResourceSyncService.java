/*
 * Reads the resource definitions from the configured file and pushes each to the workflow service,
 * looking it up by name to choose create or update. Any error stops the pass. The only handling is
 * re-arming the sync flag, so the probe repeats the whole pass later.
 */
package com.mirovio.ctmanager.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirovio.ctmanager.constant.AppConstants;
import com.mirovio.ctmanager.model.po.ResourceListRespItem;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class WfsResourceSyncService {
    private static final Logger logger = LoggerFactory.getLogger(WfsResourceSyncService.class);
    @Autowired
    private WfsResourceService wfsResourceService;
    @Value("${ctmanager.wfs-resources}")
    private Resource wfsResources;

    /**
     * Creates each of ctmanager's resources that the workflow service lacks and updates the others.
     * Nothing is deleted. When the workflow service can't be read, the flag is set again for a retry.
     */
    public void syncFullResourcesWithUpdate() {
        try (InputStream in = wfsResources.getInputStream()) {
            for (JsonNode resource : new ObjectMapper().readTree(in)) {
                // A definition without a name makes get return null, which throws here; the catch
                // below then re-arms the flag.
                String name = resource.get("name").asText();
                ResourceListRespItem item = wfsResourceService.getResourceByName(name);
                if (item == null) {
                    wfsResourceService.createResource(name, resource.toString());
                } else {
                    wfsResourceService.updateResource(name, item.getId(), resource.toString());
                }
            }
        } catch (Exception e) {
            logger.error("Full resource sync failed, retry on the next probe.", e);
            // Resources handled before the failure are already written. Rerunning is harmless,
            // since each pass updates a resource found by name rather than creating another.
            AppConstants.NEED_TO_TRIGGER_SYNC_FLAG = true;
        }
    }
}
