/*
 * Builds the card option form at runtime from a card template whose id arrives as the custom
 * parameter cardTplId. Controls are cloned from template controls in the pbd_card_option form
 * metadata, and createConfigItems turns the template's option items into a keyed map of control
 * metadata. Each framework event rebuilds that same map on its own: loadCustomControlMetas adds
 * layout, getEntityType registers fields and entry collections on a cloned entity type, and
 * onGetControl and beforeBindData supply runtime controls. Values come in from a pbd_cardcomp
 * parent through bindCardOptionItems in write mode. They go back to the parent through a callback
 * operation in read mode after binding, row deletion or any property change.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.scm.common.control.PbdLargeTextEdit;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.pbd.business.card.PbdCardUtil;
import kd.scm.pbd.business.card.builder.PbdCardModelBuilder;
import kd.scm.pbd.business.card.model.PbdCardOptionItem;
import kd.scm.pbd.business.card.model.PbdCardOptionalTypeEnum;
import kd.scm.pbd.business.card.model.PbdCardTpl;
import kd.scm.pbd.business.card.model.PbdOptionalConfig;
import kd.scm.pbd.business.card.model.PbdSimpleOptionalItem;

/**
 * 选配卡片选配项动态配置动态表单.<br>
 * <p>
 * 卡片选配项表单全动态化, 根据 formparam 参数, 动态解析生成控件
 * <p>
 * 动态表单核心api说明
 * 参考: {@link kd.bos.form.plugin.AbstractFormPlugin#loadCustomControlMetas(LoadCustomControlMetasArgs)}
 * 利用<code>loadCustomControlMetas->getEntityType->onGetControl</code>三大事件, <b>覆盖预置数据和控件定义</b>
 * 关键代码(动态表单控件概念): <code>createConfigItems(cardOptionItems, getKeyItemMap())</code>
 * <p>
 * JSONObject仅用于clone模板控件
 */
