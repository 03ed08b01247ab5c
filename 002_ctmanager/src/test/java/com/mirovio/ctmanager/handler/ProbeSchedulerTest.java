/*
 * Boots the whole ctmanager context and serves the workflow service from a fresh StandInServer per
 * test. It then calls ProbeScheduler.wfsProbe directly and checks the shared sync flag and the
 * resources the server holds afterwards. The real WfsResourceService bean also reads that state
 * back.
 */
package com.mirovio.ctmanager.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.verify;

import com.mirovio.ctmanager.constant.AppConstants;
import com.mirovio.ctmanager.service.WfsResourceService;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.test.context.bean.override.mockito.MockReset;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import stubs.StandInServer;

/** The context's scheduler is a mock, so only the test runs the probe. */
@SpringBootTest
class ProbeSchedulerTest {

    @TempDir
    Path root;

    private HttpServer server;

    private String baseUrl;

    /**
     * With reset NONE the mock keeps the schedule call made while the context started, so it can
     * be verified whichever test runs first. The default reset would clear it after a test.
     */
    @MockitoBean(reset = MockReset.NONE)
    private TaskScheduler taskScheduler;

    @Autowired
    private ProbeScheduler probeScheduler;

    @Autowired
    private WfsResourceService wfsResourceService;

    @BeforeEach
    void startStandIn() throws Exception {
        // A new server per test means resources start empty, even though the Spring context is
        // cached and shared.
        server = StandInServer.start(0, root);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("neptune.http.baseUrl", baseUrl);
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void probeIsScheduledEveryMinute() {
        verify(taskScheduler).schedule(any(Runnable.class), any(CronTrigger.class));
    }

    @Test
    void probeDoesNothingWhileFlagIsDownOrWorkflowServiceIsDown() throws Exception {
        AppConstants.NEED_TO_TRIGGER_SYNC_FLAG = false;
        probeScheduler.wfsProbe();
        assertTrue(wfsResourceService.listWfsResources().getResources().isEmpty());

        AppConstants.NEED_TO_TRIGGER_SYNC_FLAG = true;
        // Nothing is expected to listen on loopback port 1, so the service is down, no sync
        // happens and the flag stays set for a retry.
        System.setProperty("neptune.http.baseUrl", "http://127.0.0.1:1");
        probeScheduler.wfsProbe();
        assertTrue(AppConstants.NEED_TO_TRIGGER_SYNC_FLAG);
        System.setProperty("neptune.http.baseUrl", baseUrl);
        assertTrue(wfsResourceService.listWfsResources().getResources().isEmpty());
    }

    @Test
    void probeSyncsDataFileResourcesOnceFlagIsSetAndWorkflowServiceIsUp() throws Exception {
        wfsResourceService.createResource("ct-thumbnail", "{\"name\":\"ct-thumbnail\",\"old\":true}");
        Integer thumbnail = wfsResourceService.getResourceByName("ct-thumbnail").getId();
        AppConstants.NEED_TO_TRIGGER_SYNC_FLAG = true;
        probeScheduler.wfsProbe();
        assertFalse(AppConstants.NEED_TO_TRIGGER_SYNC_FLAG);
        // The data file creates ct-transcode, which StandInServer marks Online. The existing
        // ct-thumbnail is updated and thereby taken Offline. A count of 2 shows it was not created
        // a second time.
        assertEquals("Online", wfsResourceService.getResourceById(wfsResourceService.getResourceByName("ct-transcode").getId())
            .getOperationalState());
        assertEquals("Offline", wfsResourceService.getResourceById(thumbnail).getOperationalState());
        assertEquals(2, wfsResourceService.countResourceByPattern("ct-"));
    }
}
