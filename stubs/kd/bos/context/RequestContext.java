/*
 * Stand-in for the host platform's request context: who is signed in, in which organisation,
 * account and tenant. The stand-in host has one session, whose values a script may set under
 * "context" (userId, orgId, accountId, tenantId).
 */
package kd.bos.context;

import java.util.Map;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;
    private long orgId;
    private String accountId;
    private String tenantId;

    static {
        CURRENT.reset(null);
    }

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    /** Back to the default session, with the values given where there are some. */
    public void reset(Map<String, Object> values) {
        Map<String, Object> given = values == null ? Map.of() : values;
        currUserId = Long.parseLong(String.valueOf(given.getOrDefault("userId", 1L)));
        orgId = Long.parseLong(String.valueOf(given.getOrDefault("orgId", 1L)));
        accountId = String.valueOf(given.getOrDefault("accountId", "account1"));
        tenantId = String.valueOf(given.getOrDefault("tenantId", "tenant1"));
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantId;
    }

    public String getTraceId() {
        return "trace";
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }
}
