/*
 * Expands a map of organization ids into the set of those ids plus the descendants of each id
 * flagged true. It walks down level by level: each round queries bos_org rows whose parent is in
 * the current frontier, and the newly found ids become the next frontier. Disabled organizations
 * can be skipped.
 */
package kd.scm.pbd.common.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数字化征信工具
 */
public class PbdCreditUtils {

    /**
     * 展开组织：每个组织本身，及标记包含下级的组织的各级下级组织（bos_org.parent）
     * @param orgIdIncludeSubOrgMap 组织id与是否包含下级
     * @param includeDisabled 是否包含已禁用（enable为"0"）的下级组织
     */
    public static Set<Long> getAllSubordinateOrgs(Map<Long, Boolean> orgIdIncludeSubOrgMap, boolean includeDisabled) {
        // Every key is kept whatever its flag, and a null flag counts as not including
        // subordinates.
        Set<Long> orgIds = new HashSet<>(orgIdIncludeSubOrgMap.keySet());
        List<Long> parentIds = new ArrayList<>(8);
        orgIdIncludeSubOrgMap.forEach((orgId, includeSubOrg) -> {
            if (Boolean.TRUE.equals(includeSubOrg)) {
                parentIds.add(orgId);
            }
        });
        while (!parentIds.isEmpty()) {
            // The filter gets its own copy, since parentIds is cleared and refilled below.
            QFilter qf = new QFilter("parent", "in", new ArrayList<>(parentIds));
            // A skipped disabled organization never enters the frontier, so its own subordinates
            // are not reached through it either.
            if (!includeDisabled) {
                qf.and("enable", "!=", "0");
            }
            parentIds.clear();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{qf})) {
                // add is false for an id already collected, so that id is not queried again; this
                // is what ends the loop.
                if (orgIds.add(org.getLong("id"))) {
                    parentIds.add(org.getLong("id"));
                }
            }
        }
        return orgIds;
    }
}
