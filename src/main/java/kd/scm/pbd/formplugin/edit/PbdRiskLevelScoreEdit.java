/*
 * Keeps the risk level score table (entryentity) a contiguous descending band. Each row covers
 * scores from valuefrom up to but not including valueto; row 0's valueto is MAX_VALUETO, and each
 * later row's valueto equals the valuefrom of the row above. propertyChanged validates edits to
 * either bound and adjusts the neighbouring bound to match, and valueto is rebuilt when rows are
 * added or deleted. Writes made by the code go through the isFirstChange flag so they do not
 * re-enter the change handlers. The risk level picker hides levels already used in the table, and
 * a new record's first row is preset to start at 100.
 */
package kd.scm.pbd.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

public class PbdRiskLevelScoreEdit extends AbstractFormPlugin {

    // valueto 最大值，标识无限大
    private final static BigDecimal MAX_VALUETO = new BigDecimal("999999999");

    // 是否需要走valueFrom和valueTo事件变化逻辑
    private boolean isFirstChange = true;
    /**
     * Id given to the first row's bd_evagrade risk level in a new record.
     */
    private final static Long norisk = 2316895347231807488L;


    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String propertyName = propertyChangedArgs.getProperty().getName();
        // Handlers run only while isFirstChange is true. A change made through setValueSilently or
        // recalcValueto is ignored here, which prevents recursive handling.
        switch (propertyName) {
            case "valuefrom":
                // 事件标识为真，表示非程序设值
                if (!isFirstChange) {
                    return;
                }
                valueFromChange(propertyChangedArgs);
                break;
            case "valueto":
                if (!isFirstChange) {
                    return;
                }
                valueToChange(propertyChangedArgs);
                break;
            default:
                break;
        }
    }

    /**
     * 设置字段值，但不执行绑定的触发事件
     */
    private void setValueSilently(String key, Object value, int rowIndex) {
        // The finally block restores the flag even if setValue throws, so later user edits are
        // still handled.
        isFirstChange = false;
        try {
            getModel().setValue(key, value, rowIndex);
        } finally {
            isFirstChange = true;
        }
    }

    // 判断数据行是否为Null, 字段是否为Null后，返回值
    private BigDecimal safeGetBigDecimal(DynamicObject row, String fieldName) {
        return row == null ? null : row.getBigDecimal(fieldName);
    }

    /**
     * Checks a new valuefrom against the rows above and below and updates the neighbouring valueto
     * values. Example: row 0 starts at 100 and row 1 is blank. Entering 60 in row 1 passes both
     * checks, so row 1's valueto becomes 100, a row 2 is inserted because none exists, and row 2's
     * valueto becomes 60.
     */
    private void valueFromChange(PropertyChangedArgs propertyChangedArgs) {
        DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(rows)) return;
        ChangeData[] changeSet = propertyChangedArgs.getChangeSet();

        for (ChangeData changeData : changeSet) {
            // 当前变化的行
            int rowIndex = changeData.getRowIndex();
            // 这里的 newValue 是有可能为空的
            BigDecimal newValue = changeData.getDataEntity().getBigDecimal("valuefrom");
            // Row 0 is the top of the band, so its valueto is reset to MAX_VALUETO whenever its
            // valuefrom changes.
            if (rowIndex == 0) {
                setValueSilently("valueto", MAX_VALUETO, rowIndex);
            }

            // 获取上一行和下一行的数据大小
            BigDecimal prevValueFrom = null, nextValueFrom = null;
            boolean hasNextRow = rowIndex < rows.size() - 1;
            if (rowIndex > 0) {
                BigDecimal val = safeGetBigDecimal(rows.get(rowIndex - 1), "valuefrom");
                // A negative previous value, or a zero or negative next value, is treated as
                // absent and not compared. For example, a next row at 0 never rejects the edit.
                prevValueFrom = ( val == null || val.compareTo(BigDecimal.ZERO) < 0 ) ? null : val;
            }
            if (hasNextRow) {
                BigDecimal val = safeGetBigDecimal(rows.get(rowIndex + 1), "valuefrom");
                nextValueFrom = ( val == null || val.compareTo(BigDecimal.ZERO) <= 0 ) ? null : val;
            }

            // 1. 判断valuefrom值是否合法1，如在上一行的前面 -- 当前行的valuefrom 不能大于上一行
            if (prevValueFrom != null && newValue != null && newValue.compareTo(prevValueFrom) >= 0) {
                getView().showConfirm(ResManager.loadKDString("当前行的“得分（>=）”必须小于上一行，请修改。","PbdRiskLevelScoreEdit_1","scm-pbd-formplugin",new Object[0]), MessageBoxOptions.OK);
                // On rejection the entered value is cleared, and so is the next row's valueto,
                // which mirrors it. The return skips any remaining changed rows.
                setValueSilently("valuefrom", null, rowIndex);
                if (hasNextRow) {
                    setValueSilently("valueto",null, rowIndex + 1);
                }
                return;
            }

            // 2. 判断valuefrom值是否合法2，如在下一行的后面 -- 当前行的valuefrom 不能小于下一行
            if (nextValueFrom != null && newValue != null && newValue.compareTo(nextValueFrom) <= 0) {
                getView().showConfirm(ResManager.loadKDString("当前行的“得分（>=）”必须大于下一行，请修改。","PbdRiskLevelScoreEdit_2","scm-pbd-formplugin",new Object[0]), MessageBoxOptions.OK);
                setValueSilently("valuefrom", null, rowIndex);
                if (hasNextRow) {
                    setValueSilently("valueto",null, rowIndex + 1);
                }
                return;
            }

            // 3. 校验通过，设置当前行的valueTo
            if (prevValueFrom != null) {
                setValueSilently("valueto", prevValueFrom, rowIndex);
            }


           // 4. 是否需要添加一行，补充数据
            int nextIndex = rowIndex + 1;
            // Editing the last row appends a row below it, and that row's valueto receives
            // newValue even when newValue is null.
            if (!hasNextRow) {
                getModel().insertEntryRow("entryentity", nextIndex);
            }
            // 5. 非下一行操作下，同步设置一下下一行的valueto值
            setValueSilently("valueto",newValue, nextIndex);
        }
    }

    /**
     * Validates a new valueto: it must be greater than the row's own valuefrom and less than the
     * valueto of the row above. Example: row 0 is [100, max) and row 1 is [60, 100). Setting row
     * 1's valueto to 90 is accepted, and row 0's valuefrom becomes 90. A cleared (null) valueto
     * ends processing without checks.
     */
    private void valueToChange(PropertyChangedArgs propertyChangedArgs) {
        DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(rows)) return;

        ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
        for (ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            BigDecimal newValue = changeData.getDataEntity().getBigDecimal("valueto");
            if (newValue == null) return;

            // 1. 判断 valueto 值是否合法 1 -- 当前行的valueto 要大于当前行的valuefrom
            BigDecimal currentValueFrom = safeGetBigDecimal(rows.get(rowIndex), "valuefrom");
            if (currentValueFrom != null && newValue.compareTo(currentValueFrom) <= 0) {
                getView().showConfirm(ResManager.loadKDString("当前行的“得分（<）”必须大于当前行的“得分（>=）”，请修改。","PbdRiskLevelScoreEdit_3","scm-pbd-formplugin",new Object[0]), MessageBoxOptions.OK);
                setValueSilently("valueto", null, rowIndex);
                return;
            }

            // 2. 判断 valueto 值是否合法 2 -- 当前行的valueto 要 小于 上一行的 valueto
            if (rowIndex > 0) {
                BigDecimal prevValueTo = safeGetBigDecimal(rows.get(rowIndex - 1), "valueto");
                if (prevValueTo != null && newValue.compareTo(prevValueTo) >= 0) {
                    getView().showConfirm(ResManager.loadKDString("当前行的“得分（<）”必须小于上一行的“得分（<）”，请修改。","PbdRiskLevelScoreEdit_4","scm-pbd-formplugin",new Object[0]), MessageBoxOptions.OK);
                    setValueSilently("valueto", null, rowIndex);
                    return;
                }

                // 3. 同步设置一下上一行的 valuefrom
                setValueSilently("valuefrom", newValue, rowIndex - 1);
            }
        }
    }

    /**
     * 分录风险等级指标不能重复 <br>
     * 根据风险等级指标过滤取消已存在分录列表中的值
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit indicatorEdit = this.getControl("risklevel");
        if (indicatorEdit != null) {
            indicatorEdit.addBeforeF7SelectListener(evt -> {
                // 存在的风险等级指标
                DynamicObjectCollection risklevelCol = getModel().getEntryEntity("entryentity");
                // Collects the level id of every row and excludes those ids from the picker, so it
                // offers only levels not yet in the table.
                Set<Long> risklevelIdSet = new HashSet<>(risklevelCol.size());
                for (DynamicObject entry : risklevelCol) {
                    risklevelIdSet.add(entry.getLong("risklevel_id"));
                }
                evt.addCustomQFilter(new QFilter("id", "not in", risklevelIdSet));
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Presets row 0 of a new record to start at 100, with the unbounded top and the norisk
        // level, then refreshes the view to show these values.
        getModel().setValue("valuefrom", new BigDecimal("100"), 0);
        getModel().setValue("valueto", MAX_VALUETO, 0);
        DynamicObject risk = BusinessDataServiceHelper.newDynamicObject("bd_evagrade");
        risk.set("id", norisk);
        getModel().setValue("risklevel", risk, 0);
        getView().updateView();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Deleting rows breaks the chain, so every valueto is rebuilt from the rows that remain.
        if ("deleteentry".equals(operateKey)) {
            recalcValueto();
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Rows added to any other entry table are ignored.
        if (!("entryentity".equals(e.getEntryProp().getName()))) {
            return;
        }
        DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
        // Nothing is set here while the table has fewer than two rows.
        if (CollectionUtils.isEmpty(rows) || rows.size() < 2) return;

        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            int rowIndex = rowDataEntity.getRowIndex();
            // An added row below the first takes the valuefrom of the row above as its valueto;
            // for example, a row added under one starting at 80 gets valueto 80. An added row 0
            // gets MAX_VALUETO.
            if (rowIndex > 0) {
                BigDecimal prevValueFrom = safeGetBigDecimal(rows.get(rowIndex - 1), "valuefrom");
                if (prevValueFrom != null) {
                    setValueSilently("valueto", prevValueFrom, rowIndex);
                }
            } else {
                setValueSilently("valueto", MAX_VALUETO, rowIndex);
            }
        }
    }

    /**
     * Rebuilds every valueto from the row order: row 0 gets MAX_VALUETO, and row i gets row i-1's
     * valuefrom, even when that is null. Example: after deleting the middle row of 100, 80, 60,
     * the row starting at 60 gets valueto 100. The flag is cleared once for the whole loop, and
     * the entry grid is refreshed at the end.
     */
    private void recalcValueto() {
        DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(rows)) return;

        isFirstChange = false;
        try {
            for (int i = 0; i < rows.size(); i++) {
                if (i == 0) {
                    getModel().setValue("valueto", MAX_VALUETO,i);
                } else {
                    BigDecimal prevValueFrom = rows.get(i - 1).getBigDecimal("valuefrom");
                    getModel().setValue("valueto", prevValueFrom,i);
                }
            }
        } finally {
            isFirstChange = true;
        }
        getView().updateView("entryentity");
    }
}
