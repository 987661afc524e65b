/*
 * Lets the user edit a filter condition on a bill through a modal condition page opened from the
 * button of the billfilter text field. The bill comes from the sourcebill field. The condition
 * JSON stored in billfilterjson_tag is passed in, together with a JSON tree of the bill's fields.
 * When the page closes, the callback writes the returned CRCondition JSON back to
 * billfilterjson_tag and its readable description to billfilter. registerListener must add the
 * button listener, or beforeClick never fires for that field.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.utils.StringUtils;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.scm.common.util.OpenFormUtil;

public class PbdListStatusEditPlugin extends AbstractFormPlugin {
    /**
     * This field key is also the callback action id, which links beforeClick to closedCallBack.
     */
    private static final String FILTERSTR = "billfilter";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit filtergridtextstr = this.getView().getControl(FILTERSTR);
        filtergridtextstr.addButtonClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        DynamicObject dataEntity = getModel().getDataEntity();
        if (evt.getSource() instanceof TextEdit) {
            String fieldKey = ((TextEdit) evt.getSource()).getFieldKey();
            switch (fieldKey) {
                case FILTERSTR:
                    // A source bill is required. Its number is resolved through the form
                    // configuration to an entity type id, and that id is passed on as the entity
                    // number.
                    DynamicObject entity = dataEntity.getDynamicObject("sourcebill");
                    if (null != entity) {
                        String number = entity.getString("number");
                        String entityTypeId = FormMetadataCache.getFormConfig(number).getEntityTypeId();
                        //获取过滤条件
                        String conditionJson = (String) getModel().getValue("billfilterjson_tag");
                        //回调 关闭监听单据条件窗口
                        CloseCallBack callback = new CloseCallBack(this, fieldKey);
                        showConditionPage(getView(), entityTypeId, conditionJson, "false", callback);
                    } else {
                        String tipmsg = ResManager.loadKDString("请先输入“所属单据”。", "PbdListStatusEditPlugin_0", "scm-pbd-formplugin", new Object[0]);
                        getView().showTipNotification(tipmsg);
                    }
                    break;
            }
        }
    }

    /**
     * 显示单据筛选框
     *
     * @param currView      当前视图
     * @param entityNumber  实体编码
     * @param conditionJson 过滤条件JSON
     * @param onlyHeadField 是否只包含单据头字段
     * @param callback      关闭回调
     */
    public static void showConditionPage(IFormView currView, String entityNumber, String conditionJson, String onlyHeadField, CloseCallBack callback) {
        // The property tree includes base-data primary keys and child entities, prefixes entry
        // fields with their entry key, and excludes multi-select base-data fields. It is sent as
        // JSON under treenodes.
        BillEntityType mainType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);

        BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
        parameter.getForbidRefPropFieldTypes().add(MulBasedataProp.class);//多选基础资料 禁止分录过滤
        PropTreeBuildOption option = new PropTreeBuildOption();

        option.setIncludeBDPropPK(true);
        option.setIncludeChildEntity(true);
        option.setIncludeEntryEntityAsKeyPrefix(true);
        option.setForbidRefPropFieldTypes(parameter.getForbidRefPropFieldTypes());
        TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
        String fldNodes = SerializationUtils.toJsonString(billTreeNode);

        Map<String, Object> paramMap = new HashMap<String, Object>(8);
        //重要参数实体编码 打开页面后设置实体
        paramMap.put("entitynumber", entityNumber);
        // 是否只包含单据头字段
        paramMap.put("onlyheadfield", onlyHeadField);
        // 反序列化条件
        CRCondition cRCondition = StringUtils.isEmpty(conditionJson) ? null :
                SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        // When the JSON yields no filter and no expression, it is read again as a bare
        // FilterCondition and wrapped in a new CRCondition, so either form is accepted. Empty JSON
        // gives a CRCondition with a null filter.
        if (cRCondition == null || (cRCondition.getFilterCondition() == null && StringUtils.isEmpty(cRCondition.getExpression()))) {
            cRCondition = new CRCondition();
            FilterCondition condition = StringUtils.isEmpty(conditionJson) ? null :
                    SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
            cRCondition.setFilterCondition(condition);

        }
        paramMap.put("formula", SerializationUtils.toJsonString(cRCondition));
        paramMap.put("treenodes", fldNodes);

        // The page opens modally, and the callback carries the billfilter action id back to
        // closedCallBack.
        OpenFormUtil.openDynamicPage(currView, "pbd_condition", ShowType.Modal, paramMap, callback);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        switch (actionId) {
            case FILTERSTR:
                // The return data is cast to String; receiveCondition ignores null or blank
                // results.
                this.receiveCondition(this.getModel(), (String) closedCallBackEvent.getReturnData(), "billfilterjson", FILTERSTR);
                break;
        }
    }

    /**
     * 接收过滤条件
     * 返回数据为CRCondition的JSON
     *
     * @param model           数据模型
     * @param conditionJson   过滤条件JSON
     * @param conditionFldKey 过滤条件标识
     * @param descFldKey      显示文本字段标识
     */
    public void receiveCondition(IDataModel model, String conditionJson, String conditionFldKey,
                                 String descFldKey) {
        // Blank input leaves both fields unchanged. Otherwise the raw JSON goes to the key plus
        // "_tag", such as billfilterjson_tag, and getExprDesc supplies the shown text.
        if (StringUtils.isNotBlank(conditionJson)) {
            // 反序列化
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);

            String exprTran = condition.getExprDesc();

            model.setValue(conditionFldKey + "_tag", conditionJson);// tag保存json
            model.setValue(descFldKey, exprTran);// 显示的文本
        }
    }
}
