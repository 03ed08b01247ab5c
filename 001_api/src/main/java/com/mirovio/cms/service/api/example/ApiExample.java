package com.mirovio.cms.service.api.example;

import com.mirovio.cms.service.api.content.ContentServerClient;
import com.mirovio.cms.service.api.kube.helper.ClusterInfo;
import com.mirovio.cms.service.api.kube.utils.KubeClientUtil;

import java.util.Map;

/**
 * Example use of the library. Arguments: a content path to read, a local file and the content path
 * to upload it to, a kube config file. The content server is at -Dneptune.http.baseUrl.
 */
public final class ApiExample {

    /**
     * Needs four arguments. A missing one throws only when it is reached, so with three arguments
     * the upload has already run before args[3] fails.
     */
    public static void main(String[] args) throws Exception {
        ContentServerClient client = new ContentServerClient();
        System.out.println("File " + args[0] + ": " + client.getFileContent(args[0]));
        client.uploadFileByFileUploader(args[1], args[2]);
        System.out.println("Uploaded " + args[1] + " to " + args[2]);
        System.out.println("Nodes: " + client.getNodesInfo());
        System.out.println("File manager: " + client.invokeFileManager("example", Map.of("action", "list")));
        // false makes args[3] be loaded as the kube config file of a remote cluster, not the local
        // default client.
        System.out.println("Kube client for " + args[3] + ": "
            + KubeClientUtil.getClient(new ClusterInfo(false, args[3])).getBasePath());
        System.out.println("Namespace: " + KubeClientUtil.getNamespace());
    }
}
