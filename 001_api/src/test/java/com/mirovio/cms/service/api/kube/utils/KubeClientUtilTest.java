/*
 * Checks that KubeClientUtil gives a client for a local cluster and loads a remote cluster's kube
 * config. It also checks that a missing config fails after waiting, and checks the default
 * namespace.
 */
package com.mirovio.cms.service.api.kube.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mirovio.cms.service.api.kube.helper.ClusterInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KubeClientUtilTest {

    @Test
    void givesDefaultClientForLocalCluster() throws Exception {
        assertNotNull(KubeClientUtil.getLocalClient());
        assertNotNull(KubeClientUtil.getClient(new ClusterInfo(true, null)));
    }

    @Test
    void loadsKubeConfigOfRemoteCluster(@TempDir Path dir) throws Exception {
        // A minimal kube config whose current context names one cluster and a token user. The
        // client's base path must equal that cluster's server URL.
        Path config = Files.writeString(dir.resolve("config"), String.join("\n",
            "apiVersion: v1",
            "clusters: [{name: c, cluster: {server: 'https://127.0.0.1:6443'}}]",
            "users: [{name: u, user: {token: t}}]",
            "contexts: [{name: x, context: {cluster: c, user: u}}]",
            "current-context: x"));
        assertEquals("https://127.0.0.1:6443", KubeClientUtil.getClient(new ClusterInfo(false, config.toString())).getBasePath());
    }

    @Test
    void failsWhenKubeConfigNeverAppears(@TempDir Path dir) {
        // These static settings stay lowered for later tests in the same JVM. Here they make the
        // wait for the absent file end quickly.
        KubeClientUtil.checkIntervalSeconds = 1;
        KubeClientUtil.checkTimeoutSeconds = 2;
        assertThrows(IOException.class, () -> KubeClientUtil.getClient(new ClusterInfo(false, dir.resolve("none").toString())));
    }

    @Test
    void namespaceDefaultsToMkcms() {
        assertEquals("mkcms", KubeClientUtil.getNamespace());
    }
}
