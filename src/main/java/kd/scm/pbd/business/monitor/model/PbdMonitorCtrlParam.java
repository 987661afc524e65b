package kd.scm.pbd.business.monitor.model;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * What to monitor: the records (targets) of a business object, the operation being done on them, and
 * whether to monitor again when they already have a result.
 */
public class PbdMonitorCtrlParam {

    private String operation;
    private boolean force;
    private String bizObjectNumber;
    private List<DynamicObject> targets = new ArrayList<>();

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public String getBizObjectNumber() {
        return bizObjectNumber;
    }

    public void setBizObjectNumber(String bizObjectNumber) {
        this.bizObjectNumber = bizObjectNumber;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    public void setTargets(List<DynamicObject> targets) {
        this.targets = targets;
    }
}
