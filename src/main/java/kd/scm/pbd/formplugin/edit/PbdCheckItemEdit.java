/*
 * Drives the edit form of an indicator-library check item, keeping three entries consistent: the
 * indicator rows in entryentity, their nested score-standard rows in subentryentity, and the
 * trigger rules in checkentry. F7 pickers narrow indicators, business objects and check results to
 * the chosen dimension and to values not already used. onGetControl supplies a custom large-text
 * control for each trigger-condition field. Threshold checks get a filter-grid editor, and
 * indicator checks get a formula editor whose close callback writes a readable description plus
 * the formula JSON into a companion tag field. propertyChanged clears or recomputes dependent
 * values. The "check" operation lets the user pick one document, runs the matching PbdCheckService
 * on it and shows the result JSON in a modal.
 */
package kd.scm.pbd.formplugin.edit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.formula.FormulaEngine;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.control.PbdLargeTextEdit;
import kd.scm.common.util.CommonUtil;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdCheckInput;
import kd.scm.pbd.business.indicator.model.PbdDim;
import kd.scm.pbd.business.indicator.model.PbdDimEntry;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.scm.pbd.business.indicator.model.PbdIndicatorTypeEnum;
import kd.scm.pbd.business.indicator.util.PbdIndicatorUtil;
import kd.scm.pbd.business.monitor.PbdMonitorSchemeHelper;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.model.PbdAssessmentMethodEnum;
import kd.scm.pbd.business.monitor.model.PbdCheckItemResult;
import kd.scm.pbd.business.monitor.model.PbdCheckItemTypeEnum;
import kd.scm.pbd.business.monitor.service.PbdCheckService;
import kd.scm.pbd.business.monitor.util.PbdMonitorUtil;

/**
 * <h3>指标库-监测项-单据插件</h3>
 */
public class PbdCheckItemEdit extends AbstractBasePlugIn implements RowClickEventListener {
    /**
     * Used only in propertyChanged, to log when deleting subentryentity throws a
     * NullPointerException.
     */
    private static final Log log = LogFactory.getLog(PbdCheckItemEdit.class);

    /**
     * Visible trigger-condition field of checkentry rows; it holds the readable description, while
     * FILTERCONDITION_TAG holds the formula JSON behind it.
     */
    private static final String FILTERCONDITION = "filtercondition";

    /**
     * Holds the serialized CRFormula JSON for a checkentry row; validateIndicatorRef parses it to
     * find which indicator numbers a formula references.
     */
    private static final String FILTERCONDITION_TAG = "filtercondition_tag";
    /**
     * Action id of the close callback for the document list opened by showF7Form; closedCallBack
     * routes on it to setCheckReturnData.
     */
    private static final String CCB_CHECK = "CCB_CHECK";

    /**
     * Sub-entry counterpart of FILTERCONDITION, used on subentryentity rows.
     */
    private static final String FILTERCONDITION1 = "filtercondition1";

    /**
     * Formula JSON tag field for subentryentity rows; propertyChanged blanks it together with
     * FILTERCONDITION1 when an indicator changes.
     */
    private static final String FILTERCONDITION1_TAG = "filtercondition1_tag";

    @Override
    public void initialize() {
        super.initialize();
        // Both condition fields are registered as custom controls so that onGetControl can supply
        // the concrete PbdLargeTextEdit for each key.
        getView().addCustomControls(new String[] {FILTERCONDITION});
        getView().addCustomControls(new String[] {FILTERCONDITION1});
    }

    //新增时，按页面传入的参数默认带出检查维度和等级得分方案
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //获取检查维度并默认填充
        Object dimId = getView().getFormShowParameter().getCustomParam("dim");
        // A dimension passed in by the caller is set and then locked, so the indicator and
        // business-object filters, which all derive from dim, stay fixed for this record.
        if (dimId != null) {
            getModel().setValue("dim", BusinessDataServiceHelper.loadSingleFromCache(dimId, "pbd_dim"));
            getView().setEnable(Boolean.FALSE, "dim");
        }

