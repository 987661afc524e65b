/* Stand-in for the host platform's result of a licence check. */
package kd.bos.license.api;

public class LicenseCheckResult {

    private final boolean hasLicense;
    private final String msg;
    private final String cancelFormShowParameter;

    public LicenseCheckResult(boolean hasLicense, String msg, String cancelFormShowParameter) {
        this.hasLicense = hasLicense;
        this.msg = msg;
        this.cancelFormShowParameter = cancelFormShowParameter;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    public String getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }
}
