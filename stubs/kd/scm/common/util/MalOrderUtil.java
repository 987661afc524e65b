/* Replacement for the maker's mall order utility: whether the mall runs its default (integration cloud) version, the "mal" app's custom parameter "defaultmalversion". */
package kd.scm.common.util;

import java.util.Collections;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class MalOrderUtil {

    public static boolean getDefaultMalVersion() {
        AppCustomParam param = new AppCustomParam();
        param.setAppId("mal");
        param.setSearchKeySet(Collections.singleton("defaultmalversion"));
        return Boolean.parseBoolean(SystemParamServiceHelper.loadAppCustomParameterFromCache(param).get("defaultmalversion"));
    }
}
