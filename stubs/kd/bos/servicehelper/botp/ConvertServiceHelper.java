/*
 * Stand-in for the host platform's conversion service. A push needs an enabled route, a store
 * record of "botp_convertrule" with its "source", "target" and "enable"; each selected source
 * record is then copied into a new target record, which is saved.
 */
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ConvertServiceHelper {

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        if (Store.query("botp_convertrule", new QFilter("source", "=", source).and("target", "=", target).and("enable", "=", true)).isEmpty()) {
            result.getBillReports().add(new SourceBillReport("No enabled conversion route from " + source + " to " + target + ". "));
            return result;
        }
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject record = Store.get(source, row.getPrimaryKeyValue());
            DynamicObject copy = new DynamicObject(EntityMetadataCache.getDataEntityType(target));
            record.getDataEntityType().getProperties().forEach(property -> copy.set(property.getName(), record.get(property.getName())));
            copy.set("id", 0L);
            result.getTargetBillIds().add(Store.save(copy));
        }
        return result;
    }
}
