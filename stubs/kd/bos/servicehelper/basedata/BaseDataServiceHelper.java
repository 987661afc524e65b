/*
 * Stand-in for the host platform's base data service. An organisation sees the base data it
 * created and the base data that names no creating organisation (createorg).
 */
package kd.bos.servicehelper.basedata;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        Object[] ids = Store.query(entityName).stream()
                .filter(record -> record.get("createorg") == null || Long.valueOf(record.getLong("createorg")).equals(orgId))
                .map(record -> record.getPkValue()).toArray();
        return new QFilter("id", "in", ids);
    }
}
