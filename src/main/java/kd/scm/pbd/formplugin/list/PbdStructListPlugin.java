/*
 * Before the list form opens, this checks licence groups and cancels the open when the checks
 * fail. The checks run only when the mode type is neither 2 nor 4 and the product version string
 * compares at or above "8.0". It checks "PRO_SRMRISK" first and asks about "PRO_SC" only if the
 * first group is not licensed, collecting each failure message. A cancelled open shows a cancel
 * form that carries the collected message.
 */
package kd.scm.pbd.formplugin.list;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class PbdStructListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String productVersion = LicenseServiceHelper.getProductVersion();
        LicenseCheckResult checkResult  = null;
        StringBuilder msg = new StringBuilder(64);
        int  modeType = LicenseServiceHelper.getModeType();
        boolean isxk  = (modeType == 2) || (modeType == 4);
        if (!isxk && productVersion.compareToIgnoreCase("8.0") >= 0) {
            checkResult = LicenseServiceHelper.checkPerformGroup("PRO_SRMRISK");
            if (checkResult != null && !checkResult.getHasLicense()) {
                msg.append(checkResult.getMsg());
                // checkResult is overwritten here, so the cancel decision below rests on "PRO_SC"
                // alone: if that group is licensed, the form opens even though the first message
                // was collected.
                checkResult = LicenseServiceHelper.checkPerformGroup("PRO_SC");
                if (checkResult != null && !checkResult.getHasLicense()) {
                    msg.append(checkResult.getMsg());
                }
            }
        }

        // checkResult stays null when the mode or version gate skipped the checks, and then the
        // form opens without any licence check.
        if (checkResult != null) {
            if (!checkResult.getHasLicense()) {
                e.setCancel(true);
                e.setCancelMessage(msg.toString());
                // The cancel form comes from the licence result's JSON. When both groups fail,
                // "cancelmessage" holds both messages joined with no separator.
                FormShowParameter parameter = FormShowParameter.fromJsonString(checkResult.getCancelFormShowParameter());
                parameter.setCustomParam("cancelmessage", msg.toString());
                e.setCancelFormShowParameter(parameter.toString());
            }
        }


    }
}
