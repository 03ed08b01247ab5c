/*
 * Drives WfsResourceService, built with new rather than by Spring, against one StandInServer
 * shared by all tests. It checks the replies, the operational state the server ends with, and when
 * the service sets the sync flag. The last test swaps in a server answering a chosen status.
 */
package com.mirovio.ctmanager.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirovio.ctmanager.constant.AppConstants;
import com.mirovio.ctmanager.model.po.ResourceListRespItem;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.StandInServer;

class WfsResourceServiceTest {

    /**
     * The server is shared for the class, so resources from earlier tests stay and ids keep
     * rising; each test therefore uses its own names.
     */
    private static HttpServer server;

    private final WfsResourceService service = new WfsResourceService();

    @BeforeAll
    static void startStandIn(@TempDir Path root) throws Exception {
        server = StandInServer.start(0, root);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void useStandIn() {
        // The property is set before each test because setsSyncFlagOnlyOn503 points it elsewhere.
        // Clearing the flag lets each test see whether its own calls set it.
        System.setProperty("neptune.http.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort());
        AppConstants.NEED_TO_TRIGGER_SYNC_FLAG = false;
    }

    private Integer create(String name) throws Exception {
        service.createResource(name, "{\"name\":\"" + name + "\",\"size\":1}");
        return service.getResourceByName(name).getId();
    }

    @Test
    void queriesResources() throws Exception {
        Integer id = create("query-a");
        create("query-b");
        create("other-c");
        assertEquals("query-a", service.getResourceByName("query-a").getName());
        // The lookup is exact: "query" finds nothing, although query-a and query-b start with it.
        assertNull(service.getResourceByName("query"));
        List<ResourceListRespItem> matches = service.getResourceListByPattern("query-");
        // StandInServer lists resources in ascending id order, so the matches come in creation
        // order and other-c is left out.
        assertEquals(List.of("query-a", "query-b"), matches.stream().map(ResourceListRespItem::getName).toList());
        assertEquals(2, service.countResourceByPattern("query-"));
        assertEquals("Online", service.getResourceById(id).getOperationalState());
        assertThrows(Exception.class, () -> service.getResourceById(9999));
    }

    @Test
    void createsResource() throws Exception {
        assertEquals("Online", service.getResourceById(create("created")).getOperationalState());
        assertFalse(AppConstants.NEED_TO_TRIGGER_SYNC_FLAG);
    }

    @Test
    void updatesResourceOffline() throws Exception {
        Integer id = create("updated");
        // StandInServer's PUT replaces the body but keeps id and state. So Offline comes from the
        // update taking the resource offline, and the new name finds the same id.
        service.updateResource("updated", id, "{\"name\":\"renamed\"}");
        assertEquals("Offline", service.getResourceById(id).getOperationalState());
        assertEquals(id, service.getResourceByName("renamed").getId());
        assertFalse(AppConstants.NEED_TO_TRIGGER_SYNC_FLAG);
    }

    @Test
    void deletesResource() throws Exception {
        Integer id = create("deleted");
        service.deleteResource("deleted", id);
        assertNull(service.getResourceByName("deleted"));
        assertFalse(AppConstants.NEED_TO_TRIGGER_SYNC_FLAG);
    }

    @Test
    void setsSyncFlagWhenResourceCannotBeTakenOffline() {
        // Id 9999 does not exist, so the offline step gets a 404. Neither call throws; each sets
        // the flag instead.
        service.updateResource("missing", 9999, "{}");
        assertTrue(AppConstants.NEED_TO_TRIGGER_SYNC_FLAG);
        AppConstants.NEED_TO_TRIGGER_SYNC_FLAG = false;
        service.deleteResource("missing", 9999);
        assertTrue(AppConstants.NEED_TO_TRIGGER_SYNC_FLAG);
    }

    @Test
    void setsSyncFlagOnlyOn503() throws Exception {
        // The status is held in an array so the handler lambda sees each change. createResource is
        // called bare, so it must not throw on any of these replies, and only the 503 sets the
        // flag.
        int[] status = {500};
        HttpServer own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        own.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        own.start();
        System.setProperty("neptune.http.baseUrl", "http://127.0.0.1:" + own.getAddress().getPort());
        try {
            service.createResource("failed", "{}");
            assertFalse(AppConstants.NEED_TO_TRIGGER_SYNC_FLAG);
            status[0] = 201;
            service.createResource("failed", "{}");
            assertFalse(AppConstants.NEED_TO_TRIGGER_SYNC_FLAG);
            status[0] = 503;
            service.createResource("failed", "{}");
            assertTrue(AppConstants.NEED_TO_TRIGGER_SYNC_FLAG);
        } finally {
            own.stop(0);
        }
    }
}
