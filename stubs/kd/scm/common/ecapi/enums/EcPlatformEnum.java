/* Replacement for the maker's e-commerce platform list: each platform's value (as stored in a source field) and name. */
package kd.scm.common.ecapi.enums;

public enum EcPlatformEnum {

    ECPLATFORM_JD("2", "京东"),
    ECPLATFORM_SUNING("3", "苏宁"),
    ECPLATFORM_XFS("5", "鑫方盛"),
    ECPLATFORM_JDPRO("6", "京东慧采"),
    ECPLATFORM_XY("8", "西域");

    private final String val;
    private final String name;

    EcPlatformEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    public static EcPlatformEnum fromVal(String val) {
        for (EcPlatformEnum platform : values()) {
            if (platform.val.equals(val)) {
                return platform;
            }
        }
        return null;
    }
}
