/*
 * Helpers for the credit link scheme and service rule form plugins. They load a link scheme and
 * expand its organisation rows into a set of permitted org ids, and they open the service rule
 * form modally. They fill the operator combo from either the operation scenes or the bill entity's
 * operations, depending on trigger type. They also build a JSON field tree for a field picker,
 * read selected field ids from an entry, and clear fields whose new value is blank. The field tree
 * is built by bulidNodesJson driving the recursive buildTree over one shared list of ids already
 * added.
 */
package kd.scm.pbd.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.common.entity.FieldProp;
import kd.scm.pbd.common.utils.FieldPropUtils;
import kd.scm.pbd.common.utils.PbdCreditUtils;

public class PbdCreditPluginUtils {

    /**
     * BILL is both the id of the field tree's root node and, in key mode, the parent key that
     * marks a field as top level.
     */
    private static final String BILL = "bill";

    /**
     * 根据主键加载数字化征信链接方案
     * @param source
     * @return
     */
    public static DynamicObject getLinkSource(DynamicObject source) {
        // A null source gives null with no load; otherwise the full pbd_credit_link record is
        // loaded by the source's primary key, which must be a Long.
        if (source == null) return null;
        Long pkValue = (Long) source.getPkValue();
        return BusinessDataServiceHelper.loadSingle(pkValue, "pbd_credit_link");
    }

    /**
     * 获取链接方案业务权限组织
     * @param loadSingleLink
     * @return
     */
    public static Set<Long> getProgrammeCompanyOrgIds(DynamicObject loadSingleLink) {
        // Keyed by org id, so when two rows name the same org the later row's includesuborg flag
        // wins; rows with no companyorg are skipped.
        Map<Long, Boolean> entryOrgIdIncludeSubOrgMapLink = new HashMap<>(8);
        //收集分录中组织及是否包含下级
        DynamicObjectCollection companyorgDys = loadSingleLink.getDynamicObjectCollection("orgentity");
        if (!CollectionUtils.isEmpty(companyorgDys)) {
            for(DynamicObject companyorgDy:companyorgDys){
                Boolean linkIncludeSubOrg = companyorgDy.getBoolean("includesuborg");
                DynamicObject linkCompanyOrgDy = companyorgDy.getDynamicObject("companyorg");
                if(linkCompanyOrgDy != null){
                    entryOrgIdIncludeSubOrgMapLink.put((Long) linkCompanyOrgDy.getPkValue(),linkIncludeSubOrg);
                }
            }
        }
        // PbdCreditUtils.getAllSubordinateOrgs turns the org-to-flag map into the returned id set;
        // an empty entry passes it an empty map.
        return PbdCreditUtils.getAllSubordinateOrgs(entryOrgIdIncludeSubOrgMapLink, false);
    }

    /**
     * 跳转至服务规则页面
     * @param view
     * @param billids
     * @param entityDy
     * @param callBack
     */
    public static void toServiceRule(IFormView view, List<Object> billids, DynamicObject entityDy, CloseCallBack callBack) {
        // The rule form always receives the bill id list under billid, and receives entryid only
        // when entityDy is not null; callBack runs when the modal closes.
        FormShowParameter fsp = new FormShowParameter();
        // 带出参数
        fsp.setCustomParam("billid", billids);
        Object entityId = entityDy != null? entityDy.getPkValue():null;
        if(entityDy !=null){
            fsp.setCustomParam("entryid", entityId);
        }
        fsp.setFormId("pbd_service_rule");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        //设置回调函数
        fsp.setCloseCallBack(callBack);
        view.showForm(fsp);
    }

    /**
     * 根据触发类型设置操作符的值
     * @param view
     * @param model
     * @param rule
     */
    public static void setBillOpratorItems(IFormView view, IDataModel model,
                                           DynamicObject rule,String operator) {
        String entityName = "";
        DynamicObject billentity = rule.getDynamicObject("billentity");
        // Without a bill entity the method returns early, and the operator combo and its value
        // stay as they were.
        if(null == billentity){
            return ;
        }
        entityName = billentity.getString("number");
        List<ComboItem> combList =  getOpertorConList(rule,entityName);
        // The combo items are replaced before the value is set, so operator is set against the
        // list built for this rule's trigger type.
        loadOperatorCombList(view,combList,"operator");
        model.setValue("operator", operator);
    }


    /**
     * 获取操作符集合
     *
     * @param rule
     * @param entityName
     * @return
     */
    public static List<ComboItem> getOpertorConList(DynamicObject rule,
                                                    String entityName) {
        String triggertype = rule.getString("triggertype");
        return PbdCreditPluginUtils.getOpertorCombList(entityName,"operator",triggertype);
    }

    /***
     * 获取操作符列表
     * @param entityName
     * @return
     */
    public static List<ComboItem> getOpertorCombList(String entityName, String controlName, String triggertype) {
        // Trigger type B lists every operation scene, because the 1=1 filter matches all rows of
        // pbd_service_op_scene; any other type lists the operations of the bill entity named by
        // entityName.
        if("B".equals(triggertype)){
            QFilter qf = new QFilter("1","=",1);
            DynamicObjectCollection col = QueryServiceHelper.query("pbd_service_op_scene","id,number,name",new QFilter[]{qf});
            List<ComboItem> combList =  new ArrayList<>(8);
            for(DynamicObject scene:col){
                Object name = scene.get("name");
                String number = scene.getString("number");
                // Each item shows the localized scene name from MetadataUtils.getName and stores
                // the scene number as its value.
                LocaleString nameLS = MetadataUtils.getName(null,number,name,true);
                ComboItem comboItem = new ComboItem(nameLS, number);
                combList.add(comboItem);
            }
            return combList;
        }
        // An empty operation list is returned as null here, while the B branch returns an empty
        // list when no scene exists.
        List<ComboItem> combList = MetadataUtils.getOpreateComboItemList(entityName, Boolean.TRUE);
        if (!CollectionUtils.isEmpty(combList)) {
            return combList;
        } else {
            return null;
        }
    }
    /**
     * 通过combo控件名称加载下拉列表
     *
     * @param view
     * @param combList
     * @param controlName
     */
    private static void loadOperatorCombList(IFormView view, List<ComboItem> combList, String controlName) {
        // The control named controlName must be a ComboEdit, or the cast throws.
        ComboEdit fieldsCombo = (ComboEdit) view.getControl(controlName);
        fieldsCombo.setComboItems(combList);
    }

