package kd.scm.pbd.business.monitor.service;

import kd.scm.pbd.business.indicator.model.PbdCheckInput;
import kd.scm.pbd.business.monitor.model.PbdCheckItem;
import kd.scm.pbd.business.monitor.model.PbdCheckItemResult;

/**
 * Checks one record of a business object with a check item; one implementation per check item type.
 */
public interface PbdCheckService {

    PbdCheckItemResult check(PbdCheckItem checkItem, PbdCheckInput checkInput);
}
