/*
 * Bill-form plugin that keeps a table configuration in step with its chosen business object
 * ("bizobject"). When data is bound or the object changes, it loads that object's property map,
 * also storing it in the page cache. It fills the five field-key dropdowns from the map and points
 * the filter grid at the object's number, restoring saved filter JSON from "condition_tag" or
 * "condition". Picking a field in a merge, split or sum entry row copies the key and its cached
 * display name into that row and derives a parameter type code. On save, the grid's current
 * condition is serialized back into "condition_tag".
 */
package kd.scm.pbd.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.common.util.CommonMetadataUtil;
import kd.scm.pbd.common.utils.MultiTypeEditUtils;

public class PbdTableConfigEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object bizObject = getModel().getValue("bizobject"); //实体
        // Setting the grid's entity number before binding gives the grid the chosen entity's
        // fields, so afterBindData can then put the saved condition into it.
        if (null != bizObject) {
            setEntityNumber(((DynamicObject) bizObject).getString("number"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object bizObject = getModel().getValue("bizobject"); //实体
        if(null!=bizObject){//初始化下拉列表
            // getPropertiesMap also writes every key-to-name pair into the page cache, which
            // propertyChanged later reads to fill the *fieldname columns.
            Map<String, String> propertiesMap = getPropertiesMap((DynamicObject)bizObject);
            if(null!=propertiesMap){
                setNodeFieldsVal(propertiesMap, "mergefieldkey");
                setNodeFieldsVal(propertiesMap, "splitfieldkey");
                setNodeFieldsVal(propertiesMap, "sumfieldkey");
                setNodeFieldsVal(propertiesMap, "groupkey");
                setNodeFieldsVal(propertiesMap, "groupname");
                // The saved condition is restored only when a business object is set and its
                // property map was loaded.
                FilterCondition condition = loadCondition();
                if (null != condition) {
                    FilterGrid filterGrid = this.getView().getControl("filtergridap");//过滤条件列表名
                    if (null != filterGrid) {
                        filterGrid.SetValue(condition);
                    }
                }
            }
        }
        //这里主要是先加载一遍合并表格参数类型
        DynamicObjectCollection cols = this.getModel()
                .getEntryEntity("mergeentryentity");

        // Only rows whose parameter type is still empty are derived from their field key, so types
        // already stored are not recomputed on each open; setParamType returns early for rows with
        // no field key.
        for (int i = 0; i < cols.size(); i++) {
            DynamicObject col = cols.get(i);
            String mergeparamtype = col.getString("mergeparamtype");
            if (StringUtils.isEmpty(mergeparamtype)) {
                String field = col.getString("mergefieldkey");
                setParamType(field, "mergeparamtype", i);
            }
        }
        //同进行拆分参数类型参数控制
        DynamicObjectCollection splitcols = this.getModel()
                .getEntryEntity("splitentryentity");

        for (int i = 0; i < splitcols.size(); i++) {
            DynamicObject col = splitcols.get(i);
            String splitparamtype = col.getString("splitparamtype");
            if (StringUtils.isEmpty(splitparamtype)) {
                String field = col.getString("splitfieldkey");
                setParamType(field, "splitparamtype", i);
            }
        }
        //再处理进行合计字段参数类型
        DynamicObjectCollection sumcols = this.getModel()
                .getEntryEntity("sumentryentity");

        for (int i = 0; i < sumcols.size(); i++) {
            DynamicObject col = sumcols.get(i);
            String sumparamtype = col.getString("sumparamtype");
            if (StringUtils.isEmpty(sumparamtype)) {
                String field = col.getString("sumfieldkey");
                setParamType(field, "sumparamtype", i);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        // The event source must be an AbstractOperate for the operation key to be read here.
        String opKey =((AbstractOperate)evt.getSource()).getOperateKey();
        switch (opKey){
            case "save":
                //获取filtergridap的过滤条件的值
                FilterGrid filterGrid = getView().getControl("filtergridap");
                FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
                FilterCondition condition = filterGridState.getFilterCondition();
                String filter = "";
                // With no condition an empty string is stored, so loadCondition later falls back
                // to the "condition" field.
                if (condition != null) {
                    filter = SerializationUtils.toJsonString(condition);
                }
                getModel().setValue("condition_tag",filter);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //先获取值被修改属性名
        String proName = e.getProperty().getName();
        // Only the first entry of the change set is read, so a change touching several rows is
        // handled for its first row alone.
        ChangeData[] changeData = e.getChangeSet();
        Object newVal = changeData[0].getNewValue();//新的值
        int rowIndex = changeData[0].getRowIndex();
        switch (proName){
            case "bizobject":
                //当前是实体改变触发的初始化节点值
                //这里需要将实体编码进行跟新，
                List<String> fieldKeyList = new ArrayList<>(4);
                fieldKeyList.add("mergefieldkey");
                fieldKeyList.add("splitfieldkey");
                fieldKeyList.add("sumfieldkey");
                fieldKeyList.add("groupkey");
                fieldKeyList.add("groupname");

                // The instanceof test already rejects null, so any non-object value is treated
                // like a cleared field.
                if(null!=newVal&&newVal instanceof DynamicObject){
                    DynamicObject bizNode = (DynamicObject)newVal;
                    Map<String, String> propertiesMap = getPropertiesMap(bizNode);
                    if(null!=propertiesMap){
                        // Each of the five dropdowns receives items built from the same property
                        // map.
                        for (String fieldKey : fieldKeyList) {
                            setNodeFieldsVal(propertiesMap, fieldKey);
                        }
                        setEntityNumber(bizNode.getString("number"));
                    }
                }else{//说明当前为空值，那么将下拉项置空
                    for (String fieldKey : fieldKeyList) {
                        getModel().setValue(fieldKey, null);
                        ComboEdit fieldsCombo = this.getView().getControl(fieldKey);
                        if(null!=fieldsCombo){
                            fieldsCombo.setComboItems(null);
                        }
                    }
                }
                break;
            // Example: choosing "entry.qty" puts "entry.qty" into mergeprokey, the cached name for
            // "entry.qty" into mergefieldname, and the type code derived for "qty" into
            // mergeparamtype on the same row.
            case "mergefieldkey":
                getModel().setValue("mergeprokey", newVal, rowIndex);//用于合并表格，进行合并字段业务处理
                // The name comes from the page cache filled by getPropertiesMap; a null newVal
                // becomes the key "null" here.
                getModel().setValue("mergefieldname", getPageCache().get(String.valueOf(newVal)), rowIndex);//用于进行根据选中项进行取值
                setParamType(String.valueOf(newVal),"mergeparamtype",rowIndex);
                break;
            case "splitfieldkey":
                getModel().setValue("splitprokey", newVal, rowIndex);//用于合并表格，进行拆分字段业务处理
                getModel().setValue("splitfieldname", getPageCache().get(String.valueOf(newVal)), rowIndex);//用于进行根据选中项进行取值
                setParamType(String.valueOf(newVal),"splitparamtype",rowIndex);
                break;
            case "sumfieldkey":
                getModel().setValue("sumprokey", newVal, rowIndex);//用于汇总字段的规则
                getModel().setValue("sumfieldname", getPageCache().get(String.valueOf(newVal)), rowIndex);//用于进行根据选中项进行取值
                setParamType(String.valueOf(newVal),"sumparamtype",rowIndex);
            default:
                break;
        }
    }
    /**
     * Writes into column paramPro of the given row the type code of the field named by fieldKey,
     * looked up in the property-type map for the current business object; an empty fieldKey leaves
     * the column unchanged.
     */
    private void setParamType(String fieldKey ,String paramPro,int rowIndex){
        DynamicObject bizObject = getModel().getDataEntity().getDynamicObject("bizobject");
        String entityName="";
        if(null!=bizObject) {
             entityName = bizObject.getString("number");
        }
        if(StringUtils.isEmpty(fieldKey)) {
            return ;
        }
        //从缓存中获取字段类型
        Map<String, String> proTypeMap = CommonMetadataUtil.getProMapFromPageCache(this.getView(), entityName, "protype", null);
        // Only the part after the first dot is used as the lookup key, so "entry.qty" is looked up
        // as "qty".
        Map<String, String> fieldMap = getFiledName(fieldKey);
        String fieldName = fieldMap.get("fieldname");
        String fieldType = getParamTypeValue(proTypeMap, fieldName);
        getModel().setValue(paramPro, fieldType, rowIndex);
    }

    /**
     * Maps a property's stored type to a parameter type code through MultiTypeEditUtils; a field
     * missing from the map, or a type with no code, gives "0".
     */
    private String getParamTypeValue(Map<String, String> proTypeMap,String fieldName){
        String fieldType = "";
        String proType = proTypeMap.get(fieldName);
        if(Objects.nonNull(proType)) {
            fieldType = MultiTypeEditUtils.getFieldType(proType);
        }
        if(StringUtils.isEmpty(fieldType)){
            fieldType = "0";
        }
        return fieldType;
    }
    /**
     * 方法描述：拆分属性名，得到字段名及分录标识
     * @param fieldName
     * @return java.util.Map<java.lang.String,java.lang.String>
     */
    public Map<String, String> getFiledName(String fieldName) {
        Map<String, String> resultMap = new HashMap<>(16);
        String[] parts = fieldName.split("\\.");//KHQD.{seq|abtype}
        if (parts.length == 1) {//当属性内容没有"."那么一般是单据头
            resultMap.put("fieldname", parts[0]);
        } else {//有"."，那么是分录获取数据包
            resultMap.put("fieldname", parts[1]);
            resultMap.put("entitykey", parts[0]);
        }
        return resultMap;}
    /**
     *
     * 方法描述：根据实体属性集，设置表格参数下拉列表
     * @param propertiesMap
     * @param fieldKey
     * @return void
     */
    private void setNodeFieldsVal(Map<String, String> propertiesMap,String fieldKey){
        // A new item list is built on each call, so each dropdown gets its own list from the same
        // map.
        List<ComboItem> combList = CommonMetadataUtil.buildPropComboItems(propertiesMap);
        ComboEdit fieldsCombo = this.getView().getControl(fieldKey);
        if(null!=fieldsCombo){
            fieldsCombo.setComboItems(combList);
        }
    }

    /**
     * 方法描述：根据实体对象获取当前的实体属性
     * @param entityObject
     * @return Map<String,String>
     */
    private Map<String,String> getPropertiesMap(DynamicObject entityObject){
        if (Objects.isNull(entityObject)) {
            return null;
        }
        String number = entityObject.getString("number");
        Map<String, String> propertiesMap =  CommonMetadataUtil.getAllProMap(number, true, true);
        // "id" is added so the id property can be chosen and has a cached name like the other
        // keys.
        propertiesMap.put("id","id");
        // Every entry of the map goes into the page cache under its own key, which is how
        // propertyChanged finds a display name from a selected key.
        getPageCache().put(propertiesMap);
        return propertiesMap;
    }
    public void setEntityNumber(String entityNumber) {
        FilterGrid filterGrid = this.getView().getControl("filtergridap");//过滤条件列表名
        if (null != filterGrid) {
            filterGrid.setEntityNumber(entityNumber);
            filterGrid.bindData(null);//此处为重点，不赋值，过滤列表会显示不出来
        }
    }
    public FilterCondition loadCondition() {
        // "condition_tag" takes priority; "condition" is read only when the tag is blank.
        Object content = this.getModel().getValue("condition_tag");
        if (StringUtils.isBlank(content))
            content = this.getModel().getValue("condition");
        if (StringUtils.isBlank(content))
            return null;
        String filter = String.valueOf(content);
        // Trimmed text of four characters or fewer, such as "{}", gives no condition instead of
        // being parsed.
        if (!StringUtils.isBlank(filter) && !filter.equals("") && filter.trim().length() > 4) {
            return SerializationUtils.fromJsonString(filter,FilterCondition.class);
        }
        return null;
    }
}
