package kd.scm.pbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pbd.business.card.model.PbdCardComp;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.model.PbdCheckItemDisplayInfo;

/**
 * Base of the cards of a check item's indicators in a monitor result: the check item comes as JSON
 * in the "customDisplayData" param and is kept in the page cache; the cards shown beside it come in
 * "cacheRelatedCardComps". The card shows the check item's name and the result it came to.
 */
public class PbdCardIndicatorPlugin extends PbdCardPlugin {

    protected static final String CACHE_DISPLAY_DATA = "cacheDisplayData";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getPageCache().put(CACHE_DISPLAY_DATA, (String) getView().getFormShowParameter().getCustomParam("customDisplayData"));
    }

    @Override
    protected void showCard() {
        PbdCheckItemDisplayInfo checkItemDisplayInfo = getCheckItemDisplayInfo();
        if (checkItemDisplayInfo != null) {
            getModel().setValue("name", checkItemDisplayInfo.getCheckItemName());
            if (checkItemDisplayInfo.getResultDisplayInfo() != null) {
                getModel().setValue("checkresult", checkItemDisplayInfo.getResultDisplayInfo().getCheckResultName());
            }
        }
    }

    /** The check item shown; null when none was given. */
    protected PbdCheckItemDisplayInfo getCheckItemDisplayInfo() {
        String json = getPageCache().get(CACHE_DISPLAY_DATA);
        return StringUtils.isBlank(json) ? null : PbdMonitorModelBuilder.parseCheckItemDisplayInfo(json);
    }

    /** The card components shown beside this card, in order; none when none were given. */
    protected List<PbdCardComp> getRelatedCardComps() {
        String json = (String) getView().getFormShowParameter().getCustomParam("cacheRelatedCardComps");
        return StringUtils.isBlank(json) ? new ArrayList<>() : JSON.parseArray(json, PbdCardComp.class);
    }
}
