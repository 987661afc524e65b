package kd.scm.pbd.business;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 变更字段对比服务
 */
public class PbdChangeFieldCompareServiceHelper {

    /**
     * Compares a change bill with the record it changes, named by the bill's sourcebilltype (entity)
     * and sourcebillid: "link" is the record's number, "fieldmap" each header field of the record's
     * entity (key to display name) and "newData" the record as it stands now. The map is empty when
     * the bill names no record or the record is gone.
     */
    public static Map<String, Object> getDataMap(DynamicObject changeBill) {
        Map<String, Object> dataMap = new HashMap<>(4);
        String entityName = changeBill.getString("sourcebilltype");
        long sourceBillId = changeBill.getLong("sourcebillid");
        if (StringUtils.isBlank(entityName) || sourceBillId == 0L) {
            return dataMap;
        }
        DynamicObject newData = BusinessDataServiceHelper.loadSingle(sourceBillId, entityName);
        if (newData == null) {
            return dataMap;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, String> fieldMap = new LinkedHashMap<>(16);
        for (IDataEntityProperty field : entityType.getAllFields().values()) {
            if (field.getParent() == entityType) {
                fieldMap.put(field.getName(), field.getDisplayName().getLocaleValue());
            }
        }
        dataMap.put("link", newData.getString("number"));
        dataMap.put("fieldmap", fieldMap);
        dataMap.put("newData", newData);
        return dataMap;
    }
}