    /**
     * 封装树形结构
     * @param fieldProps
     * @return
     */
    public static String bulidNodesJson(List<FieldProp> fieldProps, String title, List<String> excludeKeys, String key) {
        // 构建分组查询树
        TreeNode treeNode = new TreeNode("", BILL, title, true);
        // The root node carries BILL as its id and the title as its text. pkIds is shared by every
        // buildTree call for this tree, so a field already added, for instance as another field's
        // parent, is not added again.
        List<Object> pkIds = new ArrayList<>(8);
        for (FieldProp prop : fieldProps) {
            // Fields whose key is in excludeKeys are not passed to buildTree; a null or empty
            // excludeKeys excludes nothing.
            if(!CollectionUtils.isEmpty(excludeKeys)){
                if(excludeKeys.contains(prop.getKey())){
                    continue;
                }
            }
            buildTree(fieldProps, excludeKeys, treeNode, pkIds, prop, key);
        }
        // The whole tree, root included, is returned as one JSON string.
        return SerializationUtils.toJsonString(treeNode);
    }

    /**
     * 获取当前指定分录已选中字段id集合
     * @param model
     * @return
     */
    public static List<String> getCurFieldIds(IDataModel model,String entityKey,String fieldId) {
        // One value is added per row in row order, so the list can hold nulls and duplicates; an
        // empty entry gives an empty list.
        List<String> curFieldId = new ArrayList<>(8);
        //已选字段信息
        DynamicObjectCollection entryEntity = model.getEntryEntity(entityKey);
        if(!CollectionUtils.isEmpty(entryEntity)){
            for(DynamicObject row:entryEntity){
                String fieldKey = row.getString(fieldId);
                curFieldId.add(fieldKey);
            }
        }
        return curFieldId;
    }

    /**
     * 构建树
     * @param fieldProps
     * @param treeNode
     * @param pkIds
     * @param prop
     */
    private static void buildTree(List<FieldProp> fieldProps, List<String> excludeKeys, TreeNode treeNode, List<Object> pkIds, FieldProp prop, String key) {
        Object id = prop.getId();
        Object pid = prop.getParentId();
        String parentKey = prop.getParentKey();
        Boolean hasParent = false;
        // In id mode, a parent id of "0" marks a top-level field. In any other mode, an empty
        // parent id or the parent key BILL does.
        if("id".equals(key)){
            hasParent = !"0".equals(pid);
        } else {
            hasParent = !"".equals(pid) && !BILL.equals(parentKey);
        }
        if (hasParent) {
            // A field that was already added as some child's parent is not added twice.
            if (pkIds.contains(id)) {
                return;
            }
            FieldProp parent = null;
                if("id".equals(key)){
                    parent = FieldPropUtils.findCheckedField(prop.getParentId(), null, fieldProps);
                } else {
                    parent = FieldPropUtils.findCheckedField(null, prop.getParentKey(), fieldProps);
                }
            if (parent == null) {// 兼容未分析到的字段
                return;
            }
            // The parent is built first by recursion, so getTreeNode below can find its node.
            if (!pkIds.contains(pid)) {// 未添加的父节点
                buildTree(fieldProps, excludeKeys, treeNode, pkIds, parent, key);// 递归添加代码
            }
            // Tree nodes are identified and looked up by field key, while pkIds records field ids.
            TreeNode parentNode = treeNode.getTreeNode(parent.getKey());
            // 判断父节点
            String nodeId = prop.getKey();
            // Example: a field named Amount with key amount becomes a child node shown as
            // "Amount(amount)" under its parent's key.
            TreeNode childNode = new TreeNode(parent.getKey(), nodeId, prop.getName() + "(" + prop.getKey()+ ")");
            parentNode.addChild(childNode);
            pkIds.add(id);
        } else {// 形成第一层
            if (pkIds.contains(id)) {
                return;
            }
            // A top-level field hangs directly under the root, with BILL as its parent id.
            TreeNode parentNode = new TreeNode(BILL,prop.getKey(), prop.getName() + "(" + prop.getKey()+ ")");
            treeNode.addChild(parentNode);
            pkIds.add(id);
        }

    }

    /**
     * 值为空则字段值设置为空
     * @param model
     * @param key
     * @param changeDatas
     */
    public static void doClearFieldValue(IDataModel model,String key,ChangeData[] changeDatas) {
        // 对变更行的字段值进行处理
        for (ChangeData changeData : changeDatas) {
            Object newValue = changeData.getNewValue();
            // Example: a change whose new value is null or "" sets key to null on that change's
            // row; any other value stays as entered.
            if (newValue == null
                    || StringUtils.isEmpty(changeData.getNewValue().toString())) {
                model.setValue(key, null, changeData.getRowIndex());
            }
        }
    }

}
