/*
 * Reports the workflow service up when listing its resources succeeds. Any exception, from a
 * refused connection to a bad reply, is logged as a warning and gives false rather than
 * propagating.
 */
package com.mirovio.ctmanager.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WfsHealthService {
    private static final Logger logger = LoggerFactory.getLogger(WfsHealthService.class);
    @Autowired
    private WfsResourceService wfsResourceService;

    /**
     * The workflow service is up when it answers the resource list.
     */
    public boolean isUp() {
        try {
            wfsResourceService.listWfsResources();
            return true;
        } catch (Exception e) {
            logger.warn("Workflow service is down: {}", e.getMessage());
            return false;
        }
    }
}
