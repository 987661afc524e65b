package kd.scm.pbd.business.formula.service;

import java.util.List;
import java.util.Map;

import kd.scm.pbd.business.formula.model.PbdCRFormula;

/**
 * 公式试算服务。实现类须有公共无参构造器（公式编辑器按类名创建）。
 */
public interface PbdFormulaCalService {

    /**
     * 用表单 formId 中主键为 tryCalDatas 的数据试算公式，返回的结果以 JSON 展示。
     */
    Object tryCal(String formId, PbdCRFormula formula, List<Object> tryCalDatas, Map<String, Object> customParams);
}
