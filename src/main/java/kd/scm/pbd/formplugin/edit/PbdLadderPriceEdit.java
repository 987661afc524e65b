/*
 * Edits a ladder price table held in the grid entryentity, where each row is a quantity band from
 * qtyfrom to qtyto with a price. On creation it fills the rows from the JSON custom parameter
 * ladderPrices. The status parameter decides whether the grid and its editing buttons are usable.
 * Insert, delete and confirm are validated in beforeDoOperation. Editing qtyto in propertyChanged
 * carries the value into the next row's qtyfrom, and an added row takes the previous row's qtyto
 * and cur, so the bands stay contiguous. setEnableField re-applies cell locks after every change
 * in row count, and a passed confirm returns the rows to the parent form and closes the view.
 */
package kd.scm.pbd.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.malcore.domain.LadderPriceInfo;

/**
 * @Description 阶梯定价表插件
 */
public class PbdLadderPriceEdit extends AbstractFormPlugin {

    /**
     * Field keys shared by loading, validation, editing and returning rows.
     */
    private static final String QTYFROM = "qtyfrom";
    private static final String QTYTO = "qtyto";
    private static final String PRICE = "price";

    /**
     * Rows are loaded before initBtn runs, so initBtn has the final say on button visibility and
     * grid editing. setEnableField runs last because it depends on the row count.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initEntry();
        initBtn();
        setEnableField();
    }

    /**
     * A status of "0" makes the form editable: close is hidden, cancel, confirm and the toolbar
     * are shown, and the grid is enabled. Any other value, including a missing one, leaves a
     * read-only grid with only close. Because this runs after initEntry, it overrides the hiding
     * that initEntry applies.
     */
    private void initBtn() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object status = customParams.get("status");
        if ("0".equals(status)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"close"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"cancel", "confirm", "advcontoolbarap"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"entryentity"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"cancel", "confirm", "advcontoolbarap"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"close"});
        }
    }

    /**
     * 初始化分录
     */
    private void initEntry() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object ladderPrices = customParams.get("ladderPrices");
        if (ObjectUtils.isEmpty(ladderPrices)) {
            return;
        }
        // Each map must carry qtyfrom, qtyto, ladprice and currId. A missing key becomes the text
        // "null", which new BigDecimal and Long.parseLong reject with NumberFormatException.
        List<Map<String, Object>> ladderPriceInfos = (List<Map<String, Object>>) SerializationUtils.fromJsonString(String.valueOf(ladderPrices), List.class);
        if (ObjectUtils.isEmpty(ladderPriceInfos)) {
            return;
        }
        // Values are addressed by row index, so index must match each map's position; two maps
        // fill rows 0 and 1.
        TableValueSetter vs = new TableValueSetter(new String[]{});
        int index = 0;
        for (Map info : ladderPriceInfos) {
            vs.set(QTYFROM, new BigDecimal(String.valueOf(info.get(QTYFROM))), index);
            vs.set(QTYTO, new BigDecimal(String.valueOf(info.get(QTYTO))), index);
            vs.set(PRICE, new BigDecimal(String.valueOf(info.get("ladprice"))), index);
            vs.set("cur_id", Long.parseLong(String.valueOf(info.get("currId"))), index);
            index++;
        }
        // Hidden here so a loaded table starts read-only; initBtn, which runs next, shows the
        // controls again when status is "0".
        this.getView().setVisible(Boolean.FALSE, new String[]{"cancel", "confirm", "advcontoolbarap"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});
        // The rows are created in one batch between beginInit and endInit, and updateView then
        // refreshes the grid on the client.
        getModel().beginInit();
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.batchCreateNewEntryRow("entryentity", vs);
        getModel().endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // The selection and current rows are read once and used by all three operation checks
        // below.
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        DynamicObjectCollection entryentityCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // 插入校验
        if ("insertentry".equals(operateKey)) {
            // Insertion is refused at exactly 50 rows; confirm repeats the limit as a greater-than
            // test for counts that got past this.
            if (50 == entryentityCol.size()) {
                e.setCancel(true);
                String msg = ResManager.loadKDString("仅支持设置50行以内的阶梯价算法。", "PbdLadderPriceEdit_0", "scm-pbd-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                return;
            }
            boolean isInsert = false;
            // Any selection that contains row 0 is refused, so a new row can never go ahead of the
            // first band. This is tested before the multi-row check, so a multi-selection that
            // includes row 0 gets this message.
            for (int index : selectRows) {
                if (0 == index) {
                    isInsert = true;
                    break;
                }
            }
            if (isInsert) {
                e.setCancel(true);
                String msg = ResManager.loadKDString("不能选择首行数据进行插入。", "PbdLadderPriceEdit_1", "scm-pbd-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                return;
            }
            // Only a single selected row passes; an empty selection is not stopped here.
            if (selectRows.length > 1) {
                e.setCancel(true);
                String msg = ResManager.loadKDString("不能选择多行数据进行插入。", "PbdLadderPriceEdit_2", "scm-pbd-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                return;
            }
        }
        // 删除校验
        if ("deleteentry".equals(operateKey)) {
            // With three rows, only row 1 can be deleted. Refusing the first and last rows keeps
            // at least two rows once there are two.
            for (int index : selectRows) {
                // 校验首尾行不能删除
                if (0 == index || index == entryentityCol.size() - 1) {
                    e.setCancel(true);
                    String msg = ResManager.loadKDString("阶梯价至少需要设置两个区间，首尾两行不允许删除。", "PbdLadderPriceEdit_3", "scm-pbd-formplugin", new Object[0]);
                    this.getView().showTipNotification(msg);
                    return;
                }
            }
        }
        // 保存校验
        if ("confirm".equals(operateKey)) {
            // Errors from all rows are collected so they can be shown together.
            List<String> errorList = new ArrayList<>(1024);
            if (entryentityCol.size() > 50) {
                e.setCancel(true);
                String msg = ResManager.loadKDString("仅支持设置50行以内的阶梯价算法。", "PbdLadderPriceEdit_0", "scm-pbd-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                return;
            }
            for (int i = 0; i < entryentityCol.size(); i++) {
                DynamicObject row = entryentityCol.get(i);
                int seq = row.getInt("seq");
                BigDecimal qtyfrom = row.getBigDecimal("qtyfrom");
                BigDecimal qtyto = row.getBigDecimal("qtyto");
                BigDecimal price = row.getBigDecimal("price");
                // 校验正确性
                if ((seq != 1 && BigDecimal.ZERO.compareTo(qtyfrom) == 0) || BigDecimal.ZERO.compareTo(price) == 0) {
                    String msg = ResManager.loadKDString("第{0}行数据不完整,请检查。", "PbdLadderPriceEdit_4", "scm-pbd-formplugin", new Object[]{seq});
                    errorList.add(msg);
                } else if (i != entryentityCol.size() - 1 && BigDecimal.ZERO.compareTo(qtyto) == 0) {
                    String msg = ResManager.loadKDString("第{0}行数据不完整,请检查。", "PbdLadderPriceEdit_4", "scm-pbd-formplugin", new Object[]{seq});
                    errorList.add(msg);
                } else if (i != entryentityCol.size() - 1 && qtyto.compareTo(qtyfrom) < 0) {
                    String msg = ResManager.loadKDString("第{0}行数量至不能小于等于数量从,请检查。", "PbdLadderPriceEdit_5", "scm-pbd-formplugin", new Object[]{seq});
                    errorList.add(msg);
                } else if (i > 0) {
                    DynamicObject beforeRow = entryentityCol.get(i - 1);
                    BigDecimal beforeQtyto = beforeRow.getBigDecimal("qtyto");
                    if (beforeQtyto.compareTo(qtyfrom) != 0) {
                        String msg = ResManager.loadKDString("第{0}行数据从不等于上一行数据至,请检查。", "PbdLadderPriceEdit_6", "scm-pbd-formplugin", new Object[]{seq});
                        errorList.add(msg);
                    }
                }
            }
            // 执行提示
            if (errorList.size() > 0) {
                // Cancelling stops confirm, so nothing is returned to the parent. A single error
                // becomes a notification; several errors are joined by newlines into one message
                // box.
                e.setCancel(true);
                if (errorList.size() == 1) {
                    this.getView().showErrorNotification(errorList.get(0));
                } else {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String msg : errorList) {
                        stringBuilder.append(msg).append('\n');
                    }
                    String msg = ResManager.loadKDString("保存失败", "PbdLadderPriceEdit_7", "scm-pbd-formplugin", new Object[0]);
                    this.getView().showMessage(msg, stringBuilder.toString(), MessageTypes.Default);
                }
                return;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, and only qtyto changes are handled.
        String name = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        if (QTYTO.equals(name)) {
            // Empty cells count as zero here; an emptied qtyto is refused below.
            BigDecimal qtyto = null == newValue ? BigDecimal.ZERO : new BigDecimal(String.valueOf(newValue));
            BigDecimal oldQtyto = null == oldValue ? BigDecimal.ZERO : new BigDecimal(String.valueOf(oldValue));
            Object qtyfromObj = model.getValue(QTYFROM, rowIndex);
            BigDecimal qtyfrom = null == qtyfromObj ? BigDecimal.ZERO : new BigDecimal(String.valueOf(qtyfromObj));
            // Entering zero over an old value that was already below qtyfrom skips the check
            // entirely; when that is the restore of a rejected value, its flag is consumed too.
            if (BigDecimal.ZERO.compareTo(qtyto) == 0 && oldQtyto.compareTo(qtyfrom) < 0) {
                this.getPageCache().remove("oldValue");
                return;
            }
            // This flag is set just before a rejected value is restored below. The qtyto change
            // caused by that restore is absorbed here, so it neither pushes a value forward nor is
            // rejected again.
            if (null != this.getPageCache().get("oldValue")) {
                this.getPageCache().remove("oldValue");
                return;
            }
            // The new value must be strictly greater than qtyfrom. Example: setting qtyto to 10 on
            // a row whose qtyfrom is 0 sets the next row's qtyfrom to 10. A null value goes to the
            // rejection branch.
            if (null != newValue && qtyto.compareTo(qtyfrom) > 0) {
                model.setValue(QTYFROM, qtyto, rowIndex + 1);
            } else {
                String msg = ResManager.loadKDString("“数量至”不能小于等于“数量从”。", "PbdLadderPriceEdit_8", "scm-pbd-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                // The flag is stored before setValue so that the property change fired by
                // restoring oldValue finds it and returns early.
                this.getPageCache().put("oldValue", String.valueOf(oldValue));
                model.setValue(name, oldValue, rowIndex);
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // The row that is now last must have its qtyto locked, so the locks are recomputed.
        setEnableField();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        int curIndex = e.getInsertRow();
        // A row inserted at index 0 gets no copied values, only the lock refresh.
        if (curIndex < 1) {
            setEnableField();
            return;
        }
        int beforeIndex = curIndex - 1;
        IDataModel model = this.getModel();
        BigDecimal newQtyto = BigDecimal.ZERO;
        if (null != model.getValue(QTYTO, beforeIndex)) {
            newQtyto = new BigDecimal(String.valueOf(model.getValue(QTYTO, beforeIndex)));
        }
        // The new row starts where the previous band ends, and an empty previous qtyto gives 0.
        // Example: previous qtyto 20 gives qtyfrom 20.
        model.setValue(QTYFROM, newQtyto, curIndex);
        model.setValue("cur", model.getValue("cur", beforeIndex), curIndex);
        setEnableField();
    }

    private void setEnableField() {
        DynamicObjectCollection entryentityCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // The last row's qtyto stays locked as the open upper end. With one row, row 0 is both
        // first and last, so both of its cells end up locked.
        this.getView().setEnable(Boolean.FALSE, (entryentityCol.size() - 1), new String[]{QTYTO});
        // 除了第一行,最后一行,中间行全部开启数量从，数量至
        for (int i = 1; i < entryentityCol.size() - 1; i++) {
            this.getView().setEnable(Boolean.TRUE, i, new String[]{QTYTO});
            this.getView().setEnable(Boolean.TRUE, i, new String[]{QTYFROM});
        }
        // 锁定首行数量从
        this.getView().setEnable(Boolean.FALSE, 0, new String[]{QTYFROM});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Each row becomes a LadderPriceInfo with a null fourth argument, and the list goes to the
        // parent under the key entry.
        if ("confirm".equals(operateKey)) {
            DynamicObjectCollection entryentityCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
            for (DynamicObject row : entryentityCol) {
                LadderPriceInfo info = new LadderPriceInfo(row.getBigDecimal(QTYFROM), row.getBigDecimal(QTYTO), row.getBigDecimal(PRICE), null);
                ladderPriceInfos.add(info);
            }
            Map<String, Object> returnData = new HashMap<>(8);
            returnData.put("entry", ladderPriceInfos);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
