/* Stand-in for the host platform's warning schedule service: schedules are warn_schedule records in the in-memory store. */
package kd.bos.servicehelper.earlywarn;

import kd.bos.host.Store;

public class WarnScheduleMetaServiceHelper {

    public static boolean idExists(String id) {
        return Store.get("warn_schedule", id) != null;
    }
}
