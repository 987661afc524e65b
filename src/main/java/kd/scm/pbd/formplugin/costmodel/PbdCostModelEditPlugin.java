/*
 * Edits a cost model bill whose cost items form a tree in the entry "treeentryentity", where each
 * row points to its parent through "pid" and parents are expected to sit above their children.
 * Every row carries a random six-character "key" that is kept unique by a JSON set stored in the
 * page cache under "keySet". New, copied, inserted and newly added rows get such a key, and
 * deleted rows give theirs back. The delete and insert-child operations run in two passes: the
 * first pass cancels and asks for confirmation, and confirmCallBack re-invokes the operation with
 * an option flag that lets the second pass go through. Leaf rows can hold a calculation formula
 * that refers to other rows by key, and ticking "ispricecomparable" on a leaf also marks its
 * ancestors.
 */
package kd.scm.pbd.formplugin.costmodel;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.scm.common.control.PbdLargeTextEdit;
import kd.scm.pbd.common.utils.PbdCostModelUtil;
import kd.scm.pbd.formplugin.util.IdKeyNode;

/**
 * @description:成本模型编辑插件
 */
public class PbdCostModelEditPlugin extends AbstractBillPlugIn {
    /**
     * Field key of the formula text box; initialize registers it as a custom control so that
     * onGetControl can supply the formula editor for it.
     */
    private static final String CALFORMULA = "calformula";
    private static final String INSERT_ENTRY = "insertentry";
    private static final String CHANGEVERSION = "changeversion";
    /**
     * Entry field that holds the full serialized CRFormula JSON of a row, while the CALFORMULA
     * field holds only a description of at most 50 characters.
     */
    private static final String CALFORMULA_TAG = "calformula_tag";
    private static final String DELETE_ENTRY = "deleteentry";
    /**
     * Option variable set by confirmCallBack when it re-invokes deleteentry; its presence makes
     * checkFormulaReferences skip the prompt on the second pass.
     */
    private static final String DELETE_AFTERCONFIRM = "deleteafterconfirm";
    /**
     * Option variable set by confirmCallBack when it re-invokes insertentry, so that
     * handleInsertEntryBeforeOperation clears the parent row instead of asking again.
     */
    private static final String INSERT_AFTERCONFIRM = "insertafterconfirm";
    /**
     * Page cache key of the JSON set of row keys already in use; it is read and written by
     * getKeySetFromCache, generateAndSetUniqueKey and the delete handler.
     */
    private static final String KEY_SET = "keySet";
    private static final String SCM_PBD_FORM_PLUGIN = "scm-pbd-formplugin";

    /**
     * Item type codes for which a leaf row may edit a formula; a row whose type changes to a code
     * outside this set loses its stored formula.
     */
    private static final Set<String> validItemTypes = new HashSet<>(Arrays.asList("9", "10", "11"));

