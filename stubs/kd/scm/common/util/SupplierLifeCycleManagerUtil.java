/* Replacement for the maker's shared helper: whether supplier lifecycle management is on (parameter "supplierlifecycle" of srm). */
package kd.scm.common.util;

public class SupplierLifeCycleManagerUtil {

    public static boolean isEnableSupplierLifeCycleManager() {
        Object value = ParamUtil.getParamObj("srm", "supplierlifecycle");
        return value != null && ("true".equals(value.toString()) || "1".equals(value.toString()));
    }
}
