/*
 * Form plugin for the commodity-market bill that narrows two lookup (F7) lists and fills in the
 * price mode. registerListener attaches this one plugin to the market and createorg fields, and
 * beforeF7Select tells them apart by property name before the list opens. The market list hides
 * markets already picked in the marketentry rows. The organization list is limited to
 * organizations the user may view for purchasing on this bill type. After a bill is created or
 * copied, price_model is taken from the pbd application's custom parameter.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.util.OrgUtil;

public class PbdCommodityMarketEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String MARKET = "market";// 市场

    private static final String PRICE_MODEL = "price_model"; //价格模式

    private static final String NUMBER = "number";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //添加市场F7监听
        BasedataEdit market = (BasedataEdit) this.getControl(MARKET);
        // The same instance listens to both fields, so beforeF7Select must branch on the property
        // name to know which list is opening.
        market.addBeforeF7SelectListener(this);
        //添加创建组织F7监听
        BasedataEdit org = (BasedataEdit) this.getControl("createorg");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        switch (name) {
            case MARKET :
                // 过滤已选市场
                this.handleEntities(showParameter, MARKET);
                break;
            case "createorg" :
                // 根据采购权限过滤组织
                List<Long> permissionOrgs =
                        OrgUtil.getAllPurViewPermissionOrgs(getModel().getDataEntityType().getName());
                // The permission list is looked up for this bill's entity type and appended to the
                // list's existing QFilters, so filters already on the list are kept.
                showParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "in", permissionOrgs));
                break;
            default :
                break;
        }
    }

    /**
     * 过滤分录中已选的市场
     *
     * @param listShowParameter
     * @param entityKey
     */
    private void handleEntities(ListShowParameter listShowParameter, String entityKey) {
        DynamicObject newObject = getModel().getDataEntity(true);
        DynamicObjectCollection entityInfos = newObject.getDynamicObjectCollection("marketentry");
        List<String> have = new ArrayList<>();
        // Rows with a blank market are skipped. For example, rows holding markets M01 and M02 give
        // the filter number not in [M01, M02].
        for (DynamicObject entityInfo : entityInfos) {
            DynamicObject entity = entityInfo.getDynamicObject(MARKET);
            if (entity != null) {
                have.add(entity.getString(NUMBER));
            }
        }
        // When no market has been picked yet, no filter is added and the full list is shown.
        if (!have.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter(NUMBER, "not in", have));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both new and copied bills call setPriceModel, so a copy takes the current parameter
        // value instead of the source bill's value.
        setPriceModel();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        setPriceModel();
    }

    /**
     * Looks up the pbd application id, builds a custom-parameter query whose only search key is
     * price_model, reads the result from the parameter cache, and writes it to the price_model
     * field.
     */
    private void setPriceModel() {
        AppInfo pbd = AppMetadataCache.getAppInfo("pbd");
        String APPID = pbd.getId();
        AppCustomParam cusParam = new AppCustomParam();
        Set<String> keys = new HashSet<>();
        keys.add(PRICE_MODEL);
        cusParam.setSearchKeySet(keys);
        cusParam.setAppId(APPID);
        Map<String, String> paramWhole = SystemParamServiceHelper.loadAppCustomParameterFromCache(cusParam);
        Object priceModel = paramWhole.get(PRICE_MODEL);
        // When the parameter is not set, the field keeps whatever value it already had: the
        // default on a new bill, or the copied value on a copy.
        if (priceModel != null) {
            getModel().setValue(PRICE_MODEL, priceModel);
        }
    }

}
