package kd.scm.pbd.formplugin.util;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 商城工具类
 */
public class PbdMalUtil {

    /**
     * Whether a tree node id is the root of the address tree: "0", or no id at all.
     */
    public static boolean isRootId(String nodeId) {
        return StringUtils.isEmpty(nodeId) || "0".equals(nodeId);
    }
}
