/*
 * Carries a resource list reply: getResources gives its items, each with id and name.
 */
package com.mirovio.ctmanager.model.po;

import java.util.List;

public class ResourceListResp {

    private List<ResourceListRespItem> resources;

    public List<ResourceListRespItem> getResources() {
        return resources;
    }

    public void setResources(List<ResourceListRespItem> resources) {
        this.resources = resources;
    }
}
