/*
 * Lets the user edit an ordered list of sort fields in a dialog and returns the result to the
 * parent page. afterCreateNewData fills the "field" combo, either from a caption list passed as
 * custom param "comboItems" or from the entity's own properties, then loads earlier sorts from
 * "largeTextValue" into the entry rows. On OK, closeAndReturnData walks the rows, stops with a
 * KDBizException when a field repeats, and defaults a blank sort type to ascending. It returns
 * JSON under "data_tag" and a readable summary from tranSortFields and getSortTypeDesc under
 * "data_desc". Cancel closes the dialog without returning data.
 */
package kd.scm.pbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.FieldSort;

/**
 * @description:字段排序设置
 */
public class PbdFieldSortPlugin extends AbstractFormPlugin {

    private final static String SORTTYPE = "sorttype";
    private final static String FIELD = "field";
    private static final String ENTRYENTITY = "entryentity";
    private static final String BOS_FORM_BUSINESS = "bos-form-business";

    /**
     * 获取实体Id
     */
    private String getEntityId(){
        // The custom param "entityId" is a form id, and its form config gives the entity type id
        // used for metadata lookups; callers reach this only when the "comboItems" list is blank
        // or empty.
        String entityId = (String)this.getView().getFormShowParameter().getCustomParams().get("entityId");
        return FormMetadataCache.getFormConfig(entityId).getEntityTypeId();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click handles both keys, but only after they are registered here.
        this.addClickListeners(new String[]{"btnok", "btncancel"});
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 控制字段的下拉选项
        String comboItemsJson = (String) this.getView().getFormShowParameter().getCustomParam("comboItems");
        List<ComboItem> comboItems;
        if (StringUtils.isNotBlank(comboItemsJson)) {
            // 业务控件使用了下拉动态标题时，会手动传入下拉
            comboItems = SerializationUtils.fromJsonStringToList(comboItemsJson, ComboItem.class);
        } else {
            // 其他场景使用实体字段做下拉选项
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.getEntityId());
            // Sized to the property count, which is an upper bound because some properties are
            // skipped below.
            comboItems = new ArrayList<>(dataEntityType.getProperties().size());

            for (IDataEntityProperty property : dataEntityType.getProperties()) {
                // Picture and single or multi basedata properties are left out, so they can never
                // be chosen as sort fields.
                if (property == null || property instanceof PictureProp || property instanceof BasedataProp
                        || property instanceof MulBasedataProp) {
                    continue;
                }
                // Properties without a display name are also dropped; the caption is the display
                // name, and the value stored in a row is the property name.
                if (StringUtils.isNotBlank(property.getDisplayName())) {
                    comboItems.add(new ComboItem(property.getDisplayName(), property.getName()));
                }
            }
        }


        ComboEdit comboEdit = (ComboEdit) this.getControl(FIELD);
        comboEdit.setComboItems(comboItems);

