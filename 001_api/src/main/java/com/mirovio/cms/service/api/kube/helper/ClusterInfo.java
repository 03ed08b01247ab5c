package com.mirovio.cms.service.api.kube.helper;

/**
 * The cluster a kube client is made for: the local one, or a remote one with its kube config file.
 *
 */
public class ClusterInfo {

    private final boolean local;

    private final String kubeConfig;

    /**
     * Nothing is checked here. The tests pass a null kubeConfig for a local cluster.
     */
    public ClusterInfo(boolean local, String kubeConfig) {
        this.local = local;
        this.kubeConfig = kubeConfig;
    }

    public boolean isLocal() {
        return local;
    }

    public String getKubeConfig() {
        return kubeConfig;
    }
}
