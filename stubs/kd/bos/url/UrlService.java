/*
 * Stand-in for the host platform's URL service: the address the platform is served at, from the
 * setting "domain.contextUrl" (this machine by default), and an image's full address under it.
 */
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }

    /** The address of the tenant's platform: the one address of this machine's stand-in. */
    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return getDomainContextUrl();
    }

    public static String getImageFullUrl(String path) {
        return getDomainContextUrl() + "/" + path.replaceFirst("^/+", "");
    }
}
