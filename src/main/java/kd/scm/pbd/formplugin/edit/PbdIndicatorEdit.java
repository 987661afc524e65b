/*
 * Form plugin for editing an indicator record: it limits which dimensions and sub-indicators can
 * be picked, opens a dialog editor for each large text field, and keeps dependent fields in step
 * when key values change. The business object and indicator type drive most of the behaviour. They
 * decide which dimensions the F7 pickers offer, which formula editor is built, and which entity's
 * fields the dialogs work on. Changing either one wipes the dimension rows, the sub-indicator rows
 * and every expression. The "gencommondim" operation adds common dimensions that are missing from
 * the dimension grid, using the same valid-dimension lookup as the composite-indicator picker.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.scm.common.control.PbdLargeTextEdit;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorTypeEnum;
import kd.scm.pbd.business.indicator.service.PbdIndicatorService;
import kd.scm.pbd.business.indicator.util.PbdIndicatorUtil;

/**
 * description: 指标编辑界面插件
 */
public class PbdIndicatorEdit extends AbstractBasePlugIn {

    private static final String BIZ_OBJECT = "bizobject";
    private static final String FILTERCONDITION = "filtercondition";
    /**
     * The value of "calformula_tag" (this key plus "_tag") is handed to the formula dialog as its
     * current formula, and clearInfo empties each of these keys together with its "_tag" partner.
     */
    private static final String KEY_CALFORMULA = "calformula";
    private static final String SUBINDICATOR = "subindicator";
    private static final String INDICATORTYPE = "indicatortype";
    private static final String KEY_DIMFILTERS = "dimfilters";
    private static final String KEY_ORDERBYS = "orderbys";
    private static final String KEY_POSTFILTERS = "postfilters";
    private static final String INDICATORDIM = "indicatordim";


    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers these keys as custom controls, so onGetControl below can supply a
        // PbdLargeTextEdit for each one instead of a plain field.
        getView().addCustomControls(KEY_CALFORMULA, KEY_DIMFILTERS, KEY_ORDERBYS, FILTERCONDITION, KEY_POSTFILTERS);
    }

    /**
     * Returns the number of the selected business object, or an empty string when none is chosen.
     * Callers that need a real entity test the result with isNotBlank.
     */
    private String getEntityNumber() {
        final Object bizObjectObj = this.getModel().getValue(BIZ_OBJECT);
        if (bizObjectObj != null) {
            return ((DynamicObject) bizObjectObj).getString("number");
        }
        return "";
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_CALFORMULA, KEY_ORDERBYS, KEY_POSTFILTERS);
        // f7 选择前，根据维度和指标过滤需要选择的维度
        BasedataEdit indicatorDimEdit = this.getControl(INDICATORDIM);
        indicatorDimEdit.addBeforeF7SelectListener(evt -> {
            //过滤已经选择了的指标维度
            Set<Long> dimIdSet = getSelectedDimIdSet();
            // Dimensions already in the dimension grid are left out, so the same dimension cannot
            // be added twice.
            evt.addCustomQFilter(new QFilter("id", "not in", dimIdSet));

            //按照业务对象&指标类型过滤维度
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject bizObjectDyn = dataEntity.getDynamicObject(BIZ_OBJECT);
            final String type = dataEntity.getString(INDICATORTYPE);
            // A composite indicator only adds the common-dimension filter when that set is
            // non-empty; an empty set adds no further limit beyond excluding the dimensions
            // already chosen.
            if (PbdIndicatorTypeEnum.COMPOSITE_INDICATOR.getVal().equals(type)) {
                //过滤公共维度
                final Set<Long> validDimIdSet = getValidDimIdSet(dataEntity);
                if (!validDimIdSet.isEmpty()) {
                    evt.addCustomQFilter(new QFilter("id", "in", validDimIdSet));
                }
            } else {
                if (bizObjectDyn != null) {
                    // A basic indicator may only pick dimensions that have a mapping entry
                    // pointing at the current business object.
                    evt.addCustomQFilter(new QFilter("entryentity.mappingentity.id", "=", bizObjectDyn.get("id")));
                } else {
                    // With no business object, the always-false condition makes the picker list
                    // empty.
                    evt.addCustomQFilter(QFilter.of("1!=1"));
                }
            }
        });
        BasedataEdit subIndicatorEdit = this.getControl(SUBINDICATOR);
        subIndicatorEdit.addBeforeF7SelectListener(evt -> {
            //过滤已经选择了的子指标
            final DynamicObjectCollection subIndicatorCol = this.getModel().getEntryEntity("entryentity");
            Set<Long> subIndicatorIdSet = new HashSet<>(subIndicatorCol.size());
            for (final DynamicObject subIndicatorEntryDyn : subIndicatorCol) {
                // A row whose sub-indicator is still blank adds 0 to the excluded set.
                subIndicatorIdSet.add(subIndicatorEntryDyn.getLong("subindicator_id"));
            }
            evt.addCustomQFilter(new QFilter("id", "not in", subIndicatorIdSet));

            //按照维度过滤符合要求的指标
            evt.addCustomQFilter(getIndicatorFilterByDims());
        });
    }

    /**
     * Collects the dimension ids of every dimension row; a row with no dimension chosen
     * contributes 0. It is shared by both F7 filters and by the common-dimension operation.
     */
    private Set<Long> getSelectedDimIdSet() {
        final DynamicObjectCollection dimEntryCol = this.getModel().getEntryEntity("dimentry");
        Set<Long> dimIdSet = new HashSet<>(dimEntryCol.size());
        for (DynamicObject dimEntry : dimEntryCol) {
            dimIdSet.add(dimEntry.getLong("indicatordim_id"));
        }
        return dimIdSet;
    }

    private QFilter getIndicatorFilterByDims() {
        final Set<Long> dimIds = getSelectedDimIdSet();
        return PbdIndicatorUtil.getIndicatorFilterByDimIds(dimIds);
    }

    /**
     * Builds the indicator model from the current form data and asks the helper for the valid
     * dimension ids of that single indicator.
     */
    private Set<Long> getValidDimIdSet(DynamicObject dataEntity) {
        final PbdIndicator indicator = PbdIndicatorModelBuilder.create().getIndicatorByDyn(dataEntity);
        return PbdIndicatorUtil.getValidDimIdSet(Collections.singletonList(indicator));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // 参与计算的数据范围
        if (FILTERCONDITION.equals(e.getKey())) {
            final Map<String, Object> openParameter = new LinkedHashMap<>();
            openParameter.put("entityId", getEntityNumber());
            // Both the entity and the filter grid are given the business object number, which is
            // empty when no business object is chosen.
            openParameter.put("filterGridFormId", getEntityNumber());
            openParameter.put("caption", ResManager.loadKDString("参与计算的数据范围", "PbdIndicatorEdit_2", "scm-pbd-formplugin"));
            final PbdLargeTextEdit pbdLargeTextEdit = new PbdLargeTextEdit(FILTERCONDITION, this.getView(), "pbd_largertextedit_fg", openParameter);
            e.setControl(pbdLargeTextEdit);
        }
        // 排序
        if (KEY_ORDERBYS.equals(e.getKey())) {
            final Map<String, Object> openParameter = new LinkedHashMap<>();
            openParameter.put("entityId", getEntityNumber());
            final PbdLargeTextEdit pbdLargeTextEdit = new PbdLargeTextEdit(KEY_ORDERBYS, this.getView(), "pbd_fieldsort", openParameter);
            e.setControl(pbdLargeTextEdit);
        }
        // 指标结果的后置过滤条件
        if (KEY_POSTFILTERS.equals(e.getKey())) {
            final Map<String, Object> openParameter = new LinkedHashMap<>();
            openParameter.put("entityId", getEntityNumber());
            final PbdLargeTextEdit pbdLargeTextEdit = new PbdLargeTextEdit(KEY_POSTFILTERS, this.getView(), "pbd_postfilter", openParameter);
            e.setControl(pbdLargeTextEdit);
        }


        //计算表达式
        if (KEY_CALFORMULA.equals(e.getKey())) {
            final String bizObjNumber = getEntityNumber();
            // The basic-indicator editor needs a business object to build its field tree, so it is
            // only built when one is set.
            if (StringUtils.isNotBlank(bizObjNumber) && PbdIndicatorTypeEnum.BASIC_INDICATOR.getVal().equals(this.getModel().getValue(INDICATORTYPE))) {
                e.setControl(createBaseFormulaControl(bizObjNumber));
            }
            // The composite editor needs no business object. For any other indicator type no
            // control is set, and the field keeps its default control.
            if (PbdIndicatorTypeEnum.COMPOSITE_INDICATOR.getVal().equals(this.getModel().getValue(INDICATORTYPE))) {
                e.setControl(createCompositeFormulaControl());
            }
        }
        //计算维度过滤条件
        if (KEY_DIMFILTERS.equals(e.getKey())) {
            EntryGrid indicatorDimEntry = this.getControl("dimentry");
            // Only the first selected dimension row is used. With no selection, or when that row
            // has no dimension, no control is set.
            int[] selectedRows = indicatorDimEntry.getEntryState().getSelectedRows();
            if (selectedRows != null && selectedRows.length > 0) {
                int selectedRow = selectedRows[0];
                DynamicObject indicatorDimDyn = (DynamicObject) this.getModel().getValue("indicatordim", selectedRow);
                if (indicatorDimDyn != null) {
                    String bizObjNumber = this.getEntityNumber();
                    if (StringUtils.isBlank(bizObjNumber)) {
                        //业务对象为空时，取维度映射的业务对象
                        final DynamicObjectCollection dimEntryCol = indicatorDimDyn.getDynamicObjectCollection("entryentity");
                        // When the indicator has no business object, the entity comes from the
                        // dimension's mappings. The last mapping with an entity wins, so mappings
                        // to A and then B give B.
                        for (DynamicObject dimEntry : dimEntryCol) {
                            DynamicObject mappingEntityDyn = dimEntry.getDynamicObject("mappingentity");
                            if (mappingEntityDyn != null) {
                                bizObjNumber = mappingEntityDyn.getString("number");
                            }
                        }
                    }
                    String mappingField = "";
                    final DynamicObjectCollection dimEntryCol = indicatorDimDyn.getDynamicObjectCollection("entryentity");
                    // Finds the mapped field for that entity; if several entries match, the last
                    // one's field is kept.
                    for (DynamicObject dimEntry : dimEntryCol) {
                        DynamicObject mappingEntityDyn = dimEntry.getDynamicObject("mappingentity");
                        if (mappingEntityDyn != null) {
                            final String mappingEntityNumber = mappingEntityDyn.getString("number");
                            if (StringUtils.equals(mappingEntityNumber, bizObjNumber)) {
                                mappingField = dimEntry.getString("mappingfield");
                            }
                        }
                    }

                    final Map<String, Object> openFormParamMap = new HashMap<>();
                    openFormParamMap.put("dimId", indicatorDimDyn.getString("id"));
                    openFormParamMap.put("type", indicatorDimDyn.getString("type"));
                    // The entity and field are passed only when a matching mapping was found, so a
                    // dimension with no mapping for the entity opens with just its id and type.
                    if (StringUtils.isNotBlank(mappingField)) {
                        openFormParamMap.put("formId", bizObjNumber);
                        openFormParamMap.put("field", mappingField);
                    }
                    PbdLargeTextEdit pbdLargeTextEdit = new PbdLargeTextEdit(KEY_DIMFILTERS, this.getView(), "pbd_dimfilters", openFormParamMap);
                    // Setting the entry key makes the control bind its value to the selected row
                    // of the dimension grid rather than to a header field.
                    pbdLargeTextEdit.setEntryKey("dimentry");
                    e.setControl(pbdLargeTextEdit);
                }
            }
        }
    }

    /**
     * Builds the dialog control for a basic indicator's formula. The dialog gets the indicator as
     * JSON, a calculation service class name, the current formula, a field tree, and the view's
     * open status. It writes back the result through the close callback.
     */
    private PbdLargeTextEdit createBaseFormulaControl(String bizObjNumber) {
        final Map<String, Object> openFormParamMap = new HashMap<>();
        openFormParamMap.put("caption", ResManager.loadKDString("基础指标表达式", "PbdIndicatorEdit_0", "scm-pbd-formplugin"));

        final PbdIndicatorModelBuilder indicatorModelBuilder = new PbdIndicatorModelBuilder();
        // The data entity is read fresh and turned into the indicator model, then serialized to
        // JSON for the dialog.
        final String indicator2Json = indicatorModelBuilder.indicator2Json(indicatorModelBuilder.getIndicatorByDyn(this.getModel().getDataEntity(true)));
        openFormParamMap.put("indicator", indicator2Json);
        // The calculation service is looked up by indicator type; its class name is only passed
        // when a service is found.
        final PbdIndicatorService indicatorService = PbdBusinessFactory.serviceOf(PbdIndicatorService.class, (String) this.getModel().getValue(INDICATORTYPE));
        if (indicatorService != null) {
            openFormParamMap.put("calService", indicatorService.getClass().getName());
        }

        openFormParamMap.put("formId", bizObjNumber);

        openFormParamMap.put("formula", this.getModel().getValue("calformula_tag"));
        // The tree shows the business object's properties plus a "sub-indicator" branch listing
        // the sub-indicator rows.
        openFormParamMap.put("treenodes", SerializationUtils.toJsonString(createTreeNodeByEntityNumber(bizObjNumber)));
        openFormParamMap.put("openstatus", this.getView().getFormShowParameter().getStatus());

        PbdLargeTextEdit largeTextEdit = new PbdLargeTextEdit(KEY_CALFORMULA, this.getView(), "pbd_formula", openFormParamMap);

        largeTextEdit.setCloseCallBack(closedCallBackEvent -> {
            final String formulaJson = (String) closedCallBackEvent.getReturnData();
            // A blank return, for example when the dialog is closed without confirming, leaves
            // both fields unchanged.
            if (StringUtils.isNotBlank(formulaJson)) {
                CRFormula crFormula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
                String localeExprDesc = crFormula.getLocaleExprTran().getLocaleValue();
                // The visible field holds at most 50 characters of the localized description. An
                // 80-character description keeps its first 50 characters, while the full formula
                // JSON goes into the tag field.
                localeExprDesc = localeExprDesc.length() > 50 ? localeExprDesc.substring(0, 50) : localeExprDesc;

                // No entry key is set on this control, so the header branch applies here. The row
                // branch uses the grid's current row.
                if (StringUtils.isBlank(largeTextEdit.getEntryKey())) {
                    //非分录
                    this.getModel().setValue(largeTextEdit.getFieldKey(), localeExprDesc);
                    this.getModel().setValue(largeTextEdit.getTagFieldKey(), formulaJson);
                } else {
                    //分录
                    final int index = this.getModel().getEntryCurrentRowIndex(largeTextEdit.getEntryKey());
                    this.getModel().setValue(largeTextEdit.getFieldKey(), localeExprDesc, index);
                    this.getModel().setValue(largeTextEdit.getTagFieldKey(), formulaJson, index);
                }
            }
        });
        return largeTextEdit;
    }

    /**
     * Builds the dialog control for a composite indicator's formula. It differs from the basic one
     * in a few ways. It passes the record id instead of the indicator JSON. Its tree holds only
     * the sub-indicators. It does not shorten the returned description.
     */
    private PbdLargeTextEdit createCompositeFormulaControl() {
        final Map<String, Object> openFormParamMap = new HashMap<>();
        openFormParamMap.put("caption", ResManager.loadKDString("复合指标表达式", "PbdIndicatorEdit_1", "scm-pbd-formplugin"));
        openFormParamMap.put("indicatorId", this.getModel().getDataEntity().getLong("id"));

        final PbdIndicatorService indicatorService = PbdBusinessFactory.serviceOf(PbdIndicatorService.class, (String) this.getModel().getValue(INDICATORTYPE));
        if (indicatorService != null) {
            openFormParamMap.put("calService", indicatorService.getClass().getName());
        }

        openFormParamMap.put("formula", this.getModel().getValue("calformula_tag"));
        // The tree root uses the indicator's number as both its number and its name.
        // String.valueOf turns a missing number into the text "null".
        openFormParamMap.put("treenodes", SerializationUtils.toJsonString(createTreeNodeBySubIndicators(String.valueOf(this.getModel().getValue("number")),
                String.valueOf(this.getModel().getValue("number")))));
        openFormParamMap.put("openstatus", this.getView().getFormShowParameter().getStatus());
        openFormParamMap.put("type", 1);

        PbdLargeTextEdit largeTextEdit = new PbdLargeTextEdit(KEY_CALFORMULA, this.getView(), "pbd_formula", openFormParamMap);

        largeTextEdit.setCloseCallBack(closedCallBackEvent -> {
            final String formulaJson = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotBlank(formulaJson)) {
                CRFormula crFormula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
                String localeExprDesc = crFormula.getLocaleExprTran().getLocaleValue();
                if (StringUtils.isBlank(largeTextEdit.getEntryKey())) {
                    //非分录
                    this.getModel().setValue(largeTextEdit.getFieldKey(), localeExprDesc);
                    this.getModel().setValue(largeTextEdit.getTagFieldKey(), formulaJson);
                } else {
                    //分录
                    final int index = this.getModel().getEntryCurrentRowIndex(largeTextEdit.getEntryKey());
                    this.getModel().setValue(largeTextEdit.getFieldKey(), localeExprDesc, index);
                    this.getModel().setValue(largeTextEdit.getTagFieldKey(), formulaJson);
                }
            }
        });
        return largeTextEdit;

    }

    /**
     * Makes an expanded root node with an empty parent id. Each sub-indicator row that has a
     * sub-indicator becomes a child labelled with that indicator's number and name. Rows with no
     * sub-indicator chosen are skipped.
     */
    private TreeNode createTreeNodeBySubIndicators(String nodeNumber, String nodeName) {
        DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
        final TreeNode rootNode = new TreeNode("", nodeNumber, nodeName);
        rootNode.setIsOpened(true);
        for (final DynamicObject entry : entryCol) {
            DynamicObject subIndicatorDyn = entry.getDynamicObject("subindicator");
            if (subIndicatorDyn != null) {
                final TreeNode childNode = new TreeNode(rootNode.getId(), subIndicatorDyn.getString("number"), subIndicatorDyn.getString("name"));
                rootNode.addChild(childNode);
            }
        }
        return rootNode;
    }


    private TreeNode createTreeNodeByEntityNumber(String formId) {
        // The helper builds the property tree of the given entity. The sub-indicator branch is
        // then attached as one more child of its root.
        final TreeNode treeNode = PbdIndicatorUtil.buildDynamicPropTree(formId, null);
        TreeNode subIndicatorsTreeNode = createTreeNodeBySubIndicators(SUBINDICATOR, ResManager.loadKDString("子指标", "PbdIndicatorEdit_3", "scm-pbd-formplugin"));
        treeNode.getChildren().add(subIndicatorsTreeNode);
        return treeNode;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //业务对象或指标类型变化时，清空维度、子指标及各表达式
        if (BIZ_OBJECT.equals(e.getProperty().getName())) {
            clearInfo();
        }
        if (INDICATORTYPE.equals(e.getProperty().getName())) {
            clearInfo();
        }
        if (INDICATORDIM.equals(e.getProperty().getName())) {
            //维度变化时，清空时间维度、维度过滤
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            this.getModel().setValue("timedim", "", rowIndex);
            this.getModel().setValue("dimfilters", "", rowIndex);
            this.getModel().setValue("dimfilters_tag", "", rowIndex);
        }
    }

    /**
     * Deletes all dimension and sub-indicator rows, then blanks the visible text and the "_tag"
     * value of the formula, sort, filter condition and post-filter fields. Per-row dimension
     * filters go away with the deleted rows.
     */
    private void clearInfo() {
        this.getModel().deleteEntryData("dimentry");
        this.getModel().deleteEntryData("entryentity");
        this.getModel().setValue(KEY_CALFORMULA, "");
        this.getModel().setValue(KEY_CALFORMULA + "_tag", "");
        this.getModel().setValue(KEY_ORDERBYS, "");
        this.getModel().setValue(KEY_ORDERBYS + "_tag", "");
        this.getModel().setValue(FILTERCONDITION, "");
        this.getModel().setValue(FILTERCONDITION + "_tag", "");
        this.getModel().setValue(KEY_POSTFILTERS, "");
        this.getModel().setValue(KEY_POSTFILTERS + "_tag", "");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        //生成公共维度
        if ("gencommondim".equals(afterDoOperationEventArgs.getOperateKey())) {

            //当前维度明细中不存在的公共维度
            final Set<Long> validDimIdSet = getValidDimIdSet(this.getModel().getDataEntity(true));
            final Set<Long> selectedDimIdSet = getSelectedDimIdSet();
            // Only common dimensions not already in the grid are kept. For example, valid {10, 20,
            // 30} with selected {20} leaves {10, 30}.
            validDimIdSet.removeAll(selectedDimIdSet);

            //清空掉indicatordim_id为空的维度分录
            final DynamicObjectCollection dimEntryCol = this.getModel().getEntryEntity("dimentry");
            // Rows with no dimension chosen are dropped first. Otherwise they would stay as blanks
            // alongside the newly added rows.
            dimEntryCol.removeIf(entry -> entry.getLong("indicatordim_id") == 0);

            //按顺序追加到分录
            int index = 0;
            final TableValueSetter vs = new TableValueSetter();
            for (Long validDimId : validDimIdSet) {
                vs.set("indicatordim_id", validDimId, index);
                index++;
            }
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("dimentry", vs);

            // Refreshes the grid on screen, because its collection was changed directly and new
            // rows were created.
            this.getView().updateView("dimentry");
        }
    }


}
