package kd.scm.pbd.business.monitor;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Monitor scheme helpers: the risk level of a score, the schedule plan of a scheme, and the bill
 * register and control scheme of a business object.
 */
public class PbdMonitorSchemeHelper {

    /**
     * The risk level (bd_evagrade) of the band of the risk level score scheme (pbd_risklevelscore)
     * that holds the score, valuefrom &lt;= score &lt; valueto; null when no band holds it.
     */
    public static DynamicObject getDynamicObjectResult(Long riskLevelScoreId, BigDecimal score) {
        DynamicObject riskLevelScore = BusinessDataServiceHelper.loadSingle(riskLevelScoreId, "pbd_risklevelscore");
        if (riskLevelScore == null || score == null) {
            return null;
        }
        for (DynamicObject band : riskLevelScore.getDynamicObjectCollection("entryentity")) {
            BigDecimal valueFrom = band.getBigDecimal("valuefrom");
            BigDecimal valueTo = band.getBigDecimal("valueto");
            if (valueFrom != null && valueTo != null && score.compareTo(valueFrom) >= 0 && score.compareTo(valueTo) < 0) {
                return band.getDynamicObject("risklevel");
            }
        }
        return null;
    }

    /** Whether the schedule plan (sch_schedule) of the monitor scheme still exists. */
    public static boolean isExistSchedule(Long monitorSchemeId, String scheduleId) {
        return QueryServiceHelper.exists("sch_schedule", new QFilter[] {new QFilter("id", "=", scheduleId)});
    }

    /** The bill register (pbd_billregister) of the business object (bos_entityobject id); null when it has none. */
    public static Long getBillentity(String bizObjectId) {
        DynamicObject billRegister = QueryServiceHelper.queryOne("pbd_billregister", "id",
                new QFilter[] {new QFilter("billentity", "=", bizObjectId)});
        return billRegister == null ? null : billRegister.getLong("id");
    }

    /** The control scheme (pbd_scheme) of the bill register; null when it has none. */
    public static Long getPbdscheme(Long billRegisterId) {
        DynamicObject scheme = billRegisterId == null ? null
                : QueryServiceHelper.queryOne("pbd_scheme", "id", new QFilter[] {new QFilter("billentity", "=", billRegisterId)});
        return scheme == null ? null : scheme.getLong("id");
    }
}
