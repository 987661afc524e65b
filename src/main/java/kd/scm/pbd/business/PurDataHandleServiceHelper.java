package kd.scm.pbd.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.datahandle.TaskStatusEnum;

/**
 * 采购数据处理服务
 */
public class PurDataHandleServiceHelper {

    private static final String RESULT = "pbd_schandleresult";

    /**
     * Runs the failed subtask of a data-handling result again: its first failed subtask and the
     * result itself are set to doing once more.
     */
    public static void retryPurDataHandle(Long resultId) {
        DynamicObject result = BusinessDataServiceHelper.loadSingle(resultId, RESULT);
        if (result == null) {
            return;
        }
        for (DynamicObject row : result.getDynamicObjectCollection("entryentity")) {
            if (TaskStatusEnum.TASK_FAIL.getValue().equals(row.getString("substatus"))) {
                row.set("substatus", TaskStatusEnum.TASK_DOING.getValue());
                break;
            }
        }
        result.set("status", TaskStatusEnum.TASK_DOING.getValue());
        SaveServiceHelper.update(new DynamicObject[] { result });
    }

    /**
     * Goes on with a failed data-handling result past its failed subtask: the result is doing again;
     * the caller marks the subtask skipped.
     */
    public static void skipPurDataHandle(Long resultId) {
        DynamicObject result = BusinessDataServiceHelper.loadSingle(resultId, RESULT);
        if (result == null) {
            return;
        }
        result.set("status", TaskStatusEnum.TASK_DOING.getValue());
        SaveServiceHelper.update(new DynamicObject[] { result });
    }
}
