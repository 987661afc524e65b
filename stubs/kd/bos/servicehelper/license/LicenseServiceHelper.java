/*
 * Stand-in for the host platform's licence service. It answers a product version and mode type
 * under which the callers' checks run, and refuses every licence check, with a message and a
 * cancel form. Nothing makes it answer yes.
 */
package kd.bos.servicehelper.license;

import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static String getProductVersion() {
        return "8.0";
    }

    public static int getModeType() {
        return 1;
    }

    public static LicenseCheckResult checkPerformGroup(String group) {
        FormShowParameter cancelForm = new FormShowParameter();
        cancelForm.setFormId("bos_licensecheck");
        return new LicenseCheckResult(false, "No licence for " + group + ". ", cancelForm.toString());
    }
}
