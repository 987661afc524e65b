/*
 * Plugin for a dimension definition whose entryentity rows each link an entity (mappingentity) to
 * one of its fields (mappingfield, with the display name mappingfieldname) and to a relatedfields
 * combo. The mappingentity lookup hides entities already used in any row. Clicking mappingfield
 * opens the botp_selectfield dialog with the property tree of the row's entity. closedCallBack
 * then writes the chosen field id and its name into the current row. Focusing relatedfields
 * refills its combo from the same tree. propertyChanged clears these dependent fields when the
 * entity changes or the field is emptied.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.scm.pbd.business.indicator.model.PbdDimTypeEnum;
import kd.scm.pbd.business.indicator.util.PbdIndicatorUtil;

public class PbdDimEdit extends AbstractBasePlugIn implements RowClickEventListener {
    /**
     * Action id that links the field-selection dialog opened in click to its handling in
     * closedCallBack.
     */
    private static final String CCB_MAPPINGFIELD = "ccb_mappingfield";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the mappingfield control so its clicks reach the click method.
        this.addClickListeners("mappingfield");
        // 维度映射过滤
        BasedataEdit basedataEdit = getControl("mappingentity");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(evt -> {
                DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
                // Collects the mappingentity_id of every row, including the row being edited. For
                // example, rows with ids 10 and 20 give id not in {10, 20}.
                Set<Object> entityIdSet = new HashSet<Object>(entryCol.size());
                for (DynamicObject entry : entryCol) {
                    entityIdSet.add(entry.get("mappingentity_id"));
                }
                evt.addCustomQFilter(new QFilter("id", "not in", entityIdSet));
            });
        }
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            EntryGrid entryGrid = (EntryGrid) source;
            // Acts only when the focused cell is relatedfields; the combo items are rebuilt on
            // each click so they follow the row's current entity.
            if (StringUtils.equals(entryGrid.getEntryState().getFocusField(), "relatedfields")) {
                DynamicObject mappingEntityDyn = (DynamicObject) getModel().getValue("mappingentity", evt.getRow());
                if (mappingEntityDyn != null) {
                    TreeNode srcBillNode = PbdIndicatorUtil.buildDynamicPropTree(mappingEntityDyn.getString("number"), null);
                    List<ComboItem> comboItems = new ArrayList<>(64);
                    addComboItems(srcBillNode, comboItems);
                    ComboEdit comboEdit = getControl("relatedfields");
                    comboEdit.setComboItems(comboItems);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("mappingfield".equals(e.getProperty().getName())) {
            // 清空动态属性名称和关联指标方面
            if (ObjectUtils.isEmpty(e.getChangeSet()[0].getNewValue())) {
                getModel().setValue("mappingfieldname", "", e.getChangeSet()[0].getRowIndex());
                getModel().setValue("relatedfields", "", e.getChangeSet()[0].getRowIndex());
            }
        }
        // Changing the entity clears all three dependent fields, because field ids taken from the
        // old entity's tree no longer apply. The row comes from the first change set.
        if ("mappingentity".equals(e.getProperty().getName())) {
            // 清空动态属性名称和关联指标方面
            getModel().setValue("mappingfieldname", "", e.getChangeSet()[0].getRowIndex());
            getModel().setValue("mappingfield", "", e.getChangeSet()[0].getRowIndex());
            // 关联字段
            getModel().setValue("relatedfields", "", e.getChangeSet()[0].getRowIndex());
        }
    }

    /**
     * Walks the tree depth first and adds one item per node. A node with id billhead is not added
     * itself, but its children still are. For example, root → billhead → fieldA yields only
     * fieldA.
     */
    private static void addComboItems(TreeNode srcBillNode, List<ComboItem> comboItems) {
        for (TreeNode treeNode : srcBillNode.getChildren()) {
            if (!"billhead".equals(treeNode.getId())) {
                comboItems.add(new ComboItem(new LocaleString(treeNode.getText()), treeNode.getId()));
            }
            if (!ObjectUtils.isEmpty(treeNode.getChildren())) {
                addComboItems(treeNode, comboItems);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if ("mappingfield".equals(source.getKey())) {
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            Object referenceProp = null;
            // A time-dimension type uses a DateTimeProp as the reference property for building the
            // tree.
            if (PbdDimTypeEnum.TIMEDIM.getVal().equals(getModel().getValue("type"))) {
                referenceProp = new DateTimeProp();
            } else {
                // 取其他映射好的字段
                int i = 0;
                // Takes the reference property from the first row other than the current one that
                // has an entity. i tracks each row's index so the current row is skipped. If
                // findProperty returns null, later rows are tried. For example, editing row 1
                // while row 0 is mapped uses row 0's field.
                for (DynamicObject entry : getModel().getEntryEntity("entryentity")) {
                    if (referenceProp == null) {
                        if (i != rowIndex && entry.getDynamicObject("mappingentity") != null) {
                            MainEntityType referenceEntityType = getDataEntityType(entry.getDynamicObject("mappingentity"));
                            referenceProp = referenceEntityType.findProperty(entry.getString("mappingfield"));
                        }
                    }
                    i++;
                }
            }
            DynamicObject mappingEntityDyn = (DynamicObject) getModel().getValue("mappingentity", rowIndex);
            if (mappingEntityDyn != null) {
                TreeNode srcBillNode = PbdIndicatorUtil.buildDynamicPropTree(mappingEntityDyn.getString("number"), (IDataEntityProperty) referenceProp);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("botp_selectfield");
                // The tree is passed to the dialog as JSON in the treenodes custom parameter.
                String nodesJson = SerializationUtils.toJsonString(srcBillNode);
                showParameter.getCustomParams().put("treenodes", nodesJson);
                showParameter.setCloseCallBack(new CloseCallBack(this, CCB_MAPPINGFIELD));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * Reads entity metadata from the cache, keyed by the entity's number.
     */
    private static MainEntityType getDataEntityType(DynamicObject mappingEntityDyn) {
        return EntityMetadataCache.getDataEntityType(mappingEntityDyn.getString("number"));
    }

    private DynamicObject getSelectedMappingEntity() {
        int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        return (DynamicObject) getModel().getValue("mappingentity", rowIndex);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 处理动态配置
        Object returnData = closedCallBackEvent.getReturnData();
        // The returned data is the selected node's id string; it is cast to String when looking
        // the node up.
        if (CCB_MAPPINGFIELD.equals(closedCallBackEvent.getActionId()) && returnData != null) {
            DynamicObject selectedMappingEntity = getSelectedMappingEntity();
            if (selectedMappingEntity != null) {
                // The tree is rebuilt without a reference property so the chosen id can be
                // resolved to its text. If the id is not found, the field is still set but its
                // name is left unchanged.
                TreeNode treeNode = PbdIndicatorUtil.buildDynamicPropTree(selectedMappingEntity.getString("number"), null);
                int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
                TreeNode targetNode = treeNode.getTreeNode((String) returnData);
                getModel().setValue("mappingfield", returnData, rowIndex);
                if (targetNode != null) {
                    getModel().setValue("mappingfieldname", targetNode.getText(), rowIndex);
                }
            }
        }

    }
}
