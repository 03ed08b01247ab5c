/*
 * A single resource read by id, keeping only its operationalState, such as Online or Offline.
 */
package com.mirovio.ctmanager.model.po;

public class ResourceResp {

    private String operationalState;

    public String getOperationalState() {
        return operationalState;
    }

    public void setOperationalState(String operationalState) {
        this.operationalState = operationalState;
    }
}