public class PbdCardOptionPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(PbdCardOptionPlugin.class);
    /**
     * Custom parameter key for the template id; its value is read as a String and parsed with
     * Long.valueOf, so a non-numeric value throws NumberFormatException in every event that reads
     * it.
     */
    public static final String PARAM_CARD_TPL_ID = "cardTplId";
    /**
     * Custom parameter key naming the operation invoked on the parent view to hand back values;
     * when it is blank, updateParentModel sends nothing.
     */
    public static final String PARAM_CALLBACK_OP = "callBackOp";
    /**
     * 卡片选配项绑定数据
     */
    public static final String CARD_OPTION_ITEMS_WITH_VALUE = "CardOptionItemsWithValue";

    /**
     * Adds the dynamic controls to the form layout at metadata load time; when no template id is
     * given, nothing is added and the form keeps its designed layout.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        String cardTplId = (String) formShowParameter.getCustomParam(PARAM_CARD_TPL_ID);
        if (StringUtils.isNotBlank(cardTplId)) {
            // An empty value string is passed here, so the template's own option items are used as
            // they are, without values from the parent page.
            PbdCardTpl cardTpl = getCardTpl(Long.valueOf(cardTplId), "");
            Map<String, ControlAp<?>> keyItemMap = getKeyItemMap();
            // 获取容器
            FlexPanelAp flexPanelAp = (FlexPanelAp) keyItemMap.get("flex_dynamic_config");
            // 选配项配置
            Map<String, ControlAp<?>> key2ControlMap = createConfigItems(cardTpl.getCardOptionItems(), keyItemMap);
            // 本级
            for (ControlAp<?> controlAp : key2ControlMap.values()) {
                // Two passes over the same map: plain field controls are added to the panel first
                // and entry grids second, so every grid follows every simple field whatever order
                // the template lists them in.
                if (!(controlAp instanceof EntryAp)) {
                    flexPanelAp.getItems().add(controlAp);
                }
            }
            // 分录
            for (ControlAp<?> controlAp : key2ControlMap.values()) {
                if (controlAp instanceof EntryAp) {
                    flexPanelAp.getItems().add(controlAp);
                }
            }
            // The filled panel metadata is turned into a control description and handed to the
            // framework through the event's item list.
            e.getItems().add(flexPanelAp.createControl());
        }
    }

    /**
     * 获取卡片模板(对卡片中选配项值特殊处理)
     */
    private PbdCardTpl getCardTpl(Long cardTplId, String cardOptionItemsWithValue) {
        // Template structure comes from PbdCardModelBuilder; the option items may then be replaced
        // below.
        PbdCardTpl cardTpl = PbdCardModelBuilder.getCardTpl(cardTplId);
        // When the parent supplied a JSON value map, its items replace the template's, so the
        // structure then follows what was last sent back to the parent, including the bound
        // values.
        if (StringUtils.isNotBlank(cardOptionItemsWithValue)) {
            // The JSON is a map keyed by option item key, as updateParentModel serializes it; only
            // its values are used, in the order the decoded map yields them.
            Map<String, Object> cardOptionItemsWithValueMap = SerializationUtils.fromJsonString(cardOptionItemsWithValue, Map.class);
            List<PbdCardOptionItem> cardOptionItems = new ArrayList<>(cardOptionItemsWithValueMap.size());
            for (Object optionItemsWithValueObj : cardOptionItemsWithValueMap.values()) {
                // Each value is a generic map after decoding; a JSON round trip converts it into a
                // PbdCardOptionItem. For example, {"a":{...},"b":{...}} yields two items.
                cardOptionItems.add(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(optionItemsWithValueObj), PbdCardOptionItem.class));
            }
            cardTpl.setCardOptionItems(cardOptionItems);
        }
        return cardTpl;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String cardOptionItemsWithValue = getCardOptionItemsWithValue();
        if (StringUtils.isNotBlank(cardOptionItemsWithValue)) {
            Map<String, Object> cardOptionItemsWithValueMap = SerializationUtils.fromJsonString(cardOptionItemsWithValue, Map.class);
            List<PbdCardOptionItem> cardOptionItems = new ArrayList<>(cardOptionItemsWithValueMap.size());
            for (Object optionItemsWithValueObj : cardOptionItemsWithValueMap.values()) {
                cardOptionItems.add(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(optionItemsWithValueObj), PbdCardOptionItem.class));
            }
            // The false flag makes bindCardOptionItems copy each item's bind value into the model
            // instead of reading from it.
            bindCardOptionItems(getModel().getDataEntity(true), cardOptionItems, false);
        }
    }

    /**
     * 获取父页面中卡片选配项绑定值(json)
     */
    private String getCardOptionItemsWithValue() {
        // Defaults to an empty string, which callers treat as "no parent values".
        String cardOptionItemsWithValue = "";
        // 获取父页面选配项绑定值
        IFormView parentView = getView().getParentView();
        // Values are read only when the parent form is pbd_cardcomp; any other parent, or none at
        // all, leaves the result empty.
        if (parentView != null && StringUtils.equals("pbd_cardcomp", parentView.getFormShowParameter().getFormId())) {
            // The parent keeps the whole JSON map in its cardoptionbindvalue_tag field.
            cardOptionItemsWithValue = (String) parentView.getModel().getValue("cardoptionbindvalue_tag");
        }
        return cardOptionItemsWithValue;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String cardTplId = (String) getView().getFormShowParameter().getCustomParam(PARAM_CARD_TPL_ID);
        // 父页面选配项绑定值
        String cardOptionItemsWithValue = getCardOptionItemsWithValue();
        if (StringUtils.isNotBlank(cardTplId)) {
            PbdCardTpl cardTpl = getCardTpl(Long.valueOf(cardTplId), cardOptionItemsWithValue);
            // 初始化字段对应的控件
            Map<String, ControlAp<?>> keyItemMap = getKeyItemMap();
            Map<String, ControlAp<?>> key2ControlMap = createConfigItems(cardTpl.getCardOptionItems(), keyItemMap);
            // 获取容器
            Container container = this.getControl("flex_dynamic_config");
            for (ControlAp<?> controlAp : key2ControlMap.values()) {
                // Each runtime control must be attached to this view before it is added to the
                // container.
                Control control = controlAp.buildRuntimeControl();
                control.setView(this.getView());
                // For entry grids, the child column controls are attached to the view one by one
                // as well.
                if (control instanceof EntryGrid) {
                    List<Control> entryItems = ((EntryGrid) control).getItems();
                    for (Control entryControl : entryItems) {
                        entryControl.setView(this.getView());
                    }
                }
                container.getItems().add(control);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 同步选配项值到父页面
        super.afterBindData(e);
        updateParentModel();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        updateParentModel();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        updateParentModel();
    }

    private void updateParentModel() {
        // The value map is computed before the callback check, so it is built even when nothing
        // will be sent.
        Map<String, PbdCardOptionItem> cardOptionBindValueMap = getCardOptionItemWithValue();
        // 将选配项的数据传给父页面(调父页面操作：设置值)
        String callBackOp = (String) getView().getFormShowParameter().getCustomParam(PARAM_CALLBACK_OP);
        // Sending needs a parent view whenever a callback operation is configured, because
        // getParentView is used without a null check.
        if (StringUtils.isNotBlank(callBackOp)) {
            OperateOption operateOption = OperateOption.create();
            // The parent receives the whole map as JSON under CARD_OPTION_ITEMS_WITH_VALUE, the
            // same format getCardOptionItemsWithValue later reads back from the parent's
            // cardoptionbindvalue_tag.
            operateOption.setVariableValue(CARD_OPTION_ITEMS_WITH_VALUE, SerializationUtils.toJsonString(cardOptionBindValueMap));
            // The parent's operation applies the values to its own model; sendFormAction then
            // pushes the parent's changes to the client, since they came from this child view.
            getView().getParentView().invokeOperation(callBackOp, operateOption);
            // 将父页面的变更推送到前端
            getView().sendFormAction(getView().getParentView());
        }
    }

    /**
     * 获取所有卡片选配项
     */
    private Map<String, PbdCardOptionItem> getCardOptionItemWithValue() {
        // Without a template id there is nothing to read, so an empty ordered map is returned.
        String cardTplId = (String) getView().getFormShowParameter().getCustomParam(PARAM_CARD_TPL_ID);
        if (StringUtils.isBlank(cardTplId)) {
            return new LinkedHashMap<>();
        }
        // 父页面选配项绑定值
        String cardOptionItemsWithValue = getCardOptionItemsWithValue();
        // The item structure is seeded from the parent's last values, and bindCardOptionItems then
        // overwrites each bind value from the current model.
        PbdCardTpl cardTpl = getCardTpl(Long.valueOf(cardTplId), cardOptionItemsWithValue);
        List<PbdCardOptionItem> cardOptionItems = cardTpl.getCardOptionItems();
        // An empty or null item list also yields an empty map and skips binding.
        if (ObjectUtils.isEmpty(cardOptionItems)) {
            return new LinkedHashMap<>();
        }
        return bindCardOptionItems(getModel().getDataEntity(true), cardOptionItems, true);
    }

    /**
     * Copies values between option items and a data entity in either direction: true reads the
     * model into the items, false writes the items into the model. Items with a config are leaf
     * fields keyed by their alias; array items with children map to entry collections; other items
     * with children are groups bound onto the same entity. The result is keyed by option item key
     * in list order. A repeated key keeps its first position but holds the later item.
     */
    private Map<String, PbdCardOptionItem> bindCardOptionItems(DynamicObject dyn, List<PbdCardOptionItem> cardOptionItems, boolean setCardOptionItemValue) {
        // Capacity is twice the item count, e.g. five items give an initial capacity of 10.
        Map<String, PbdCardOptionItem> cardOptionItemMap = new LinkedHashMap<>(cardOptionItems.size() << 1);
        DataEntityPropertyCollection properties = dyn.getDynamicObjectType().getProperties();
        for (PbdCardOptionItem cardOptionItem : cardOptionItems) {
            PbdOptionalConfig optionalConfig = cardOptionItem.getOptionalConfig();
            // A leaf is bound only when its type is non-blank and its alias exists as a property
            // of this entity; otherwise it still lands in the result with its bind value
            // untouched.
            if (optionalConfig != null) {
                String optionalType = cardOptionItem.getOptionalType();
                if (StringUtils.isNotBlank(optionalType)) {
                    String optionItemKeyAlias = optionalConfig.getOptionItemKeyAlias();
                    if (properties.containsKey(optionItemKeyAlias)) {
                        if (setCardOptionItemValue) {
                            // Data-bind items use two properties: the bind value lives in alias
                            // plus "_tag" and its description in the alias itself. For an alias
                            // "abc", these are abc_tag and abc. Every other type uses only the
                            // alias.
                            if (PbdCardOptionalTypeEnum.DATABIND.getVal().equals(cardOptionItem.getOptionalType())) {
                                cardOptionItem.setBindValue(dyn.getString(optionItemKeyAlias + "_tag"));
                                cardOptionItem.setBindValueDesc(dyn.getString(optionItemKeyAlias));
                            } else {
                                cardOptionItem.setBindValue(dyn.getString(optionItemKeyAlias));
                            }
                        } else {
                            // 设置至单据上
                            if (PbdCardOptionalTypeEnum.DATABIND.getVal().equals(cardOptionItem.getOptionalType())) {
                                dyn.set(optionItemKeyAlias + "_tag", cardOptionItem.getBindValue());
                                dyn.set(optionItemKeyAlias, cardOptionItem.getBindValueDesc());
                            } else {
                                dyn.set(optionItemKeyAlias, cardOptionItem.getBindValue());
                            }
                        }
                    }
                }
            } else if (cardOptionItem.isArray() && !cardOptionItem.getSubOptionItemList().isEmpty()) {
                String entryKey = getEntryKey(cardOptionItem);
                // The entry key is the one getEntityType registers, so this check fails only when
                // the entity was not built from the same template.
                if (properties.containsKey(entryKey)) {
                    DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection(entryKey);
                    if (setCardOptionItemValue) {
                        // In read mode, each row gets its own result map, so two rows give a list
                        // of two maps that becomes the array item's bind value.
                        List<Map<String, PbdCardOptionItem>> entryCardOptionItemMaps = new ArrayList<>(entryCol.size());
                        // 递归其下
                        for (DynamicObject entryDyn : entryCol) {
                            List<PbdCardOptionItem> entryCardOptionItems = new ArrayList<>(cardOptionItem.getSubOptionItemList().size());
                            for (PbdCardOptionItem subCardOptionItem : cardOptionItem.getSubOptionItemList()) {
                                // Child items are deep-copied per row through a JSON round trip,
                                // so each row's values go into separate objects instead of the
                                // shared template children.
                                entryCardOptionItems.add(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(subCardOptionItem), PbdCardOptionItem.class));
                            }
                            entryCardOptionItemMaps.add(bindCardOptionItems(entryDyn, entryCardOptionItems, setCardOptionItemValue));
                        }
                        cardOptionItem.setBindValue(entryCardOptionItemMaps);
                    } else {
                        // 将绑定值填充至分录
                        entryCol.clear();
                        // The bind value is expected to be a non-null list of maps, which is the
                        // shape read mode produces once it has passed through JSON.
                        List<Map<String, Object>> bindValue = (List<Map<String, Object>>) cardOptionItem.getBindValue();
                        for (Map<String, Object> subOptionItemBindValueMap : bindValue) {
                            DynamicObject entryDyn = entryCol.addNew();
                            List<PbdCardOptionItem> subOptionItemBindValues = new ArrayList<>(subOptionItemBindValueMap.size());
                            for (Object subOptionItemBindValueObj : subOptionItemBindValueMap.values()) {
                                // Each map value is converted back into an item, and the row is
                                // then filled recursively in write mode.
                                subOptionItemBindValues.add(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(subOptionItemBindValueObj), PbdCardOptionItem.class));
                            }
                            bindCardOptionItems(entryDyn, subOptionItemBindValues, setCardOptionItemValue);
                        }
                    }
                }
            } else if (!ObjectUtils.isEmpty(cardOptionItem.getSubOptionItemList())) {
                // 无配置项，仍然遍历子项
                Map<String, PbdCardOptionItem> subCardOptionItemMap = bindCardOptionItems(dyn, cardOptionItem.getSubOptionItemList(), setCardOptionItemValue);
                // Group children share the parent entity; only in read mode does the group's bind
                // value become the map of its children.
                if (setCardOptionItemValue) {
                    cardOptionItem.setBindValue(subCardOptionItemMap);
                }
            }
            // 汇总结果
            cardOptionItemMap.put(cardOptionItem.getOptionItemKey(), cardOptionItem);
        }
        return cardOptionItemMap;
    }

    private static Map<String, ControlAp<?>> getKeyItemMap() {
        // Reads the designed pbd_card_option form, whose top-level controls serve as templates:
        // flex_dynamic_config, databindtpl, combotpl, fieldtpl and entryentitytpl.
        FormMetadata formMetaData = MetaDataUtil.getFormMetaData("pbd_card_option");
        List<ControlAp<?>> controlItems = formMetaData.getItems();
        // Controls are indexed by key with a capacity of four times their count; if two share a
        // key, the later one wins.
        Map<String, ControlAp<?>> keyItemMap = new HashMap<>(controlItems.size() << 2);
        for (ControlAp<?> item : controlItems) {
            keyItemMap.put(item.getKey(), item);
        }
        return keyItemMap;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType originalEntityType = e.getOriginalEntityType();
        originalEntityType.getAllFields();
        String cardTplId = (String) getView().getFormShowParameter().getCustomParam(PARAM_CARD_TPL_ID);
        // 父页面选配项绑定值
        String cardOptionItemsWithValue = getCardOptionItemsWithValue();

        if (StringUtils.isBlank(cardTplId)) {
            return;
        }
        try {
            MainEntityType newEntityType = (MainEntityType) originalEntityType.clone();
            // 动态实体实现
            PbdCardTpl cardTpl = getCardTpl(Long.valueOf(cardTplId), cardOptionItemsWithValue);
            List<PbdCardOptionItem> cardOptionItems = cardTpl.getCardOptionItems();
            Map<String, ControlAp<?>> key2ControlMap = createConfigItems(cardOptionItems, getKeyItemMap());
            for (ControlAp<?> controlAp : key2ControlMap.values()) {
                // Field controls register their field on the main entity, so the model gets one
                // property per alias that createConfigItems produced.
                if (controlAp instanceof FieldAp) {
                    Field<?> field = ((FieldAp) controlAp).getField();
                    // 注册字段属性到新实体
                    field.registerProperty(newEntityType);
                }
                if (controlAp instanceof EntryAp) {
                    // 以模板分录克隆, 移除模板字段
                    EntityType entryTypeTpl = newEntityType.getAllEntities().get("entryentitytpl");
                    EntryType entryType = (EntryType) entryTypeTpl.clone();
                    List<String> tplKeys = Arrays.asList("entryfieldtpl", "entrycombotpl", "entrydatabindtpl", "entrydatabindtpl_tag");
                    // The template's own columns, including the data-bind "_tag" companion, are
                    // removed so the entry holds only the fields registered below.
                    entryType.getProperties().removeIf(prop -> tplKeys.contains(prop.getName()));
                    // The entry type takes the generated entry key, e.g. option key "ABC" becomes
                    // "abc_entry".
                    entryType.setName(controlAp.getKey());
                    List<ControlAp<?>> items = ((EntryAp) controlAp).getItems();
                    for (ControlAp<?> item : items) {
                        if (item instanceof EntryFieldAp) {
                            EntryFieldAp entryFieldAp = (EntryFieldAp) item;
                            // Each entry field registers on the entry type rather than on the main
                            // entity.
                            entryFieldAp.getField().registerProperty(entryType);
                        }
                    }
                    // 注册分录属性
                    EntryProp entryProp = new EntryProp(controlAp.getKey(), entryType);
                    entryProp.setName(controlAp.getKey());
                    entryProp.setDisplayName(controlAp.getName());
                    // The entry is both stored as an entity and registered as a collection
                    // property; this is what lets bindCardOptionItems find the entry key among the
                    // properties and read it as a collection.
                    newEntityType.getAllEntities().put(controlAp.getKey(), entryType);
                    newEntityType.registerCollectionProperty(entryProp);
                }
            }
            e.setNewEntityType(newEntityType);
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String cardTplId = (String) getView().getFormShowParameter().getCustomParam(PARAM_CARD_TPL_ID);
        // 父页面选配项绑定值
        String cardOptionItemsWithValue = getCardOptionItemsWithValue();

        if (StringUtils.isNotBlank(cardTplId)) {
            PbdCardTpl cardTpl = getCardTpl(Long.valueOf(cardTplId), cardOptionItemsWithValue);
            List<PbdCardOptionItem> cardOptionItems = cardTpl.getCardOptionItems();
            Map<String, ControlAp<?>> key2ControlMap = createConfigItems(cardOptionItems, getKeyItemMap());

            // Only top-level keys match here: aliases of fields and groups, and entry keys.
            ControlAp<?> controlAp = key2ControlMap.get(e.getKey());
            if (controlAp != null) {
                Control control = controlAp.buildRuntimeControl();
                control.setView(this.getView());

                // The built control is handed back only in the clickable, entry-grid or large-text
                // branches; a control of none of these types is not set on the event.
                if (control instanceof ISuportClick) {
                    ((ISuportClick) control).addClickListener(this);
                    e.setControl(control);
                }

                // The grid's child controls are attached to this view and put back into the grid's
                // item list in their original order.
                if (control instanceof EntryGrid) {
                    List<Control> entryItems = ((EntryGrid) control).getItems();
                    List<Control> newEntryItems = new ArrayList<>(entryItems.size());
                    for (Control entryControl : entryItems) {
                        entryControl.setView(this.getView());
                        newEntryItems.add(entryControl);
                    }
                    ((EntryGrid) control).getItems().clear();
                    ((EntryGrid) control).getItems().addAll(newEntryItems);
                    e.setControl(control);
                }

                // Data-bind fields are built as large text; when one of them matches a data-bind
                // item, it is swapped for a PbdLargeTextEdit, and this setControl comes after any
                // earlier one in the method.
                if (control instanceof LargeTextEdit) {
                    Control newControl = replace2PbdLargeTextEdit(cardOptionItems, control, null);
                    e.setControl(newControl);
                }
            } else {
                // 查找分录实体字段
                for (ControlAp<?> ctlAp : key2ControlMap.values()) {
                    if (ctlAp instanceof EntryAp) {
                        List<ControlAp<?>> entryItems = ((EntryAp) ctlAp).getItems();
                        for (ControlAp<?> entryControlAp : entryItems) {
                            if (entryControlAp.getKey().equals(e.getKey())) {
                                Control control = entryControlAp.buildRuntimeControl();
                                control.setView(this.getView());
                                if (control instanceof ISuportClick) {
                                    ((ISuportClick) control).addClickListener(this);
                                }

                                if (control instanceof LargeTextEdit) {
                                    // The owning entry's key is passed so the replacement control
                                    // knows which entry it edits.
                                    control = replace2PbdLargeTextEdit(cardOptionItems, control, ctlAp.getKey());
                                }
                                e.setControl(control);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    private Control replace2PbdLargeTextEdit(List<PbdCardOptionItem> cardOptionItems, Control control, String entryKey) {
        // A one-element array holds the result because the lambda below can only capture
        // effectively final locals.
        final Control[] replaceControl = {control};
        // Starts with the original control and replaces it for each data-bind item whose alias
        // equals the control's key; if several match, the last one wins, and with no match the
        // original is returned.
        PbdCardUtil.visitCardOptionItems(cardOptionItems, cardOptionItem -> {
            if (PbdCardOptionalTypeEnum.DATABIND.getVal().equals(cardOptionItem.getOptionalType())) {
                PbdOptionalConfig dataBindOptionalConfig = cardOptionItem.getOptionalConfig();
                if (dataBindOptionalConfig != null) {
                    if (dataBindOptionalConfig.getOptionItemKeyAlias().equals(control.getKey())) {
                        // 改变绑定数据展示方式
                        // 获取卡片选配项绑定值，因为使用了PbdLargeTextEdit，子表单拿不到父页面的数据，在弹页面时，将数据通过参数传递过去
                        Map<String, PbdCardOptionItem> cardOptionBindValueMap = getCardOptionItemWithValue();
                        // The custom parameters are copied into a new map, so adding the value
                        // entry does not change this view's own parameters.
                        final Map<String, Object> openFormParamMap = new HashMap<>(getView().getFormShowParameter().getCustomParams());
                        // 传递绑定值
                        openFormParamMap.put(PbdCardOptionPlugin.CARD_OPTION_ITEMS_WITH_VALUE, SerializationUtils.toJsonString(cardOptionBindValueMap));
                        // The popup form id comes from the data-bind config.
                        PbdLargeTextEdit pbdLargeTextEdit = new PbdLargeTextEdit(control.getKey(), getView(), dataBindOptionalConfig.getFormId(), openFormParamMap);
                        pbdLargeTextEdit.setEntryKey(entryKey);
                        replaceControl[0] = pbdLargeTextEdit;
                    }
                }
            }
        });
        return replaceControl[0];
    }

    /**
     * 根据卡片选配项, 克隆模板控件动态生成控件ap: 数据绑定(大文本), 下拉, 文本, 分录
     */
    private static Map<String, ControlAp<?>> createConfigItems(List<PbdCardOptionItem> cardOptionItems, Map<String, ControlAp<?>> keyItemTplMap) {
        // Turns option items into control metadata keyed by alias or entry key, recursing into
        // groups; null input gives an empty map.
        if (cardOptionItems == null) {
            return new HashMap<>();
        }
        // Ordered so that layout and registration follow template order; a repeated key replaces
        // the earlier control but keeps its position.
        Map<String, ControlAp<?>> key2ControlApMap = new LinkedHashMap<>(cardOptionItems.size());
        for (PbdCardOptionItem cardOptionItem : cardOptionItems) {
            // A non-blank type means a leaf field; only data-bind and combo types produce a
            // control, and any other value is skipped. A blank type means an entry when the item
            // is an array, and otherwise a group whose children are flattened into this same map.
            if (StringUtils.isNotBlank(cardOptionItem.getOptionalType())) {
                // 有可选项
                if (PbdCardOptionalTypeEnum.DATABIND.getVal().equals(cardOptionItem.getOptionalType())) {
                    PbdOptionalConfig dataBindOptionalConfig = cardOptionItem.getOptionalConfig();
                    // The template's field is cleared before serialization so the clone carries no
                    // field; a new large-text field is set on the copy. The template itself is
                    // left without a field afterwards.
                    FieldAp fieldApTpl = (FieldAp) keyItemTplMap.get("databindtpl");
                    // 清空模板字段
                    fieldApTpl.setField(null);
                    // 通过JSON序列化克隆模板
                    FieldAp fieldAp = JSONObject.parseObject(JSONObject.toJSONString(fieldApTpl), FieldAp.class);
                    // 覆盖ID
                    fieldAp.setId(dataBindOptionalConfig.getOptionItemKeyAlias());
                    fieldAp.setKey(dataBindOptionalConfig.getOptionItemKeyAlias());
                    fieldAp.setName(new LocaleString(dataBindOptionalConfig.getOptionItemName()));
                    // 大型文本
                    LargeTextField largeTextField = new LargeTextField();
                    largeTextField.setKey(dataBindOptionalConfig.getOptionItemKeyAlias());
                    largeTextField.setId(dataBindOptionalConfig.getOptionItemKeyAlias());
                    largeTextField.setName(new LocaleString(dataBindOptionalConfig.getOptionItemName()));
                    largeTextField.setMustInput(dataBindOptionalConfig.isMustInput());
                    fieldAp.setField(largeTextField);
                    key2ControlApMap.put(dataBindOptionalConfig.getOptionItemKeyAlias(), fieldAp);
                } else if (PbdCardOptionalTypeEnum.COMBO.getVal().equals(cardOptionItem.getOptionalType())) {
                    if (StringUtils.isNotBlank(cardOptionItem.getOptionalConfig())) {
                        PbdOptionalConfig simpleCardOptionalConfig = cardOptionItem.getOptionalConfig();
                        List<PbdSimpleOptionalItem> simpleCardOptionalItemList = simpleCardOptionalConfig.getSimpleOptionalItemList();
                        if (!ObjectUtils.isEmpty(simpleCardOptionalItemList)) {
                            FieldAp configItemComboTpl = (FieldAp) keyItemTplMap.get("combotpl");
                            // 字段控件
                            FieldAp configItemCombo = JSONObject.parseObject(JSONObject.toJSONString(configItemComboTpl), FieldAp.class);
                            configItemCombo.setId(simpleCardOptionalConfig.getOptionItemKeyAlias());
                            configItemCombo.setKey(simpleCardOptionalConfig.getOptionItemKeyAlias());
                            configItemCombo.setName(new LocaleString(simpleCardOptionalConfig.getOptionItemName()));
                            ComboField comboField = JSONObject.parseObject(JSONObject.toJSONString(configItemComboTpl.getField()), ComboField.class);
                            comboField.setKey(simpleCardOptionalConfig.getOptionItemKeyAlias());
                            comboField.setId(simpleCardOptionalConfig.getOptionItemKeyAlias());
                            List<ComboItem> comboItems = new ArrayList<>(simpleCardOptionalItemList.size());
                            // Dropdown entries are numbered from 0 in list order; for two options,
                            // the sequence numbers are 0 and 1, each keeping its own name and
                            // value.
                            int i = 0;
                            for (PbdSimpleOptionalItem simpleCardOptionalItem : simpleCardOptionalItemList) {
                                ComboItem comboItem = new ComboItem(i++, new LocaleString(simpleCardOptionalItem.getName()), simpleCardOptionalItem.getValue());
                                comboItems.add(comboItem);
                            }
                            comboField.setItems(comboItems);
                            comboField.setMustInput(simpleCardOptionalConfig.isMustInput());
                            configItemCombo.setField(comboField);
                            key2ControlApMap.put(simpleCardOptionalConfig.getOptionItemKeyAlias(), configItemCombo);
                        } else {
                            // 文本
                            FieldAp fieldApTpl = (FieldAp) keyItemTplMap.get("fieldtpl");
                            // 通过JSON序列化克隆模板
                            FieldAp fieldAp = JSONObject.parseObject(JSONObject.toJSONString(fieldApTpl), FieldAp.class);
                            // 覆盖ID
                            fieldAp.setId(simpleCardOptionalConfig.getOptionItemKeyAlias());
                            fieldAp.setKey(simpleCardOptionalConfig.getOptionItemKeyAlias());
                            fieldAp.setName(new LocaleString(simpleCardOptionalConfig.getOptionItemName()));
                            TextField textField = JSONObject.parseObject(JSONObject.toJSONString(fieldApTpl.getField()), TextField.class);
                            textField.setKey(simpleCardOptionalConfig.getOptionItemKeyAlias());
                            textField.setId(simpleCardOptionalConfig.getOptionItemKeyAlias());
                            textField.setMustInput(simpleCardOptionalConfig.isMustInput());
                            fieldAp.setField(textField);
                            key2ControlApMap.put(simpleCardOptionalConfig.getOptionItemKeyAlias(), fieldAp);
                        }
                    }
                }
            } else {
                // 分录
                if (cardOptionItem.isArray()) {
                    if (!cardOptionItem.getSubOptionItemList().isEmpty()) {
                        // Before cloning, the entry template's field list and entity are detached
                        // so the serialized copy gets neither, and they are put back right after.
                        EntryAp entryApTpl = (EntryAp) keyItemTplMap.get("entryentitytpl");
                        // 暂存模板子项, 克隆后还原
                        List<ControlAp<?>> itemTpls = entryApTpl.getItems();
                        // The saved columns go into a HashMap, so the order in which they are
                        // restored to the template at the later step does not follow their
                        // original order.
                        Map<String, ControlAp<?>> entryKeyItemTplMap = new HashMap<>(itemTpls.size());
                        for (ControlAp<?> controlAp : itemTpls) {
                            entryKeyItemTplMap.put(controlAp.getKey(), controlAp);
                        }
                        // 克隆前移除分录实体和子项
                        EntryEntity entryTpl = entryApTpl.getEntry();
                        entryApTpl.setEntry(null);
                        entryApTpl.getItems().clear();
                        EntryAp entryAp = JSONObject.parseObject(JSONObject.toJSONString(entryApTpl), EntryAp.class);
                        // 还原
                        entryApTpl.getItems().addAll(entryKeyItemTplMap.values());
                        entryApTpl.setEntry(entryTpl);
                        // The key is derived from the option item key, e.g. "ABC" becomes
                        // "abc_entry", matching what bindCardOptionItems and getEntityType use.
                        String key = getEntryKey(cardOptionItem);
                        EntryEntity entryEntity = new EntryEntity();
                        entryEntity.setKey(key);
                        entryEntity.setId(key);
                        entryAp.setEntry(entryEntity);
                        entryAp.setId(key);
                        entryAp.setKey(key);
                        // 遍历儿子
                        Map<String, ControlAp<?>> entryKey2ControlApMap = createEntryConfigItems(cardOptionItem.getSubOptionItemList(), entryKeyItemTplMap);
                        entryAp.getItems().clear();
                        entryAp.getItems().addAll(entryKey2ControlApMap.values());
                        // An entry whose children produced no columns is left out of the result
                        // entirely.
                        if (!entryKey2ControlApMap.isEmpty()) {
                            key2ControlApMap.put(key, entryAp);
                        }
                    }
                } else {
                    // 遍历儿子
                    if (!ObjectUtils.isEmpty(cardOptionItem.getSubOptionItemList())) {
                        // Group children are merged into the same map, so a group adds no
                        // container of its own.
                        key2ControlApMap.putAll(createConfigItems(cardOptionItem.getSubOptionItemList(), keyItemTplMap));
                    }
                }
            }
        }
        return key2ControlApMap;
    }

    /**
     * 分录标识: 选配项标识小写加_entry后缀
     */
    private static String getEntryKey(PbdCardOptionItem cardOptionItem) {
        // Lower-cases the option item key and appends "_entry"; for example, "Spec" gives
        // "spec_entry".
        return StringUtils.lowerCase(cardOptionItem.getOptionItemKey()) + "_entry";
    }

    /**
     * 根据分录子选配项, 克隆分录模板控件生成分录字段ap
     */
    private static Map<String, ControlAp<?>> createEntryConfigItems(List<PbdCardOptionItem> cardOptionItems, Map<String, ControlAp<?>> entryKeyItemTplMap) {
        // Works like createConfigItems but clones the entry column templates; the list must be
        // non-null. Entries cannot nest: items with a blank type, arrays included, are treated as
        // groups and flattened into the same entry. The capacity is four times the item count.
        Map<String, ControlAp<?>> key2ControlApMap = new LinkedHashMap<>(cardOptionItems.size() << 2);
        for (PbdCardOptionItem cardOptionItem : cardOptionItems) {
            if (StringUtils.isNotBlank(cardOptionItem.getOptionalType())) {
                // 有可选项
                if (PbdCardOptionalTypeEnum.DATABIND.getVal().equals(cardOptionItem.getOptionalType())) {
                    PbdOptionalConfig dataBindOptionalConfig = cardOptionItem.getOptionalConfig();
                    // As at top level, the template column's field is cleared before cloning and
                    // left cleared, and a new large-text field is put on the copy.
                    EntryFieldAp entryFieldApTpl = (EntryFieldAp) entryKeyItemTplMap.get("entrydatabindtpl");
                    // 清空模板字段
                    entryFieldApTpl.setField(null);
                    // 通过JSON序列化克隆模板
                    EntryFieldAp entryFieldAp = JSONObject.parseObject(JSONObject.toJSONString(entryFieldApTpl), EntryFieldAp.class);
                    // 覆盖ID
                    entryFieldAp.setId(dataBindOptionalConfig.getOptionItemKeyAlias());
                    entryFieldAp.setKey(dataBindOptionalConfig.getOptionItemKeyAlias());
                    entryFieldAp.setName(new LocaleString(dataBindOptionalConfig.getOptionItemName()));
                    // 大型文本
                    LargeTextField largeTextField = new LargeTextField();
                    largeTextField.setKey(dataBindOptionalConfig.getOptionItemKeyAlias());
                    largeTextField.setId(dataBindOptionalConfig.getOptionItemKeyAlias());
                    largeTextField.setName(new LocaleString(dataBindOptionalConfig.getOptionItemName()));
                    largeTextField.setMustInput(dataBindOptionalConfig.isMustInput());
                    entryFieldAp.setField(largeTextField);
                    key2ControlApMap.put(dataBindOptionalConfig.getOptionItemKeyAlias(), entryFieldAp);
                } else if (PbdCardOptionalTypeEnum.COMBO.getVal().equals(cardOptionItem.getOptionalType())) {
                    if (StringUtils.isNotBlank(cardOptionItem.getOptionalConfig())) {
                        PbdOptionalConfig simpleCardOptionalConfig = cardOptionItem.getOptionalConfig();
                        List<PbdSimpleOptionalItem> simpleCardOptionalItemList = simpleCardOptionalConfig.getSimpleOptionalItemList();
                        // With no simple options, the column falls back to a plain text field, as
                        // at top level.
                        if (!ObjectUtils.isEmpty(simpleCardOptionalItemList)) {
                            EntryFieldAp entryComboTpl = (EntryFieldAp) entryKeyItemTplMap.get("entrycombotpl");
                            // 字段控件
                            EntryFieldAp configItemCombo = JSONObject.parseObject(JSONObject.toJSONString(entryComboTpl), EntryFieldAp.class);
                            configItemCombo.setId(simpleCardOptionalConfig.getOptionItemKeyAlias());
                            configItemCombo.setKey(simpleCardOptionalConfig.getOptionItemKeyAlias());
                            configItemCombo.setName(new LocaleString(simpleCardOptionalConfig.getOptionItemName()));
                            ComboField comboField = JSONObject.parseObject(JSONObject.toJSONString(entryComboTpl.getField()), ComboField.class);
                            comboField.setKey(simpleCardOptionalConfig.getOptionItemKeyAlias());
                            comboField.setId(simpleCardOptionalConfig.getOptionItemKeyAlias());
                            List<ComboItem> comboItems = new ArrayList<>(simpleCardOptionalItemList.size());
                            int i = 0;
                            for (PbdSimpleOptionalItem simpleCardOptionalItem : simpleCardOptionalItemList) {
                                // Dropdown entries are numbered from 0 in list order.
                                ComboItem comboItem = new ComboItem(i++, new LocaleString(simpleCardOptionalItem.getName()), simpleCardOptionalItem.getValue());
                                comboItems.add(comboItem);
                            }
                            comboField.setItems(comboItems);
                            comboField.setMustInput(simpleCardOptionalConfig.isMustInput());
                            configItemCombo.setField(comboField);
                            configItemCombo.setName(new LocaleString(simpleCardOptionalConfig.getOptionItemName()));
                            key2ControlApMap.put(simpleCardOptionalConfig.getOptionItemKeyAlias(), configItemCombo);
                        } else {
                            // 文本
                            EntryFieldAp entryFieldApTpl = (EntryFieldAp) entryKeyItemTplMap.get("entryfieldtpl");
                            // 通过JSON序列化克隆模板
                            EntryFieldAp entryFieldAp = JSONObject.parseObject(JSONObject.toJSONString(entryFieldApTpl), EntryFieldAp.class);
                            // 覆盖ID
                            entryFieldAp.setId(simpleCardOptionalConfig.getOptionItemKeyAlias());
                            entryFieldAp.setKey(simpleCardOptionalConfig.getOptionItemKeyAlias());
                            entryFieldAp.setName(new LocaleString(simpleCardOptionalConfig.getOptionItemName()));
                            TextField textField = JSONObject.parseObject(JSONObject.toJSONString(entryFieldApTpl.getField()), TextField.class);
                            textField.setKey(simpleCardOptionalConfig.getOptionItemKeyAlias());
                            textField.setId(simpleCardOptionalConfig.getOptionItemKeyAlias());
                            textField.setName(new LocaleString(simpleCardOptionalConfig.getOptionItemName()));
                            textField.setMustInput(simpleCardOptionalConfig.isMustInput());
                            entryFieldAp.setField(textField);
                            key2ControlApMap.put(simpleCardOptionalConfig.getOptionItemKeyAlias(), entryFieldAp);
                        }
                    }
                }
            } else {
                // 遍历儿子
                if (!ObjectUtils.isEmpty(cardOptionItem.getSubOptionItemList())) {
                    // Nested groups and arrays alike have their columns merged into the same
                    // entry.
                    key2ControlApMap.putAll(createEntryConfigItems(cardOptionItem.getSubOptionItemList(), entryKeyItemTplMap));
                }
            }
        }
        return key2ControlApMap;
    }
}
