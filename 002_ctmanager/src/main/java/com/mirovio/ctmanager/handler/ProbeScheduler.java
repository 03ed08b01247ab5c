/*
 * Runs a timed check once a minute that starts a full resource sync with the workflow service
 * after earlier write operations failed while that service was down. It reads the shared static
 * flag in AppConstants, which WfsResourceService sets on a 503 result, and it asks
 * WfsHealthService whether the service is reachable again. Only when both hold does it clear the
 * flag and call the sync service.
 */
package com.mirovio.ctmanager.handler;

import com.mirovio.ctmanager.constant.AppConstants;
import com.mirovio.ctmanager.service.WfsHealthService;
import com.mirovio.ctmanager.service.WfsResourceSyncService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling
public class ProbeScheduler {
    private static final Logger logger = LoggerFactory.getLogger(ProbeScheduler.class);
    @Autowired
    private WfsResourceSyncService resourceSyncService;
    @Autowired
    private WfsHealthService wfsHealthService;

    /**
     * Spring cron with six fields, so this fires at second 0 of every minute.
     */
    @Scheduled(cron = "0 * * * * ?")
    public void wfsProbe() {
        if (logger.isDebugEnabled()) {
            logger.debug("Workflow ReadinessProbe scheduler. Need sync flag is {}",
                    AppConstants.NEED_TO_TRIGGER_SYNC_FLAG);
        }

        // 当出现创建/更新/删除操作时，如果WFS出现异常，就把NEED_TO_TRIGGER_SYNC_FLAG设置为true
        // 这里判断开关是否为true，以及wfs是否已经恢复正常
        // 如果满足，就把开关设置为false，然后做全量资源的同步
        if (AppConstants.NEED_TO_TRIGGER_SYNC_FLAG && wfsHealthService.isUp()) {
            logger.info("Sync flag is true and workflow service is up, so do a full resource sync.");

            // Clearing the flag before the sync rather than after keeps any new true value set
            // during the sync for the next run.
            AppConstants.NEED_TO_TRIGGER_SYNC_FLAG = false;
            resourceSyncService.syncFullResourcesWithUpdate();
        }
    }

}
