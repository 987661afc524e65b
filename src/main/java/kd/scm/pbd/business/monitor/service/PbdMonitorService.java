package kd.scm.pbd.business.monitor.service;

import java.util.List;

import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlParam;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlResult;

/**
 * Monitors records of a business object with the monitor schemes on it and stores their results.
 */
public interface PbdMonitorService {

    /** One control result per target and monitor scheme of the param's business object. */
    List<PbdMonitorCtrlResult> monitorCtrl(PbdMonitorCtrlParam param);
}
