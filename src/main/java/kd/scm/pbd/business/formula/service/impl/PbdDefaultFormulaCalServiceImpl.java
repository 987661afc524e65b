/*
 * Trial-calculates a formula over stored records of one form. For each record, calculate fills one
 * shared variable map from the record's fields, then runs each prehandle formula in list order to
 * overwrite its variable, then evaluates the main expression, so later steps see the values
 * computed earlier.
 */
package kd.scm.pbd.business.formula.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.formula.FormulaEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.business.formula.model.PbdCRFormula;
import kd.scm.pbd.business.formula.model.PbdFormulaVarPrehandleItem;
import kd.scm.pbd.business.formula.service.PbdFormulaCalService;

/**
 * 默认试算：逐条读取表单数据，变量取字段值（"a.b" 沿基础资料取值，分录字段取各行值的列表），
 * 先按变量预处理的处理表达式算出变量值，再算公式。结果为 主键 -> 公式值。
 */
public class PbdDefaultFormulaCalServiceImpl implements PbdFormulaCalService {

    @Override
    public Object tryCal(String formId, PbdCRFormula formula, List<Object> tryCalDatas, Map<String, Object> customParams) {
        // A LinkedHashMap keeps the results in input order; duplicate keys collapse to one entry,
        // and a key with no record maps to null.
        Map<String, Object> results = new LinkedHashMap<>();
        for (Object pk : tryCalDatas) {
            DynamicObject data = BusinessDataServiceHelper.loadSingle(pk, formId);
            results.put(String.valueOf(pk), data == null ? null : calculate(formula, data));
        }
        return results;
    }

    private Object calculate(PbdCRFormula formula, DynamicObject data) {
        Map<String, Object> variables = new HashMap<>();
        List<PbdFormulaVarPrehandleItem> items = formula.getFormulaVarPrehandle() == null
                ? new ArrayList<>() : formula.getFormulaVarPrehandle().getVarPrehandleItems();
        // All field reads come first, for prehandle and main expressions alike, so every variable
        // starts as its raw field value.
        for (PbdFormulaVarPrehandleItem item : items) {
            putVariables(variables, item.getHandleFormula(), data);
        }
        putVariables(variables, formula, data);
        // Each result replaces its variable, so a later item that uses an earlier item's variable
        // sees the computed value.
        for (PbdFormulaVarPrehandleItem item : items) {
            CRFormula handleFormula = item.getHandleFormula();
            if (handleFormula != null && StringUtils.isNotBlank(handleFormula.getExpression())) {
                variables.put(item.getVariable(), FormulaEngine.calculate(handleFormula.getExpression(), variables));
            }
        }
        return FormulaEngine.calculate(formula.getExpression(), variables);
    }

    private void putVariables(Map<String, Object> variables, CRFormula formula, DynamicObject data) {
        if (formula == null || StringUtils.isBlank(formula.getExpression())) {
            return;
        }
        for (String variable : FormulaEngine.extractVariables(formula.getExpression())) {
            variables.put(variable, getValue(data, variable.split("\\."), 0));
        }
    }

    /**
     * Walks the dotted path one segment per call; for example, 'supplier.name' reads the supplier
     * object, then its name. An entry collection fans out: the path continues on each row, and
     * nested lists are flattened into one list. A path ending on an object yields its primary key,
     * and a segment reached from a non-object yields null.
     */
    private Object getValue(Object current, String[] path, int index) {
        if (current instanceof DynamicObjectCollection) {
            List<Object> values = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) current) {
                Object value = getValue(row, path, index);
                if (value instanceof Collection) {
                    values.addAll((Collection<?>) value);
                } else {
                    values.add(value);
                }
            }
            return values;
        }
        if (index == path.length) {
            return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
        }
        return current instanceof DynamicObject ? getValue(((DynamicObject) current).get(path[index]), path, index + 1) : null;
    }
}
