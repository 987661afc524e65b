/*
 * Shows, in a child form, each mapped field of the parent's bill beside its new value, and lets
 * the user write the new values back. initData asks PbdChangeFieldCompareServiceHelper for a map
 * of the parent data holding link, fieldmap and newData. It batch-creates one row per mapped field
 * that the parent entity has. A package-data listener hides each row's success or fail operation
 * by comparing the two values, and marks the page cache when values differ. confirmupdate needs
 * that mark and at least one row, then shows a confirm box whose Yes answer copies non-empty new
 * values into the parent and closes the form.
 */
package kd.scm.pbd.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pbd.business.PbdChangeFieldCompareServiceHelper;

/**
 * 变更字段对比插件
 */
public final class PbdChangeFieldComparePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(final EventObject e) {

        super.afterCreateNewData(e);

        this.initData();
    }

    private void initData() {

        IFormView parentView = this.getView().getParentView();

        // Without a parent view there is no bill to compare, so the grid stays empty.
        if (null == parentView) {
            return;
        }

        DynamicObject oldData = parentView.getModel().getDataEntity(true);
        Map<String, Object> dataMap = PbdChangeFieldCompareServiceHelper.getDataMap(oldData);

        // An empty map from the helper means there is nothing to compare.
        if (dataMap.size() == 0) {
            return;
        }
        Object linkName = dataMap.get("link");

        // When fieldmap is absent the map stays empty and the loop below adds no rows; a present
        // but empty one returns at once.
        Map<String, String> fieldMap = new HashMap<String, String>(16);
        if (null != dataMap.get("fieldmap")) {
            fieldMap = (Map<String, String>)dataMap.get("fieldmap");
            if (fieldMap.size() == 0) {
                return;
            }
        }
        // newData may be absent. Rows then get only the old value and newvalue stays empty, so
        // confirmCallBack skips them.
        DynamicObject newData = null;
        if (null != dataMap.get("newData")) {
            newData = (DynamicObject)dataMap.get("newData");
            if (newData == null) {
                return;
            }
        }

        TableValueSetter vs = new TableValueSetter();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        int index = 0;
        List<String> allProps = DynamicObjectUtil.getDynamicAllProperties(oldData);
        for (Map.Entry<String, String> fieldData : fieldMap.entrySet()) {
            String key = fieldData.getKey();
            String value = fieldData.getValue();
            // Keys the parent entity does not have are skipped, and index counts only added rows,
            // so the rows stay contiguous.
            if (!allProps.contains(key)) {
                continue;
            }
            vs.set("fieldname", value, index);
            vs.set("fieldkey", key, index);
            // Old and new values are stored as display text produced by inputConvert, and the
            // listener compares that text, not the raw objects.
            vs.set("oldvalue", this.inputConvert(oldData,key), index);
            vs.set("link", linkName,index);
            if (null != newData) {
                vs.set("newvalue", this.inputConvert(newData,key), index);
                // For base data, the new record's id is kept in newbasedataid so confirmCallBack
                // can set the reference itself rather than its name.
                if (newData.get(key) instanceof DynamicObject) {
                    vs.set("newbasedataid",newData.getString(key+".id"),index);
                }
            }
            index++;
        }
        // Rows are created in one batch inside beginInit/endInit.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();

        this.getView().updateView("entryentity");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {

        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();

        // Acts only for the confirmupdate box with the Yes result; any other answer leaves both
        // forms as they are.
        if (callBackId.equals("confirmupdate") && e.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            // 变更单重新赋值
            if (null != this.getView().getParentView()) {
                DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                IDataModel parentModel = this.getView().getParentView().getModel();
                for (DynamicObject row : entryentity) {
                    String newbasedataid = row.getString("newbasedataid");
                    String key = row.getString("fieldkey");
                    String newvalue = row.getString("newvalue");
                    // Rows without a new value are skipped, so existing parent values are not
                    // cleared.
                    if (StringUtils.isEmpty(newvalue)) {
                        continue;
                    }
                    // Plain fields get the display string, so dates arrive as yyyy-MM-dd and
                    // decimals with all their places; base data is set through key_id.
                    if (StringUtils.isEmpty(newbasedataid)) {
                        parentModel.setValue(key, newvalue);
                    } else {
                        parentModel.setValue(key + "_id",Long.parseLong(newbasedataid));
                    }
                }
                // Pushes the parent's changes to the client in this response.
                this.getView().sendFormAction(this.getView().getParentView());
            }

            // The form closes only inside the Yes branch.
            getView().close();

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();

        if ("confirmupdate".equals(operateKey)) {
            // successvisible is set by the package-data listener only when some row's values
            // differ, and nothing here clears it.
            String successvisible = getPageCache().get("successvisible");
            DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // With no rows or no differing row, the operation is cancelled with a tip, so no
            // confirm box appears.
            if (entryentity.size() == 0 || StringUtils.isEmpty(successvisible)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("没有信息需要更新。", "PbdChangeFieldComparePlugin_2", "scm-pbd-formplugin",
                                new Object[] {}));
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // The confirm box is shown only after a successful operation; the answer arrives in
        // confirmCallBack under the id confirmupdate.
        if ("confirmupdate".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().showConfirm(
                    ResManager.loadKDString("请确认是否将最新信息更新到变更单。", "PbdChangeFieldComparePlugin_1", "scm-pbd-formplugin",
                            new Object[] {}), MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener("confirmupdate"));
        }

    }

    /**
     * Dates become yyyy-MM-dd, base data its name, and decimals at least two places with no digit
     * lost, e.g. 1.005 stays "1.005" and 3 becomes "3.00"; other values use getString.
     */
    private String inputConvert(DynamicObject newData, String key) {
        // getString is the fallback for strings and for every type not handled below; a null value
        // keeps whatever getString returns.
        String value = newData.getString(key);
        if (null != newData.get(key)) {
            Object object = newData.get(key);
            if (object instanceof Date) {
                value = DateUtil.date2str(newData.getDate(key),"yyyy-MM-dd");
            }
            if (object instanceof DynamicObject) {
                value = newData.getString(key + ".name");
            }
            if (object instanceof BigDecimal) {
                BigDecimal decimal = newData.getBigDecimal(key).stripTrailingZeros();
                // Rounding mode 4 is HALF_UP, but the scale is never below the stripped scale, so
                // nothing is rounded. For example, 100 strips to 1E+2 with scale -2 and becomes
                // "100.00".
                value = decimal.setScale(Math.max(2, decimal.scale()),4).toPlainString();
            }
        }
        return value;
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
    }

    @Override
    public void initialize() {

        // The listener is registered before super.initialize and runs each time a grid cell is
        // packaged for the client.
        final EntryGrid entryGrid = this.getControl("entryentity");

        entryGrid.addPackageDataListener(pkEvent -> {

            String oldvalue = pkEvent.getRowData().getString("oldvalue");
            String newvalue = pkEvent.getRowData().getString("newvalue");
            // Only the operationcolumnap column is changed; its formatted value is the list of
            // operation items for the current row.
            if (pkEvent.getSource() instanceof OperationColumn
                    && "operationcolumnap".equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey())) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                // Equal or both-empty values hide fail and keep success. Any difference, including
                // one side being empty, hides success and records successvisible for
                // beforeDoOperation.
                for (OperationColItem operationColItem : operationColItems) {
                    if (StringUtils.isEmpty(oldvalue) && StringUtils.isEmpty(newvalue)) {// 原始值和新值都为空
                        if ("fail".equals(operationColItem.getOperationKey())) {
                            operationColItem.setVisible(false);
                        }
                    } else if (StringUtils.isNotEmpty(oldvalue) && StringUtils.isNotEmpty(newvalue)
                            && oldvalue.equals(newvalue)) { // 原始值和新值都非空，而且相等
                        if ("fail".equals(operationColItem.getOperationKey())) {
                            operationColItem.setVisible(false);
                        }
                    } else {
                        if ("success".equals(operationColItem.getOperationKey())) {
                            operationColItem.setVisible(false);
                            this.getPageCache().put("successvisible", "0");
                        }
                    }

                }

            }
        });

        super.initialize();
    }
}
