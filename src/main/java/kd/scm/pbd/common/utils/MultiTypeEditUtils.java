/*
 * Maps a property class name to the parameter type code that the grid editor uses.
 */
package kd.scm.pbd.common.utils;

import java.util.Map;

/**
 * 多类型编辑工具：字段属性类型对应的表格参数类型
 */
public class MultiTypeEditUtils {

    /** 参数类型：0 文本，1 数值，2 日期，3 基础资料，4 布尔 */
    private static final Map<String, String> FIELD_TYPES = Map.of("TextProp", "0", "DecimalProp", "1", "IntegerProp", "1",
            "BigIntProp", "1", "DateTimeProp", "2", "BasedataProp", "3", "MainOrgProp", "3", "BooleanProp", "4", "ComboProp", "0");

    /**
     * 属性类型对应的参数类型，未知类型为空
     */
    public static String getFieldType(String proType) {
        // An unknown name gives an empty string, not null. ComboProp gives 0, the text type.
        return FIELD_TYPES.getOrDefault(proType, "");
    }
}
