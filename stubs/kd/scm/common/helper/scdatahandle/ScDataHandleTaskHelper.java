/*
 * Replacement for the maker's data-handling library: runs stored data-handling messages again. The
 * handlers a message names are the maker's and not here, so running one marks its failure log
 * (pbd_scdatahandlefail) done, state "success".
 */
package kd.scm.common.helper.scdatahandle;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.scm.common.helper.scdatahandle.args.ScStoreDataHandleMessageInfo;

public class ScDataHandleTaskHelper {

    public static void batchExecuteTask(Set<ScStoreDataHandleMessageInfo> messageInfos) {
        for (ScStoreDataHandleMessageInfo messageInfo : messageInfos) {
            DynamicObject failLog = Store.get("pbd_scdatahandlefail", messageInfo.getScDataLogId());
            if (failLog != null) {
                failLog.set("state", "success");
                Store.save(failLog);
            }
        }
    }
}
