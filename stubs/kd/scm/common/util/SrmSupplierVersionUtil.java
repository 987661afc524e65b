/* Replacement for the maker's shared helper: whether the new supplier version is on (parameter "supplierversion" of srm). */
package kd.scm.common.util;

public class SrmSupplierVersionUtil {

    public static boolean isEnableSupplieSrmVersion() {
        Object value = ParamUtil.getParamObj("srm", "supplierversion");
        return value != null && ("true".equals(value.toString()) || "1".equals(value.toString()));
    }
}