        //获取等级得分方案并默认填充
        Object riskLevelScoreId = getView().getFormShowParameter().getCustomParam("risklevelscore");
        // Unlike dim, a passed-in risk level score scheme stays editable.
        if (riskLevelScoreId != null) {
            getModel().setValue("risklevelscore", BusinessDataServiceHelper.loadSingleFromCache(riskLevelScoreId,
                    "pbd_risklevelscore"));
        }
    }

    /**
     * Returns the "number" of the business-object base data held in the given field on the given
     * row, or "" when the field is empty. Callers treat a blank result as "no form", so no editor
     * or list is opened.
     */
    private String getEntityNumber(int selectedRow, String bizobjectname) {
        DynamicObject bizObjectDyn = (DynamicObject) getModel().getValue(bizobjectname, selectedRow);
        if (bizObjectDyn == null) {
            return "";
        }

        return bizObjectDyn.getString("number");
    }

    /**
     * Restricts a business-object F7 to the forms listed in the current dimension's entries. For
     * example, a dimension whose two entries carry form ids X and Y yields the filter id in {X,
     * Y}. Without a dimension, the user is told to set one and the F7 is cancelled.
     */
    private void setbizobjectF7(BeforeF7SelectEvent evt) {
        DynamicObject dimDyn = (DynamicObject) getModel().getValue("dim");
        if (dimDyn == null) {
            getView().showTipNotification(ResManager.loadKDString("请先维护检查维度。",
                    "PbdCheckItemEdit_0", "scm-pbd-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        PbdDim dim = PbdIndicatorModelBuilder.getDim(dimDyn);
        List<PbdDimEntry> dimEntryList = dim.getDimEntryList();
        Set<Object> formIdSet = new HashSet<>(dimEntryList.size());
        for (PbdDimEntry dimEntry : dimEntryList) {
            formIdSet.add(dimEntry.getFormId());
        }

        evt.getCustomQFilters().add(new QFilter("id", "in", formIdSet));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        EntryGrid entryGrid = this.getControl("entryentity");
        // Row clicks on the indicator entry drive entryRowClick, which toggles the score-standard
        // buttons.
        entryGrid.addRowClickListener(this);// 添加表行点击

        BasedataEdit indicatorEdit = this.getControl("indicator");
        if (indicatorEdit != null) {
            // The indicator F7 excludes indicators already used on any row and keeps only those
            // tied to the current dimension. When dim is empty, getIndicatorFilterByDim throws a
            // KDBizException instead of cancelling the event.
            indicatorEdit.addBeforeF7SelectListener(evt -> {
                // 过滤已选的指标，且与当前维度相关联
                DynamicObjectCollection indicatorCol = getModel().getEntryEntity("entryentity");
                Set<Long> indicatorIdSet = new HashSet<>(indicatorCol.size());
                for (DynamicObject subIndicatorEntryDyn : indicatorCol) {
                    indicatorIdSet.add(subIndicatorEntryDyn.getLong("indicator_id"));
                }
                // This "not in" filter is added even when the set is empty, unlike the checkresult
                // filter below.
                evt.addCustomQFilter(new QFilter("id", "not in", indicatorIdSet));

                // 过滤指标
                evt.addCustomQFilter(getIndicatorFilterByDim());
            });
        }

        BasedataEdit bizobjectEdit = this.getControl("bizobject");
        if (bizobjectEdit != null) {
            // Both business-object fields share the same dimension-based form filter.
            bizobjectEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent evt) {
                    setbizobjectF7(evt);
                }
            });
        }

        BasedataEdit bizobjectEdit1 = this.getControl("bizobject1");
        if (bizobjectEdit1 != null) {
            bizobjectEdit1.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent evt) {
                    setbizobjectF7(evt);
                }
            });
        }

        BasedataEdit checkResultEdit = this.getControl("checkresult");
        if (checkResultEdit != null) {
            // Hides check results already chosen on other checkentry rows; rows with no result are
            // ignored, and no filter is added when nothing is chosen yet.
            checkResultEdit.addBeforeF7SelectListener(evt -> {
                // 过滤已选的检查结果
                DynamicObjectCollection checkEntryCol = getModel().getEntryEntity("checkentry");
                Set<Long> checkEntryIdSet = new HashSet<>(checkEntryCol.size());
                for (DynamicObject subCheckEntryDyn : checkEntryCol) {
                    DynamicObject checkResultDyn = subCheckEntryDyn.getDynamicObject("checkresult");
                    if (checkResultDyn != null) {
                        checkEntryIdSet.add(checkResultDyn.getLong("id"));
                    }
                }
                if (!checkEntryIdSet.isEmpty()) {
                    evt.getCustomQFilters().add(new QFilter("id", "not in", checkEntryIdSet));
                }
            });
        }
    }

    /**
     * Builds the indicator filter for the single current dimension id. It throws KDBizException
     * when no dimension is set, so callers get the same "maintain the dimension first" message as
     * setbizobjectF7.
     */
    private QFilter getIndicatorFilterByDim() {
        DynamicObject dimDyn = (DynamicObject) getModel().getValue("dim");

        if (dimDyn == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请先维护检查维度。", "PbdCheckItemEdit_0", "scm-pbd-formplugin", new Object[0]));
        }
        return PbdIndicatorUtil.getIndicatorFilterByDimIds(Collections.singleton(dimDyn.getLong("id")));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // For the checkentry condition field, only the first selected row is considered, and the
        // control depends on the check item type. With no selected row, no control is supplied
        // here.
        if (FILTERCONDITION.equals(e.getKey())) {
            EntryGrid checkEntryGrid = this.getControl("checkentry");
            int[] selectedRows = checkEntryGrid.getEntryState().getSelectedRows();
            if (selectedRows != null && selectedRows.length > 0) {
                String type = getModel().getDataEntity().getString("type");
                if (PbdCheckItemTypeEnum.THRESHOLD_CHECK.getVal().equals(type)) {
                    Map<String, Object> openFormParamMap = new HashMap<>();
                    // A threshold check needs the row's business object to build the filter grid;
                    // if bizobject is blank, no control is set.
                    String bizObjNumber = getEntityNumber(selectedRows[0],"bizobject");
                    if (StringUtils.isNotBlank(bizObjNumber)) {
                        openFormParamMap.put("filterGridFormId", bizObjNumber);
                        openFormParamMap.put("caption", ResManager.loadKDString("触发条件",
                                "PbdCheckItemEdit_1", "scm-pbd-formplugin", new Object[0]));
                        PbdLargeTextEdit pbdLargeTextEdit =
                                new PbdLargeTextEdit(FILTERCONDITION, getView(), "pbd_largertextedit_fg",
                                        openFormParamMap);
                        // The entry key tells the control which entry grid the field value belongs
                        // to.
                        pbdLargeTextEdit.setEntryKey("checkentry");
                        e.setControl(pbdLargeTextEdit);
                    }
                }

                // Indicator checks edit the condition as a formula; parent index 0 is passed only
                // because it is unused when issub is false.
                if (PbdCheckItemTypeEnum.INDICATOR_CHECK.getVal().equals(type)) {
                    e.setControl(
                            createIndicatorFormulaControl(FILTERCONDITION, FILTERCONDITION_TAG, "checkentry", selectedRows[0],0,false));
                }
            }
        }


        if (FILTERCONDITION1.equals(e.getKey())) {
            EntryGrid subEntryGrid = this.getControl("subentryentity");
            // Sub rows belong to the current row of entryentity, so that index is passed to locate
            // the nested collection.
            int parentindex = getModel().getEntryCurrentRowIndex("entryentity");
            int[] selectedRows = subEntryGrid.getEntryState().getSelectedRows();
            if (selectedRows != null && selectedRows.length > 0) {
                String type = getModel().getDataEntity().getString("type");
                if (PbdCheckItemTypeEnum.THRESHOLD_CHECK.getVal().equals(type)) {
                    Map<String, Object> openFormParamMap = new HashMap<>();
                    String bizObjNumber = getEntityNumber(selectedRows[0],"bizobject1");
                    if (StringUtils.isNotBlank(bizObjNumber)) {
                        openFormParamMap.put("filterGridFormId", bizObjNumber);
                        openFormParamMap.put("caption", ResManager.loadKDString("触发条件",
                                "PbdCheckItemEdit_1", "scm-pbd-formplugin", new Object[0]));
                        PbdLargeTextEdit pbdLargeTextEdit =
                                new PbdLargeTextEdit(FILTERCONDITION1, getView(), "pbd_largertextedit_fg",
                                        openFormParamMap);
                        pbdLargeTextEdit.setEntryKey("subentryentity");
                        e.setControl(pbdLargeTextEdit);
                    }
                }
                if (PbdCheckItemTypeEnum.INDICATOR_CHECK.getVal().equals(type)) {
                    // Same as the checkentry branch, but the formula tree is built from the parent
                    // row's indicator only.
                    e.setControl(
                            createIndicatorFormulaControl(FILTERCONDITION1, FILTERCONDITION1_TAG, "subentryentity", selectedRows[0], parentindex, true));
                }
            }
        }


    }

    /**
     * 创建公式编辑控件
     *
     * @param fieldKey    控件KEY
     * @param tagFieldKey 隐藏字段关联字段KEY
     * @param entryname  表体id
     * @param curindex   当前分录行
     * @param parentindex   父分录当前行
     * @param issub      是否为子分录
     */
    private PbdLargeTextEdit createIndicatorFormulaControl(String fieldKey, String tagFieldKey, String entryname, int curindex, int parentindex,boolean issub) {
        // Builds the formula editor control for one condition cell. It returns a PbdLargeTextEdit
        // opening "pbd_formula" with the current formula, a tree of selectable variables and, when
        // a formula exists, that formula wrapped as a composite indicator of the current
        // dimension.
        Map<String, Object> openFormParamMap = new HashMap<>();

        String treeNodesJson = "";
        Object formula = null;
        String filterCondition;
        // For sub rows the formula is read from the parent row's nested collection. If curindex is
        // past its end, row 0 is used instead: with 2 sub rows and curindex 3, the tag of row 0 is
        // read. An empty collection leaves formula null.
        if (issub) {
            DynamicObjectCollection subentrys = getModel().getEntryEntity("entryentity").get(parentindex).getDynamicObjectCollection(entryname);

            if (subentrys != null && !subentrys.isEmpty()) {
                int size = subentrys.size();
                if (size > curindex) {
                    formula = subentrys.get(curindex).get(tagFieldKey);
                } else {
                    formula = subentrys.get(0).get(tagFieldKey);
                }
            }

            // The tag field holds JSON text, so the cast assumes a String or null value.
            filterCondition = (String) formula;
            TreeNode tree = createTreeNodeByIndicatorsSubEntry();
            treeNodesJson = SerializationUtils.toJsonString(tree);
        } else {
            // Top-level rows read the tag directly. Their tree offers every indicator on the form
            // plus the dynamic properties of the row's business object.
            formula = getModel().getValue(tagFieldKey, curindex);
            filterCondition = (String) formula;
            String entityNumber = getEntityNumber(curindex,"bizobject");
            TreeNode tree = createCombineTreeNode(entityNumber);
            treeNodesJson = SerializationUtils.toJsonString(tree);
        }
        // A non-blank existing formula is passed as a composite indicator so the editor can load
        // it. The dimension entry is attached only when dim_id resolves to a dimension.
        if (StringUtils.isNotBlank(filterCondition)) {
            PbdIndicator compositeIndicator = new PbdIndicator();
            compositeIndicator.setType(PbdIndicatorTypeEnum.COMPOSITE_INDICATOR.getVal());
            compositeIndicator.setCalformula(filterCondition);

            Long dimId = (Long) getModel().getValue("dim_id");
            PbdDim dim = PbdIndicatorModelBuilder.getDimByID(dimId);

            if (dim != null) {
                PbdIndicatorDimEntry indicatorDimEntry = new PbdIndicatorDimEntry();
                indicatorDimEntry.setDim(dim);
                compositeIndicator.setIndicatorDimEntryList(Collections.singletonList(indicatorDimEntry));
            }
            openFormParamMap.put("indicator", PbdIndicatorModelBuilder.create().indicator2Json(compositeIndicator));
        }
        openFormParamMap.put("caption", ResManager.loadKDString("触发条件", "PbdCheckItemEdit_1", "scm-pbd-formplugin",
                new Object[0]));
        openFormParamMap.put("formula", formula);
        openFormParamMap.put("treenodes", treeNodesJson);
        openFormParamMap.put("openstatus", getView().getFormShowParameter().getStatus());
        openFormParamMap.put("type", 3);
        PbdLargeTextEdit largeTextEdit = new PbdLargeTextEdit(fieldKey, this.getView(), "pbd_formula", openFormParamMap);
        largeTextEdit.setEntryKey(entryname);
        // On close, the editor returns CRFormula JSON. The locale description goes into the
        // visible field and the raw JSON into the tag field, on the entry's current row rather
        // than on curindex. A blank return, such as a cancelled editor, leaves both fields
        // unchanged.
        largeTextEdit.setCloseCallBack(closedCallBackEvent -> {
            String formulaJson = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotBlank(formulaJson)) {
                CRFormula crFormula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
                String localeExprDesc = crFormula.getDescription().getLocaleValue();
                int index = getModel().getEntryCurrentRowIndex(largeTextEdit.getEntryKey());
                getModel().setValue(largeTextEdit.getFieldKey(), localeExprDesc, index);
                // 赋值Tag字段
                getModel().setValue(largeTextEdit.getTagFieldKey(), formulaJson, index);
            }
        });

        return largeTextEdit;
    }

    /**
     * 创建组合预警指标的树形参数
     */
    private TreeNode createCombineTreeNode(String entityNumber) {
        // The root node carries this form's number and name and starts expanded. One child is
        // added per entryentity row that has an indicator, and rows without one are skipped. The
        // dynamic property tree of entityNumber is appended last, even when entityNumber is "".
        DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
        // 根节点简单记录当前实体信息
        TreeNode rootNode = new TreeNode("", String.valueOf(getModel().getValue("number")),
                String.valueOf(getModel().getValue("name")));
        rootNode.setIsOpened(true);
        // 子节点为引用指标、动态取数节点
        for (DynamicObject entry : entryCol) {
            DynamicObject subIndicatorDyn = entry.getDynamicObject("indicator");
            if (Objects.nonNull(subIndicatorDyn)) {
                TreeNode childNode = new TreeNode(rootNode.getId(), subIndicatorDyn.getString("number"),
                        subIndicatorDyn.getString("name"));
                rootNode.addChild(childNode);
            }
        }
        TreeNode treeNode = PbdIndicatorUtil.buildDynamicPropTree(entityNumber, null);
        rootNode.addChild(treeNode);
        return rootNode;
    }

    /**
     * 创建指标树形参数
     */
    private TreeNode createTreeNodeByIndicatorsSubEntry() {
            // Relies on a current row in entryentity. Only that row's indicator becomes a child,
            // so sub-entry formulas can reference just their parent indicator.
            int index = getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
            // 根节点简单记录当前实体信息
            TreeNode rootNode = new TreeNode("", String.valueOf(getModel().getValue("number")),
                    String.valueOf(getModel().getValue("name")));
            rootNode.setIsOpened(true);
            // 子节点为当前行引用的指标
            DynamicObject entry = entryCol.get(index);

            DynamicObject subIndicatorDyn = entry.getDynamicObject("indicator");
            if (Objects.nonNull(subIndicatorDyn)) {
                TreeNode childNode = new TreeNode(rootNode.getId(), subIndicatorDyn.getString("number"),
                        subIndicatorDyn.getString("name"));
                rootNode.addChild(childNode);
            }

            return rootNode;
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        String fieldKey = e.getProperty().getName();
        // Changing the dimension clears the indicator rows and the trigger rules, because both
        // were chosen under filters derived from the old dimension.
        if ("dim".equals(fieldKey)) {
            //切换父维度则清空之前的数据
            getModel().deleteEntryData("entryentity");
            //清空检查规则的触发条件
            getModel().deleteEntryData("checkentry");
        }

        // If the replaced indicator is referenced by a checkentry formula, validateIndicatorRef
        // throws. The old value is then restored inside beginInit/endInit, so the restore is not
        // handled as a new user change, and the view is refreshed to show it.
        if ("indicator".equals(fieldKey)) {
            try {
                validateIndicatorRef(Collections.singletonList((DynamicObject) e.getChangeSet()[0].getOldValue()));
            } catch (KDBizException exception) {
                getModel().beginInit();
                getModel().setValue("indicator", e.getChangeSet()[0].getOldValue(),
                        e.getChangeSet()[0].getRowIndex());
                getModel().endInit();
                getView().updateView("entryentity");
                getView().showTipNotification(exception.getMessage());
                return;
            }

            //父户切换子指标时，把表子体得触发条件需要清空掉。因为子公式包含父指标相关内容，因此切换需要清空
            DynamicObjectCollection subEntryCol = getModel().getEntryEntity("subentryentity");
            if (subEntryCol != null && !subEntryCol.isEmpty()) {
                for(int i = 0; i < subEntryCol.size(); i++){
                    getModel().setValue(FILTERCONDITION1, "", i);
                    getModel().setValue(FILTERCONDITION1_TAG, "", i);
                }
                getView().updateView("subentryentity");
            }
        } else if ("type".equals(fieldKey)) {
            // An empty change set or a null new type does nothing. New type values "3" and "4"
            // both force assessmentmethod to "2".
            if (changeSet.length == 0 || changeSet[0].getNewValue() == null) {
                return;
            }
            String newValue = changeSet[0].getNewValue().toString();
            if ("3".equals(newValue) || "4".equals(newValue)) {
                getModel().setValue("assessmentmethod", "2");
            }
        } else if ("assessmentmethod".equals(fieldKey)) {
            // Value "1" drops the checkentry rules; any other value drops the sub-entry rows. A
            // NullPointerException from that deletion is only logged.
            if (changeSet.length == 0 || changeSet[0].getNewValue() == null) {
                return;
            }
            String newValue = changeSet[0].getNewValue().toString();
            //按评估方式清空不适用的分录
            if ("1".equals(newValue)) {
                getModel().deleteEntryData("checkentry");
            } else {
                try {
                    getModel().deleteEntryData("subentryentity");
                } catch (NullPointerException exception) {
                    log.info("subentryentity is null");
                }
            }
        } else if ("isscore".equals(fieldKey)) {
            //参与得分
            Boolean newValue = (Boolean) changeSet[0].getNewValue();
            if (!newValue) {
                //子表关联的标准有值，就提示是否要删除
                DynamicObjectCollection subentrys = getModel().getEntryEntity("subentryentity");
                if (subentrys != null ) {
                    for (DynamicObject subentry : subentrys) {
                        if(subentry != null && subentry.getString("filtercondition1") != null && subentry.getString("filtercondition1").length() > 1) {
                            // 若存在得分标准，则提示是否确认关闭
                            String message =
                                    ResManager.loadKDString("关闭参与计算，右侧关联的得分标准将删除，确认要关闭吗？", "PbdCheckItemEdit_5",
                                            "scm-pbd-formplugin", new Object[0]);
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deletesubenty", this);
                            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, confirmCallBacks);
                            return;
                        }
                    }
                }
                // 修改权重为零值
                int focusIndex = e.getChangeSet()[0].getRowIndex();
                getModel().setValue("weight",0,focusIndex);
            }
            // Reached only when no confirmation was shown; the score-standard buttons follow the
            // new isscore value.
            this.getView().setEnable(newValue, "advconbaritemap21", "advconbaritemap111");
        } else if ("risklevelscore".equals(fieldKey)) {
            //扣除优先时无引用等级结果
            if (PbdAssessmentMethodEnum.TOTAL_DEDUCTION.getVal().equals(getModel().getValue("assessmentmethod"))) {
                return;
            }
            //切换得分方案，重新计算等级
            DynamicObject newRisklevelscore = (DynamicObject) changeSet[0].getNewValue();
            //获取子表所有信息循环变更等级结果值
            DynamicObjectCollection subentryEntitys = getModel().getEntryEntity("subentryentity");
            if (subentryEntitys == null || subentryEntitys.isEmpty()) {
                return;
            }
            // Each sub row's level is recomputed from its itemscore under the new scheme. A
            // cleared scheme or a missing score sets checkresult1 to null for that row.
            for (int i = 0; i < subentryEntitys.size(); i++) {
                Object itemscore = getModel().getValue("itemscore", i);
                if (newRisklevelscore == null || itemscore == null) {
                    getModel().setValue("checkresult1", null, i);
                    continue;
                }
                DynamicObject risklevel = PbdMonitorSchemeHelper.getDynamicObjectResult(newRisklevelscore.getLong("id"),
                        CommonUtil.getBigDecimalPro(itemscore));
                getModel().setValue("checkresult1", risklevel, i);
            }
            getView().updateView("subentryentity");
        } else if ("itemscore".equals(fieldKey)) {
            //根据得分查询对应的等级结果，没找到不属于任一等级写入空值。有值返回所属等级
            Object newValue = changeSet[0].getNewValue();
            DynamicObject risklevelscore = getModel().getDataEntity(true).getDynamicObject("risklevelscore");
            if (risklevelscore == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先录入等级得分方案。", "PbdCheckItemEdit_4", "scm-pbd-formplugin", new Object[0]));
            } else {
                //扣除优先时无引用等级结果
                if (PbdAssessmentMethodEnum.TOTAL_DEDUCTION.getVal().equals(getModel().getValue("assessmentmethod"))) {
                    return;
                }
                DynamicObject risklevel = PbdMonitorSchemeHelper.getDynamicObjectResult(risklevelscore.getLong("id"),
                        CommonUtil.getBigDecimalPro(newValue));
                int index = getModel().getEntryCurrentRowIndex("subentryentity");
                getModel().setValue("checkresult1", risklevel, index);
                getView().updateView("subentryentity");
            }
        } else if ("veto".equals(fieldKey)) {
            //若取消否决，清空否决策略
            Boolean newValue = (Boolean)changeSet[0].getNewValue();
            if (Boolean.FALSE.equals(newValue)) {
                int index = changeSet[0].getRowIndex();
                getModel().setValue("vetostrategy","",index);
                getView().updateView("subentryentity");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        // 删除指标前需要进行逻辑校验，检查指标是否已在触发条件中使用
        if ("deleteentry".equals(source.getOperateKey())) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
            List<DynamicObject> indicatorDyns = new ArrayList<>(selectedRows.length);
            for (int selectedRow : selectedRows) {
                DynamicObject indicatorDyn = (DynamicObject) getModel().getValue("indicator", selectedRow);
                if (Objects.nonNull(indicatorDyn)) {
                    indicatorDyns.add(indicatorDyn);
                }
            }
            try {
                validateIndicatorRef(indicatorDyns);
            } catch (Exception e) {
                getView().showTipNotification(e.getMessage());
                args.setCancel(true);
            }
        }
    }

    /**
     * Applies only to indicator-check items; for other types it never throws. It gathers every
     * variable name in the checkentry formula expressions, then throws on the first given
     * indicator whose number is among them. For example, if a rule's expression uses variables A
     * and B, passing an indicator numbered A throws with that indicator's name. Sub-entry formulas
     * are not inspected.
     */
    private void validateIndicatorRef(List<DynamicObject> indicatorDyns) {
        String type = (String) getModel().getValue("type");
        if (PbdCheckItemTypeEnum.INDICATOR_CHECK.getVal().equals(type)) {
            Set<String> indicatorNumberSet = new HashSet<>(64);
            DynamicObjectCollection checkEntryCol = getModel().getEntryEntity("checkentry");
            for (DynamicObject checkEntry : checkEntryCol) {
                String filterConditionJson = checkEntry.getString(FILTERCONDITION_TAG);
                if (StringUtils.isNotBlank(filterConditionJson)) {
                    CRFormula formulaObj = SerializationUtils.fromJsonString(filterConditionJson, CRFormula.class);
                    String[] variables = FormulaEngine.extractVariables(formulaObj.getExpression());
                    indicatorNumberSet.addAll(Arrays.asList(variables));
                }
            }
            for (DynamicObject indicatorDyn : indicatorDyns) {
                if (Objects.nonNull(indicatorDyn) && indicatorNumberSet.contains(indicatorDyn.getString("number"))) {
                    throw new KDBizException(ResManager.loadKDString("指标“{0}”已在触发条件中使用，不允许删除。",
                            "PbdCheckItemEdit_3", "scm-pbd-formplugin", indicatorDyn.getString("name")));
                }
            }
        }
    }

    /**
     * 操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 检查按钮显示基础资料列表界面选择框
        if ("check".equals(afterDoOperationEventArgs.getOperateKey())) {
            showF7Form(getCheckFormId());
        }
    }

    private String getCheckFormId() {
        // For rule combination, the form comes from the business object of the focused checkentry
        // row, with row 0 used when none is focused. Any other method uses the first form of the
        // dimension. It returns "" when neither yields a form, and setCheckReturnData calls it
        // again to query the same form.
        if (PbdAssessmentMethodEnum.RULE_COMBINATION.getVal().equals(getModel().getValue("assessmentmethod"))) {
            EntryGrid checkEntryGrid = this.getControl("checkentry");
            int focusRow = checkEntryGrid.getEntryState().getFocusRow();
            if (focusRow < 0) {
                focusRow = 0;
            }
            String entityNumber = getEntityNumber(focusRow,"bizobject");

            if (StringUtils.isNotBlank(entityNumber)) {
                return entityNumber;
            }
        } else {
            // 取检查维度下第一个单据作为F7选择单据
            Long dimId = (Long) getModel().getValue("dim_id");
            PbdDim dim = PbdIndicatorModelBuilder.getDimByID(dimId);
            if (dim != null && !dim.getDimEntryList().isEmpty()) {
                return dim.getDimEntryList().get(0).getFormId();
            }
        }
        return "";
    }

    private void showF7Form(String formId) {
        if (StringUtils.isBlank(formId)) {
            return;
        }
        // Single selection, because setCheckReturnData checks only the first selected row.
        ListShowParameter showListForm = CoreShowFormHelper.createShowListForm(formId, true);
        showListForm.setMultiSelect(false);
        showListForm.setCloseCallBack(new CloseCallBack(this, CCB_CHECK));
        getView().showForm(showListForm);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the document-selection list opened by showF7Form is handled here.
        if (CCB_CHECK.equals(closedCallBackEvent.getActionId())) {
            setCheckReturnData(closedCallBackEvent);
        }
    }

    /**
     * 确认的回调方法
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
            // On Yes, this finishes disabling scoring: weight 0, score editing off, sub rows
            // deleted and the score-standard buttons locked. Any other result sets isscore back to
            // true on the current indicator row.
            if (StringUtils.equals("deletesubenty", e.getCallBackId())) {
                if (e.getResult() == MessageBoxResult.Yes) {
                    // 修改权重为零值
                    getModel().setValue("weight",0);
                    // 修改是否可编辑得分为false
                    getModel().setValue("caneditscore",false);
                    // 删除子表数据
                    getModel().deleteEntryData("subentryentity");
                    // 锁住子表是否参与得分
                    this.getView().setEnable(false, "advconbaritemap21", "advconbaritemap111");
                    getView().updateView("subentryentity");
                } else{
                    // 重置是否参与得分为（是）
                    int index = getModel().getEntryCurrentRowIndex("entryentity");
                    getModel().setValue("isscore",true,index);
                }
            }
    }

    private void setCheckReturnData(ClosedCallBackEvent closedCallBackEvent) {
        // Returns quietly when nothing was selected or when no PbdCheckService exists for this
        // item type.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        // 获取选择的指标业务数据
        if (ObjectUtils.isEmpty(selectedRows)) {
            return;
        }
        PbdCheckService checkService = PbdBusinessFactory.serviceOf(PbdCheckService.class,
                (String)getModel().getValue("type"));
        // 有可能没有对应服务
        if (checkService == null) {
            return;
        }
        String formId = getCheckFormId();
        // Only the fields this check item needs are queried, for the one selected document of the
        // form from getCheckFormId.
        Set<String> selectFields =
                PbdMonitorUtil.getSelectFieldsByCheckItem(formId, PbdMonitorModelBuilder.getCheckItemByDyn(getModel().getDataEntity(true)));
        DynamicObject targetObj = QueryServiceHelper.queryOne(formId, StringUtils.join(selectFields.toArray(), ","),
                new QFilter[] {new QFilter("id", "=",selectedRows.get(0).getPrimaryKeyValue())});
        PbdCheckInput checkInput = new PbdCheckInput();
        checkInput.setTargetObj(targetObj);
        checkInput.setTargetFormId(formId);
        // The check item model is rebuilt from the current, possibly unsaved, form data, so the
        // result reflects what is on screen.
        PbdCheckItemResult checkItemResult =
                checkService.check(PbdMonitorModelBuilder.getCheckItemByDyn(getModel().getDataEntity(true)), checkInput);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCaption(ResManager.loadKDString("检查结果", "PbdCheckItemEdit_2", "scm-pbd-formplugin", new Object[0]));
        fsp.setFormId("ide_largertextedit");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // Null fields are kept and BigDecimals are written plainly, so the result shown is
        // complete and readable.
        fsp.setCustomParam("largeTextValue",
                JSON.toJSONString(checkItemResult, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                        SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteBigDecimalAsPlain));
        getView().showForm(fsp);
    }

    /**
     * 表格行单击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        int rowindex = evt.getRow();
        // Only rows of the indicator entry matter. The score-standard buttons are enabled exactly
        // when the clicked row's isscore is true, and a null value counts as false.
        if(StringUtils.equals("entryentity",entryGrid.getKey())){
            // 预警指标页签
            // 选中参与得分时，相关参数才可编辑
            boolean isscore = Boolean.TRUE.equals(this.getModel().getValue("isscore",rowindex));
            this.getView().setEnable(isscore  ,"advconbaritemap21","advconbaritemap111");
            this.getView().updateView("advconap_scorestandard");

        }
    }
}
