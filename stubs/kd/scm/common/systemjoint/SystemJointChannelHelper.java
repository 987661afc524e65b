/* Replacement for the maker's shared helper of connected systems: the default joint channel is the store's "sc_datachannel" record marked "isdefault". */
package kd.scm.common.systemjoint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class SystemJointChannelHelper {

    public static DynamicObject getDefaultJointChannelData() {
        List<DynamicObject> channels = Store.query("sc_datachannel", new QFilter("isdefault", "=", true));
        return channels.isEmpty() ? null : channels.get(0);
    }
}
