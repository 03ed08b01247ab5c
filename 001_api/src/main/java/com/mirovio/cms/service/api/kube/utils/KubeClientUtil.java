/*
 * Creates Kubernetes ApiClient instances, either from the default configuration or from a given
 * cluster's kubeconfig file, and reports the namespace to use. For a non-local cluster getClient
 * polls at a fixed interval for the kubeconfig file to exist before loading it. If the file does
 * not appear within the timeout, getClient throws IOException.
 */
package com.mirovio.cms.service.api.kube.utils;

import com.mirovio.cms.service.api.kube.helper.ClusterInfo;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.util.Config;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * utility class to get kube client.
 *
 */
public final class KubeClientUtil {

    /**
     * Read on each wait, so a change applies to the next getClient call; with the defaults of 10
     * and 300 the file is checked 30 times over about 300 seconds.
     */
    protected static int checkIntervalSeconds = 10;
    protected static int checkTimeoutSeconds = 300;

    /**
     * Throws so that even reflective construction fails.
     */
    private KubeClientUtil() throws IllegalAccessException {
        throw new IllegalAccessException("Suppress default constructor noninstantiable");
    }

    public static ApiClient getLocalClient() throws IOException {
        return getClient(null);
    }

    public static ApiClient getClient(ClusterInfo clusterInfo) throws IOException {
        ApiClient client;
        if (clusterInfo == null || clusterInfo.isLocal()) {
            // instantiate default client
            client = Config.defaultClient();
        } else {
            String kubeConfigPath = clusterInfo.getKubeConfig();

            // wait for the kube config file of the cluster to appear
            try {
                if (checkKubeConfigExistWithRetry(kubeConfigPath, checkTimeoutSeconds)) {
                    // Load the cluster's kubeconfig file.
                    client = Config.fromConfig(kubeConfigPath);
                } else {
                    throw new IOException(String.format("Instance ApiClient failed for kube config file does not exist. File path: %s", kubeConfigPath));
                }
            } catch (InterruptedException e) {
                // reset interrupted flag
                Thread.currentThread().interrupt();
                // instantiate client as possible
                client = Config.fromConfig(kubeConfigPath);
            }

        }

        return client;
    }

    private static boolean checkKubeConfigExistWithRetry(String path, int waitTime) throws InterruptedException {
        // Also ends the recursion: each call subtracts checkIntervalSeconds, and once the
        // remaining time is zero or less the result is false without a final check; e.g. 300
        // counts down 290, ..., 10, 0.
        if ( StringUtils.isEmpty(path) || waitTime <= 0) {
            return false;
        }

        // instantiate File object for the path
        File file = new File(path);
        if (file.exists()) {
            return true;
        }

        // Each retry is a new recursive call, so the stack grows by one frame per interval, 31
        // frames with the defaults.
        TimeUnit.SECONDS.sleep(checkIntervalSeconds);
        return checkKubeConfigExistWithRetry(path, waitTime - checkIntervalSeconds);

    }

    public static String getNamespace() {
        // Falls back to mkcms when the variable is unset or empty.
        return StringUtils.defaultIfEmpty(System.getenv("KUBERNETES_NAMESPACE"), "mkcms");
    }
}
