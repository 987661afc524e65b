/*
 * Stand-in for the host platform's operation service. Save writes the records, given as entities
 * or ids, to the in-memory store; an id with no record fails the operation with a message. Enable
 * and disable set the records' "enable" to "1" or "0".
 */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] dataEntitiesOrIds, OperateOption option) {
        if (!List.of("save", "enable", "disable").contains(operationKey)) {
            throw new UnsupportedOperationException("operation " + operationKey);
        }
        OperationResult result = new OperationResult();
        for (Object item : dataEntitiesOrIds) {
            DynamicObject dataEntity = item instanceof DynamicObject ? (DynamicObject) item : Store.get(entityName, item);
            if (dataEntity == null) {
                result.setSuccess(false);
                result.setMessage("No " + entityName + " record with id " + item + ".");
            } else {
                if (!"save".equals(operationKey)) {
                    dataEntity.set("enable", "enable".equals(operationKey) ? "1" : "0");
                }
                result.getSuccessPkIds().add(Store.save(dataEntity));
            }
        }
        return result;
    }
}
