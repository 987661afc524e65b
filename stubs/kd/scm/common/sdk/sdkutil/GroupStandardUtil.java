/*
 * Replacement for the maker's group standard utility: a material list shows the materials of the
 * group standard that the app's custom parameter "groupstandard" names, when it names one.
 */
package kd.scm.common.sdk.sdkutil;

import java.util.Collections;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class GroupStandardUtil {

    public static void getMaterialGroupStandard(ListShowParameter showParameter, String appId) {
        AppCustomParam param = new AppCustomParam();
        param.setAppId(appId);
        param.setSearchKeySet(Collections.singleton("groupstandard"));
        String standard = SystemParamServiceHelper.loadAppCustomParameterFromCache(param).get("groupstandard");
        if (standard != null) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("group.standard", "=", standard));
        }
    }
}
