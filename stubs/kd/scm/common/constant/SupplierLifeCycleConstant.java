/* Replacement for the maker's shared constants: the ids of the supplier statuses of the lifecycle. */
package kd.scm.common.constant;

public class SupplierLifeCycleConstant {

    public static final Long SUPSTATUS_REGISTER = 1L;
    public static final Long SUPSTATUS_POTENTIAL = 2L;
    public static final Long SUPSTATUS_TEMP = 3L;
    public static final Long SUPSTATUS_NORMAL = 4L;
    public static final Long SUPSTATUS_QUIT = 5L;
    public static final Long SUPSTATUS_INVALID = 6L;
}
