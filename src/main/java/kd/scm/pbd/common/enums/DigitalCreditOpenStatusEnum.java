/*
 * Each open status of a credit link scheme, mapped to the code its field stores; getVal gives that
 * code.
 */
package kd.scm.pbd.common.enums;

/**
 * 数字化征信链接方案开通状态（pbd_credit_link.openstatus）
 */
public enum DigitalCreditOpenStatusEnum {
    /** 运行中 */
    OPENSTATUS_2("2"),
    /** 停用 */
    OPENSTATUS_3("3");

    private final String val;

    DigitalCreditOpenStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
