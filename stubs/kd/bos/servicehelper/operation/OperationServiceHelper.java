/*
 * Stand-in for the host platform's operation service. Save writes the records, given as entities
 * or ids, to the in-memory store; an id with no record fails the operation with a message.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] dataEntitiesOrIds, OperateOption option) {
        if (!"save".equals(operationKey)) {
            throw new UnsupportedOperationException("operation " + operationKey);
        }
        OperationResult result = new OperationResult();
        for (Object item : dataEntitiesOrIds) {
            DynamicObject dataEntity = item instanceof DynamicObject ? (DynamicObject) item : Store.get(entityName, item);
            if (dataEntity == null) {
                result.setSuccess(false);
                result.setMessage("No " + entityName + " record with id " + item + ".");
            } else {
                result.getSuccessPkIds().add(Store.save(dataEntity));
            }
        }
        return result;
    }
}
