/* Stand-in for the host platform's delete service: removes the matching records from the store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : Store.query(entityName, filters)) {
            count += Store.delete(entityName, record.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
