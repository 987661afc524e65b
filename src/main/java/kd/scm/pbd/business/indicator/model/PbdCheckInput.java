package kd.scm.pbd.business.indicator.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What a check runs on: one record of a business object, with the fields the check item needs.
 */
public class PbdCheckInput {

    private DynamicObject targetObj;
    private String targetFormId;

    public DynamicObject getTargetObj() {
        return targetObj;
    }

    public void setTargetObj(DynamicObject targetObj) {
        this.targetObj = targetObj;
    }

    public String getTargetFormId() {
        return targetFormId;
    }

    public void setTargetFormId(String targetFormId) {
        this.targetFormId = targetFormId;
    }
}
