/*
 * Stand-in for the maker's feature licence check, a licence server: it always refuses, with a
 * message and a cancel form. Nothing makes it answer yes.
 */
package kd.scm.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseCheckResult;

public class FeatureCheckUtil {

    public static LicenseCheckResult checkFeatureByVersion(String appId, String entityName, long userId, String version) {
        FormShowParameter cancelForm = new FormShowParameter();
        cancelForm.setFormId("bos_licensecheck");
        return new LicenseCheckResult(false, "No feature licence of " + entityName + " for app " + appId + ". ", cancelForm.toString());
    }

    public static LicenseCheckResult checkSRMFeatureByVersion(String appId, String entityName, long userId, String version) {
        FormShowParameter cancelForm = new FormShowParameter();
        cancelForm.setFormId("bos_licensecheck");
        return new LicenseCheckResult(false, "No SRM feature licence " + version + " of " + entityName + " for app " + appId + ". ",
                cancelForm.toString());
    }
}