        // Earlier sorts arrive as a JSON list of FieldSort; when it is blank, the entry keeps its
        // default rows.
        String fieldSortsJson = (String) this.getView().getFormShowParameter().getCustomParam("largeTextValue");
        if (StringUtils.isNotBlank(fieldSortsJson)) {
            List<FieldSort> fieldSorts = SerializationUtils.fromJsonStringToList(fieldSortsJson, FieldSort.class);

            // Empty default rows are removed before loading; an empty list then returns with the
            // entry cleared of blank rows.
            this.getModel().clearNoDataRow();
            if (fieldSorts.isEmpty()) {
                return;
            }

            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, fieldSorts.size());

            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYENTITY);
            int i = 0;
            // The n-th sort is written into the n-th row of the entry, counting from 0.
            for (FieldSort fieldSort : fieldSorts) {
                dynamicObjectCollection.get(i).set(FIELD, fieldSort.getFieldName());
                dynamicObjectCollection.get(i).set(SORTTYPE, fieldSort.getSortType());
                i++;
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Lowercasing with Locale.ENGLISH keeps the key match independent of the default locale.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "btnok":
                this.closeAndReturnData();
                break;
            case "btncancel":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 返回值给父页面
     */
    private void closeAndReturnData() {
        // fields records the names already seen so that repeats can be detected; rows with a blank
        // field are skipped, and the output keeps row order.
        List<FieldSort> multiSortFields = new ArrayList();
        List<String> fields = new ArrayList();
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (StringUtils.isNotBlank(dynamicObject.getString(FIELD))) {
                String field = dynamicObject.getString(FIELD);
                // Example: rows "a", "b", "a" pass the first two, and the third throws, so nothing
                // is returned and the dialog stays open.
                if (!fields.contains(field)) {
                    fields.add(field);
                }
                else {
                    // 获取显示名称
                    List<ComboItem> comboItems = this.getComboItems();
                    // The raw field name is the fallback caption; it is replaced by the matching
                    // combo caption, or by the entity property's display name when no caption list
                    // was passed.
                    LocaleString fieldName = new LocaleString(dynamicObject.getString(FIELD));
                    if (!comboItems.isEmpty()) {
                        for (ComboItem comboItem : comboItems) {
                            if (StringUtils.equals(comboItem.getValue(), field)) {
                                fieldName = comboItem.getCaption();
                            }
                        }
                    } else {
                        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.getEntityId());
                        fieldName = dataEntityType.findProperty(field).getDisplayName();
                    }

                    throw new KDBizException(String.format(ResManager.loadKDString("%s字段排序重复，请删除重复字段。", "PbdFieldSortPlugin_0", BOS_FORM_BUSINESS, new Object[0]), fieldName));
                }
                // The sort type is stored as an enum constant name and parsed with
                // SortType.valueOf; a blank value becomes ASC.
                String sortStr = dynamicObject.getString(SORTTYPE);
                if (StringUtils.isNotBlank(sortStr)) {
                    multiSortFields.add(new FieldSort(field, SortType.valueOf(sortStr)));
                } else {
                    multiSortFields.add(new FieldSort(field, SortType.ASC));
                }
            }
        }

        Map<String, Object> returnData = new HashMap<String, Object>();
        // data_tag carries the machine-readable JSON list, and data_desc carries the localized
        // text for display.
        returnData.put("data_tag", SerializationUtils.toJsonString(multiSortFields));
        returnData.put("data_desc", tranSortFields(multiSortFields));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }


    /**
     * 获取排序字段
     */
    private List<ComboItem> getComboItems() {
        // Returns an empty list when the param is blank; callers take an empty list to mean that
        // entity metadata supplies the captions.
        String comboItemsJson = (String) this.getView().getFormShowParameter().getCustomParam("comboItems");
        List<ComboItem> comboItems = new ArrayList<>();
        if (StringUtils.isNotBlank(comboItemsJson)) {
            comboItems = SerializationUtils.fromJsonStringToList(comboItemsJson, ComboItem.class);
        }
        return comboItems;
    }

    /**
     * 翻译字段
     */
    private String tranSortFields(List<FieldSort> multiSortFields) {
        // Example: sorts (name, ASC), (qty, DESC) with captions "Name" and "Qty" give "Name " plus
        // the ascending text, then ";", then "Qty " plus the descending text. A field with no
        // matching caption or property is left out of the text.
        List<ComboItem> comboItems = this.getComboItems();

        List<String> descs = new ArrayList<>();
        if (!comboItems.isEmpty()) {
            for (FieldSort fieldSort : multiSortFields) {
                // Each matching combo item adds an entry, so two items that share a value would
                // both be appended.
                for (ComboItem comboItem : comboItems) {
                    if (StringUtils.equals(comboItem.getValue(), fieldSort.getFieldName())) {
                        descs.add(comboItem.getCaption().getLocaleValue() + ' ' + getSortTypeDesc(fieldSort.getSortType()));
                    }
                }
            }
        } else {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.getEntityId());
            DataEntityPropertyCollection properties = dataEntityType.getProperties();

            for (FieldSort fieldSort : multiSortFields) {
                IDataEntityProperty property = properties.get(fieldSort.getFieldName());
                if (property != null) {
                    descs.add(property.getDisplayName().getLocaleValue() + ' ' + getSortTypeDesc(fieldSort.getSortType()));
                }
            }
        }


        return StringUtils.join(descs.toArray(), ";");
    }

    /**
     * 翻译排序规则
     */
    private String getSortTypeDesc(SortType sortType) {
        // Types are compared by their numeric value; any type other than ASC or DESC yields empty
        // text, which leaves only the caption and a trailing space.
        if (SortType.ASC.getValue() == sortType.getValue()) {
            return ResManager.loadKDString("升序", "PbdFieldSortPlugin_1", "scm-pbd-formplugin", new Object[0]);
        }else if (SortType.DESC.getValue() == sortType.getValue()) {
            return ResManager.loadKDString("降序", "PbdFieldSortPlugin_2", "scm-pbd-formplugin", new Object[0]);
        }else{
            return "";
        }

    }
}