    @Override
    public void initialize() {
        super.initialize();
        // A custom control is resolved through onGetControl, which builds a PbdLargeTextEdit for
        // it on demand.
        this.getView().addCustomControls(new String[]{CALFORMULA});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{INSERT_ENTRY});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A "number" passed in the form's custom parameters overrides the bill number, but only
        // when it is non-empty and differs from the current value.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            String number = (String) customParams.get("number");
            if (!StringUtils.isEmpty(number) && !number.equals(getModel().getValue("number").toString())) {
                this.getModel().setValue("number", number);
            }
        }
        IPageCache pageCache = this.getPageCache();
        // The key set is built only on the first binding of the page, so later re-bindings keep
        // any keys added or removed during the session.
        if (pageCache.get(KEY_SET) == null) {
            Set<String> keySet = getKeySetFromCache(this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity"));
            pageCache.put(KEY_SET, SerializationUtils.toJsonString(keySet));
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCreateNewData(e);
        // Rows copied without a key get a fresh one; the row index is passed explicitly instead of
        // relying on the grid selection.
        DynamicObjectCollection treeEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("treeentryentity");
        if (treeEntrys != null) {
            for (int i = 0; i < treeEntrys.getRowCount(); i++) {
                DynamicObject treeEntry = treeEntrys.get(i);
                if (StringUtils.isEmpty(treeEntry.getString("key"))) {
                    generateAndSetUniqueKey(new int[]{i});
                }
            }
        }
        // An empty version falls back to "001", and the displayed version number is always derived
        // from the version with the prefix "V".
        if (StringUtils.isEmpty(this.getModel().getValue("version").toString())) {
            this.getModel().setValue("version", "001");
        }
        String version = this.getModel().getValue("version").toString();
        this.getModel().setValue("versionnumber", PbdCostModelUtil.convertToVersion(version, "V"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Custom parameters are copied into the model before the rows are scanned for missing keys
        // and before the version defaults are applied.
        PbdCostModelUtil.copyCustomParamsToModel(this.getView(), this.getView().getFormShowParameter().getCustomParams());
        DynamicObjectCollection treeEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("treeentryentity");
        if (treeEntrys != null) {
            for (int i = 0; i < treeEntrys.getRowCount(); i++) {
                DynamicObject treeEntry = treeEntrys.get(i);
                if (StringUtils.isEmpty(treeEntry.getString("key"))) {
                    generateAndSetUniqueKey(new int[]{i});
                }
            }
        }
        if (StringUtils.isEmpty(this.getModel().getValue("version").toString())) {
            this.getModel().setValue("version", "001");
        }
        String version = this.getModel().getValue("version").toString();
        this.getModel().setValue("versionnumber", PbdCostModelUtil.convertToVersion(version, "V"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propertyName = e.getProperty().getName();
        // The grid selection is moved to the changed row, because the key generation in the
        // "costitem" case reads the selected rows rather than rowIndex.
        for (ChangeData changeData : e.getChangeSet()) {
            int rowIndex = changeData.getRowIndex();
            int currentRowIndex = model.getEntryCurrentRowIndex("treeentryentity");
            if (rowIndex >= 0 && currentRowIndex != rowIndex) {
                //设置选中的下标
                if ("treeentryentity".equals(changeData.getDataEntity().getDataEntityType().getName())) {
                    EntryGrid grid = this.getControl("treeentryentity");
                    grid.selectRows(rowIndex, true);
                }
            }
            switch (propertyName) {
                //成本项目类型:如果当前选择大类成本项目：将成本项目类型置空
                case "itemtype":
                    // A child row (pid not 0) may not keep item type "11", so its item type is
                    // reset to null.
                    DynamicObjectCollection treeEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
                    String itemType = treeEntry.get(rowIndex).getString("itemtype");
                    if (treeEntry.get(rowIndex).getLong("pid") != 0 && "11".equals(itemType)) {
                        this.getModel().setValue("itemtype",null,changeData.getRowIndex());
                    }
                    // Formula editing is offered only for the types in validItemTypes, so any
                    // other type drops the stored formula JSON.
                    if (!validItemTypes.contains(itemType)) {
                        this.getModel().setValue(CALFORMULA_TAG,null,changeData.getRowIndex());
                    }
                    //当维度发生变化：清空默认值，以便重新赋值
                    this.getModel().setValue("defaultvalue",null,changeData.getRowIndex());
                    this.getModel().setValue("testvalue",null,changeData.getRowIndex());
                    break;
                //当维度发生变化：清空默认值，以便重新赋值
                case "bizobject":
                    this.getModel().setValue("defaultvalue",null,changeData.getRowIndex());
                    this.getModel().setValue("testvalue",null,changeData.getRowIndex());
                    break;
                // Choosing a cost item copies its item type and business object onto the row only
                // when the row is a leaf, and gives the row a key if it has none.
                case "costitem":
                    DynamicObjectCollection treeEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
                    DynamicObject costitem = (DynamicObject) this.getModel().getValue("costitem",changeData.getRowIndex());
                    boolean isLeaf = (boolean)this.getModel().getValue("isleaf",changeData.getRowIndex());
                    if (costitem != null) {
                        if (isLeaf){
                            // 对于叶子节点，改变成本对象，对应的字段属性
                            this.getModel().setValue("itemtype",costitem.get("itemtype"),changeData.getRowIndex());
                            this.getModel().setValue("bizobject",costitem.get("bizobject"),changeData.getRowIndex());
                        }
                        // The no-argument overload keys the grid's selected rows, which the
                        // selection step above has pointed at this row.
                        if (StringUtils.isEmpty(treeEntrys.get(rowIndex).getString("key"))) {
                            this.generateAndSetUniqueKey();
                            this.getView().updateView("treeentryentity");
                        }
                    }
                    break;
                // Ancestors are changed directly on the DynamicObjects, so the collection is
                // written back to the model and the grid is refreshed to show them.
                case "ispricecomparable":
                    DynamicObjectCollection costModelTreeEntry=this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
                    propagatePriceComparableUpwards(rowIndex, costModelTreeEntry);
                    getModel().setValue("treeentryentity",costModelTreeEntry);
                    getView().updateView("treeentryentity");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Acts only when a leaf row is switched on, so unticking a leaf never clears its ancestors.
     * The method walks upward by scanning rows above rowIndex for the current parent id, marks
     * each non-leaf parent, and then looks for that parent's own parent. For example, with rows
     * A(id 1, pid 0), B(id 2, pid 1) and leaf C(id 3, pid 2) at index 2, B is found at i=1 and
     * marked, the search moves on to id 1, A is marked at i=0, and the loop ends on pid 0.
     */
    private void propagatePriceComparableUpwards(int rowIndex, DynamicObjectCollection costModelTreeEntry) {
        DynamicObject currentTreeEntry = costModelTreeEntry.get(rowIndex);
        boolean isPriceComparable = currentTreeEntry.getBoolean("ispricecomparable");
        if (isPriceComparable && currentTreeEntry.getBoolean("isleaf")) {
            Long currentParentId = currentTreeEntry.getLong("pid");
            for (int i = rowIndex - 1; i >= 0; i--) {
                DynamicObject parentTreeEntry = costModelTreeEntry.get(i);
                Long parentId = parentTreeEntry.getLong("id");
                if (currentParentId.equals(parentId)) {
                    if (!parentTreeEntry.getBoolean("isleaf")) {
                        // 找到父节点记录并标记为可比价
                        parentTreeEntry.set("ispricecomparable",true);
                    }
                    // 更新currentParentId为父节点的父节点ID
                    currentParentId = parentTreeEntry.getLong("pid");
                    if (currentParentId.equals(0L)) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds the formula editor for the first selected row. The editor is editable only for a leaf
     * whose item type is in validItemTypes; other rows get a read-only editor. With no selection,
     * or a selection past the last row, no control is set.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (CALFORMULA.equals(e.getKey())) {
            EntryGrid treeEntryGrid = this.getControl("treeentryentity");
            int[] selectedRows = treeEntryGrid.getEntryState().getSelectedRows();
            if (selectedRows != null && selectedRows.length > 0) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
                int select = selectedRows[0];
                int size = entryEntity.size();
                if (select < size) {
                    DynamicObject treeEntry = entryEntity.get(select);
                    String itemType = treeEntry.getString("itemtype");
                    boolean isLeaf = treeEntry.getBoolean("isleaf");
                    if (isLeaf && itemType != null && validItemTypes.contains(itemType)) {
                        e.setControl(createCostModelFormulaControl(treeEntry, true));
                    } else {
                        e.setControl(createCostModelFormulaControl(treeEntry, false));
                    }
                }
            }
        }
    }

    /**
     * A Yes answer re-runs the same operation with its after-confirm option variable set; a null
     * result shows a failure message, and any other answer leaves the operation cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(DELETE_ENTRY, messageBoxClosedEvent.getCallBackId())) {
            // 判断用户是否选择了确认
            if (messageBoxClosedEvent.getResult() == null) {
                this.getView().showMessage(ResManager.loadKDString("删除条目失败", "PbdCostModelEditPlugin_8", SCM_PBD_FORM_PLUGIN, new Object[0]));
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(DELETE_AFTERCONFIRM, "true");
                this.getView().invokeOperation(DELETE_ENTRY, operateOption);

            }
        }
        if (StringUtils.equals(INSERT_ENTRY, messageBoxClosedEvent.getCallBackId())) {
            // 判断用户是否选择了确认
            if (messageBoxClosedEvent.getResult() == null) {
                this.getView().showMessage(ResManager.loadKDString("插入下级分录条目失败", "PbdCostModelEditPlugin_9", SCM_PBD_FORM_PLUGIN, new Object[0]));
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(INSERT_AFTERCONFIRM, "true");
                this.getView().invokeOperation(INSERT_ENTRY, operateOption);

            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Every branch of this switch may cancel the operation; deleteentry and insertentry do so
        // when they need a confirmation first.
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case INSERT_ENTRY:
                DynamicObjectCollection treeEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
                EntryGrid grid = (EntryGrid) this.getView().getControl("treeentryentity");
                int[] selectRows = grid.getSelectRows();
                // The id-to-row map lets getHierarchyLevel resolve parents without scanning the
                // whole collection for each one.
                Map<Object, DynamicObject> idToObjectMap = buildIdToObjectMap(treeEntryEntity);
                handleInsertEntryBeforeOperation(e, operate, treeEntryEntity, idToObjectMap, selectRows);
                break;
            case CHANGEVERSION:
                PbdCostModelUtil.handleChangeVersionBeforeOperation(this.getView(), e, this.getModel().getDataEntity());
                break;
            case DELETE_ENTRY:
                EntryGrid treeEntryGrid = (EntryGrid) this.getView().getControl("treeentryentity");
                int[] treeEntrySelectRows = treeEntryGrid.getSelectRows();
                DynamicObjectCollection treeEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
                handleDeleteEntryBeforeOperation(e, operate, treeEntrySelectRows, treeEntry);
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After insertentry and newitementry the new row is expected to be selected, because both
        // key the grid's selected rows.
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (operateKey) {
            case CHANGEVERSION:
                PbdCostModelUtil.handleChangeVersionAfterOperation(this.getView(), this.getModel().getDataEntity());
                break;
            case INSERT_ENTRY:
                handleInsertEntryAfterOperation();
                break;
            case "newitementry":
                generateAndSetUniqueKey();
                this.getView().updateView("treeentryentity");
                break;
            case DELETE_ENTRY:
                handleDeleteEntryAfterOperation();
                break;
        }
    }

    /**
     * Rows with a null id are left out, and when ids repeat the last row wins.
     */
    private Map<Object, DynamicObject> buildIdToObjectMap(DynamicObjectCollection collection) {
        Map<Object, DynamicObject> map = new HashMap<>(collection.size());
        for (DynamicObject obj : collection) {
            Object id = obj.get("id");
            if (id != null) {
                map.put(id, obj);
            }
        }
        return map;
    }

    /**
     * Returns the cached key set. When the cache is missing or holds an empty set, the set is
     * rebuilt from the non-null "key" values of the rows and stored back, so with no keyed rows
     * the rebuild runs on every call.
     */
    private Set<String> getKeySetFromCache(DynamicObjectCollection treeEntry) {
        IPageCache pageCache = getPageCache();
        Set<String> keySet = new HashSet<>(treeEntry.getRowCount());
        if (pageCache.get(KEY_SET) != null) {
            keySet = SerializationUtils.fromJsonString(pageCache.get(KEY_SET), Set.class);
        }
        if (keySet.size() == 0) {
            for (DynamicObject obj : treeEntry) {
                if (obj.get("key") != null) {
                    keySet.add(obj.get("key").toString());
                }
            }
            this.getPageCache().put(KEY_SET, SerializationUtils.toJsonString(keySet));
        }
        return keySet;

    }

    /**
     * Leaf rows being deleted are checked for formulas that refer to them, and every selected
     * row's key is removed from the cached set.
     */
    private void handleDeleteEntryBeforeOperation(BeforeDoOperationEventArgs e, FormOperate operate, int[] selectRows, DynamicObjectCollection treeEntryEntity) {
        IPageCache pageCache = getPageCache();
        Set<String> keySet = getKeySetFromCache(treeEntryEntity);
        for (int selectRow : selectRows) {
            DynamicObject deletedRow = treeEntryEntity.get(selectRow);
            if (deletedRow.getBoolean("isleaf")) {
                checkFormulaReferences(e, operate, treeEntryEntity, deletedRow);
            }
            //移除字段key
            keySet.remove(deletedRow.get("key"));
        }
        pageCache.put(KEY_SET, SerializationUtils.toJsonString(keySet));
    }

    /**
     * For each leaf row, its formula is deserialized and the keys it uses are extracted. On the
     * first pass (no after-confirm flag), the operation is cancelled and a confirmation is shown
     * when a leaf's formula uses the deleted row's key, naming that leaf's cost item. Otherwise a
     * generic confirmation is shown, but only once the loop reaches the last row and that row is a
     * leaf. Only one prompt is shown per pass, because the method returns right after showing it.
     * On the confirmed pass nothing is done here, so the delete proceeds.
     */
    private void checkFormulaReferences(BeforeDoOperationEventArgs e, FormOperate operate, DynamicObjectCollection treeEntryEntity, DynamicObject deletedRow) {
        for (int i = 0; i < treeEntryEntity.size(); i++) {
            DynamicObject treeEntry = treeEntryEntity.get(i);
            if (treeEntry.getBoolean("isleaf")) {
                CRFormula formulaObj = PbdCostModelUtil.deserialize(treeEntry.getString(CALFORMULA_TAG));
                List<String> formulaKeys = PbdCostModelUtil.tranExpression(formulaObj.getExpression());
                RefObject<String> afterConfirm = new RefObject<>();
                if (!operate.getOption().tryGetVariableValue(DELETE_AFTERCONFIRM, afterConfirm)) {
                    String confirmTip = "";
                    if (formulaKeys.contains(deletedRow.getString("key"))) {
                        confirmTip = MessageFormat.format(ResManager.loadKDString("删除后{0}成本的计算公式将失效，确认删除？", "PbdCostModelEditPlugin_1", SCM_PBD_FORM_PLUGIN, new Object[0]), treeEntry.getString("costitem.name"));
                        e.setCancel(true);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(DELETE_ENTRY, this));
                        return;
                    } else if (i == treeEntryEntity.size() - 1) {
                        confirmTip = ResManager.loadKDString("是否确认删除成本项目？", "PbdCostModelEditPlugin_7", SCM_PBD_FORM_PLUGIN, new Object[0]);
                        e.setCancel(true);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(DELETE_ENTRY, this));

                        return;
                    }

                }

            }

        }
    }


    /**
     * The inserted child row is expected to be the selected row when this runs, so it gets a key,
     * is marked as a leaf, and the grid is refreshed.
     */
    private void handleInsertEntryAfterOperation() {
        generateAndSetUniqueKey();
        this.getView().updateView("treeentryentity");
    }

    /**
     * For each selected row index, the row becomes a leaf when the next row is missing or is not
     * deeper than it, because children directly follow their parent. For example, if rows 0 and 1
     * are both level 1, row 0 has no children left and is marked as a leaf.
     */
    private void handleDeleteEntryAfterOperation() {
        IDataModel model = this.getModel();
        EntryGrid grid = (EntryGrid) this.getView().getControl("treeentryentity");
        int[] selectRows = grid.getSelectRows();
        DynamicObjectCollection treeEntry = model.getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        for (int selectRow : selectRows) {
            int nextRow = selectRow + 1;
            if (nextRow >= treeEntry.size() || getCurrentLevel(nextRow, treeEntry) <= getCurrentLevel(selectRow, treeEntry)) {
                DynamicObject selectRowObject = treeEntry.get(selectRow);
                selectRowObject.set("isleaf", Boolean.TRUE);
            }
        }

        this.getView().updateView("treeentryentity");
    }

    private void generateAndSetUniqueKey() {
        EntryGrid grid = (EntryGrid) this.getView().getControl("treeentryentity");
        int[] selectRows = grid.getSelectRows();
        generateAndSetUniqueKey(selectRows);
    }

    /**
     * Each target row gets a six-character key from PbdCostModelUtil.generate and is marked as a
     * leaf. Generation repeats until keySet.add accepts the key, so a key is never reused within
     * the cached set. A missing row stops the loop with a message and skips updating the cache.
     */
    private void generateAndSetUniqueKey(int[] selectRows) {
        DynamicObjectCollection treeEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        Set<String> keySet = getKeySetFromCache(treeEntry);
        for (int selectRow : selectRows) {
            while (true) {
                String generateKey = PbdCostModelUtil.generate(6);
                // The row is fetched again on every attempt, and a rejected key is simply
                // overwritten by the next try.
                DynamicObject currentRow = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity").get(selectRow);
                if (currentRow != null) {
                    currentRow.set("key", generateKey);
                    currentRow.set("isleaf", true);
                    if (keySet.add(generateKey)) {
                        break;
                    }
                } else {
                    this.getView().showMessage(ResManager.loadKDString("增加条目失败", "PbdCostModelEditPlugin_2", SCM_PBD_FORM_PLUGIN, new Object[0]));
                    return;
                }
            }
        }
        this.getPageCache().put(KEY_SET, SerializationUtils.toJsonString(keySet));
    }

    /**
     * Only one parent row may be selected. The new child would sit one level below the selected
     * row, so a selected row at level 5 is refused (5 + 1 > 5), while a row at level 4 may still
     * get a child at level 5.
     */
    private void handleInsertEntryBeforeOperation(BeforeDoOperationEventArgs e, FormOperate operate, DynamicObjectCollection treeentryentity, Map<Object, DynamicObject> idToObjectMap, int[] selectRows) {
        if (selectRows.length > 1) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("不可同时新增多条下级分录", "PbdCostModelEditPlugin_3", SCM_PBD_FORM_PLUGIN, new Object[0]));
        } else {
            if (PbdCostModelUtil.getHierarchyLevel(selectRows[0], treeentryentity, idToObjectMap) + 1 > 5) {
                e.setCancel(true);
                this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("已到达成本模型的最大支持层级{0}级", "PbdCostModelEditPlugin_4", SCM_PBD_FORM_PLUGIN, new Object[0]), 5));
            } else {
                DynamicObject currentRow = treeentryentity.get(selectRows[0]);
                // A row that becomes a parent has its own fields cleared. If the user has already
                // filled some of them in, the first pass asks with Yes/No and only the confirmed
                // pass clears them.
                if (PbdCostModelUtil.isUserInformationProvided(currentRow)) {
                    RefObject<String> afterConfirm = new RefObject<>();
                    if (!operate.getOption().tryGetVariableValue(INSERT_AFTERCONFIRM, afterConfirm)) {
                        String confirmTip = ResManager.loadKDString("增加下级分录将自动清除上级分录的已填写信息，是否继续？", "PbdCostModelEditPlugin_10", SCM_PBD_FORM_PLUGIN, new Object[0]);
                        e.setCancel(true);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(INSERT_ENTRY, this));
                    } else {
                        PbdCostModelUtil.clearNonLeafNodeFields(currentRow);
                    }
                } else {
                    PbdCostModelUtil.clearNonLeafNodeFields(currentRow);
                }
            }

        }
    }

    /**
     * Builds the formula editor. The current formula is read from the entry's current row, and the
     * reference tree is built from all the other rows. A read-only editor returns before any close
     * callback is attached.
     */
    private PbdLargeTextEdit createCostModelFormulaControl(DynamicObject treeEntry, boolean isEdit) {
        Map<String, Object> openFormParamMap = new HashMap<>(10);
        openFormParamMap.put("formId", "pbd_costmodel");
        openFormParamMap.put("formula", this.getModel().getValue(CALFORMULA_TAG));
        TreeNode treeNode = createTreeNodeByCostModel(openFormParamMap, treeEntry.getString("key"));
        openFormParamMap.put("treenodes", SerializationUtils.toJsonString(treeNode));
        openFormParamMap.put("openstatus", this.getView().getFormShowParameter().getStatus());
        openFormParamMap.put("type", 3);
        //成本模型自定义 formId
        PbdLargeTextCostModelEdit largeTextEdit = new PbdLargeTextCostModelEdit(CALFORMULA, this.getView(), "pbd_formula", openFormParamMap, isEdit);
        if (!isEdit) {
            return largeTextEdit;
        }
        largeTextEdit.setEntryKey("treeentryentity");
        // On close, the returned CRFormula JSON goes into the tag field. Its description, taken
        // from exprDesc or else from the locale translation and cut to 50 characters, goes into
        // the display field of the entry's current row.
        largeTextEdit.setCloseCallBack(closedCallBackEvent -> {
            String formulaJson = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotBlank(formulaJson)) {
                CRFormula crFormula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
                String localeExprDesc = crFormula.getExprDesc();
                if (StringUtils.isEmpty(localeExprDesc)) {
                    localeExprDesc = crFormula.getLocaleExprTran().getLocaleValue();
                }
                localeExprDesc = localeExprDesc.length() > 50 ? localeExprDesc.substring(0, 50) : localeExprDesc;
                int index = this.getModel().getEntryCurrentRowIndex(largeTextEdit.getEntryKey());
                this.getModel().setValue(largeTextEdit.getFieldKey(), localeExprDesc, index);
                this.getModel().setValue(largeTextEdit.getTagFieldKey(), formulaJson, index);
            }
        });
        return largeTextEdit;
    }

    //创建treeNode
    private TreeNode createTreeNodeByCostModel(Map<String, Object> openFormParamMap, String currentKey) {
        DynamicObjectCollection entryCol = this.getModel().getEntryEntity("treeentryentity");
        TreeNode rootNode = new TreeNode("", String.valueOf(this.getModel().getValue("number")), String.valueOf(this.getModel().getValue("name")));
        rootNode.setIsOpened(true);
        Map<String, Boolean> nodeIsEnabled = new HashMap<>(entryCol.size());
        // 根节点无支持公式编辑的能力，设置成不可以选中
        nodeIsEnabled.put(rootNode.getId(), false);
        Map<Long, IdKeyNode> idToKey = new HashMap<>(entryCol.size());
        for (DynamicObject entry : entryCol) {
            if (entry.get("key").equals(currentKey)) {
                continue;
            }
            DynamicObject costitem = entry.getDynamicObject("costitem");
            Boolean isleaf = entry.getBoolean("isleaf");
            String noNameMessage = ResManager.loadKDString("未命名", "PbdCostModelEditPlugin_6", SCM_PBD_FORM_PLUGIN, new Object[0]);
            String name = costitem != null ? costitem.getString("name") : noNameMessage;
            TreeNode childNode;
            if (entry.getLong("pid") == 0) {
                childNode = new TreeNode(rootNode.getId(), entry.getString("key"), name);
                rootNode.addChild(childNode);
            } else {
                IdKeyNode parentNode = idToKey.get(entry.getLong("pid"));
                if (parentNode == null) {
                    return new TreeNode();
                }
                childNode = new TreeNode(parentNode.getKey(), entry.getString("key"), name);
                parentNode.getRootNode().addChild(childNode);
            }
            // 非叶子节点不可选中
            nodeIsEnabled.put(childNode.getId(), isleaf);
            IdKeyNode idKeyNode = new IdKeyNode(entry.getLong("id"), entry.getString("key"), childNode);
            idToKey.put(entry.getLong("id"), idKeyNode);
        }
        openFormParamMap.put("nodeIsEnabled", nodeIsEnabled);
        return rootNode;
    }

    /**
     * Finds the parent by searching the rows above the current row for an id equal to its pid. It
     * returns null for the first row or when no such row exists.
     */
    private DynamicObject getPreviousParent(DynamicObject current, DynamicObjectCollection entryCol) {
        int index = entryCol.indexOf(current);
        if (index <= 0) {
            return null;
        }

        for (int i = index - 1; i >= 0; i--) {
            DynamicObject row = entryCol.get(i);
            if (row.getLong("id") == current.getLong("pid")) {
                return row;
            }
        }

        return null;
    }

    /**
     * Gives the 1-based depth by following parents upward until row 0 or a row without a parent.
     * For example, with A at 0, its child B at 1 and B's child C at 2, C climbs to B (level 2) and
     * then to A (level 3) and stops there, so its level is 3.
     */
    public int getCurrentLevel(int selectedRow, DynamicObjectCollection entryCol) {
        int level = 1;
        int currentRow = selectedRow;

        // 查找当前点击行的级别
        while (currentRow > 0) {
            DynamicObject current = entryCol.get(currentRow);
            DynamicObject parent = getPreviousParent(current, entryCol);
            if (parent == null) {
                break;
            }
            currentRow = entryCol.indexOf(parent);
            level++;
        }

        return level;
    }
}
