/*
 * Reruns data-handling requests that failed earlier. Under the restored request context it reads
 * every pbd_scdatahandlefail row whose logtype is faillog and state is fail, in ascending id
 * order. Each row's stored JSON config and arguments are rebuilt into a message keyed by that log
 * id. The collected messages go to ScDataHandleTaskHelper.batchExecuteTask as one batch, and rows
 * whose JSON cannot be parsed are logged and left out.
 */
package kd.scm.pbd.formplugin.task;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.scdatahandle.ScDataHandleTaskHelper;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleArgs;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleConfig;
import kd.scm.common.helper.scdatahandle.args.ScStoreDataHandleMessageInfo;

public class ScDataHandleFailTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ScDataHandleFailTask.class);

    @Override
    public void execute(RequestContext request, Map<String, Object> params) throws KDException {
        // Restores the passed request context before any query runs; the query below also takes
        // its trace id from this context.
        RequestContextCreator.restoreForMQ(request);
        log.info("kd.scm.common.helper.scdatahandle.task.ScDataHandleTask execute begin ---------");
        QFilter qFilter = new QFilter("logtype","=", "faillog");
        QFilter stateQfilter = new QFilter("state", "=", "fail");
        // A LinkedHashSet keeps the messages in the order the query returns them, so the batch
        // receives them in ascending id order.
        Set<ScStoreDataHandleMessageInfo> scStoreDataHandleMessageInfos = new LinkedHashSet<>(80);
        // Try-with-resources closes the DataSet once every row has been read, before the batch
        // starts.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(request.getTraceId(), "pbd_scdatahandlefail", "id,params_tag,config_tag", new QFilter[]{qFilter, stateQfilter}, "id")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // The try sits inside the loop, so one row with unreadable JSON drops only that
                // row and every other row still reaches the batch.
                try {
                    // 失败日志id
                    String scDataLogId = row.getString("id");
                    String config = row.getString("config_tag");
                    // config_tag and params_tag hold JSON for ScDataHandleConfig and
                    // ScDataHandleArgs, and fastjson maps each one back onto its class.
                    ScDataHandleConfig scDataHandleConfig = JSONObject.parseObject(config, ScDataHandleConfig.class);
                    // 参数
                    String param = row.getString("params_tag");
                    ScDataHandleArgs scDataHandleArgs = JSONObject.parseObject(param, ScDataHandleArgs.class);
                    // 构建默认的目标
                    ScStoreDataHandleMessageInfo scStoreDataHandleMessageInfo = new ScStoreDataHandleMessageInfo(scDataLogId);
                    // 设置默认的目标
                    scStoreDataHandleMessageInfo.setScDataHandleConfig(scDataHandleConfig);
                    // 设置参数
                    scStoreDataHandleMessageInfo.setScDataHandleArgs(scDataHandleArgs);
                    scStoreDataHandleMessageInfos.add(scStoreDataHandleMessageInfo);
                } catch (Throwable throwable) {
                    log.error("存在无法反序列化的实体，但是不影响可以正常序列化的请求执行" + throwable.getMessage());
                }
            }
        }
        // When no failed log exists or no row could be parsed, the helper is not called at all.
        if (!scStoreDataHandleMessageInfos.isEmpty()) {
            ScDataHandleTaskHelper.batchExecuteTask(scStoreDataHandleMessageInfos);
        }
        log.info("kd.scm.common.helper.scdatahandle.task.ScDataHandleTask execute end ---------");
    }
}
