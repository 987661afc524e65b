/*
 * Extends the supplier visibility base plugin to decide which tabs of the supplier template are
 * shown. defaultVisible builds a visibility map from the pbd_rficontent configuration and applies
 * it when non-empty. queryRfi builds a map from the srm_issuerfi scheme referenced by the entity's
 * issuerfiid, returning an empty map when there is no id or the new SRM version is enabled.
 * extendSetVisible applies the map of disabled registration contents.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.scm.common.plugin.AbstractSupVisiblePlugin;
import kd.scm.common.util.RfiVisibleUtil;
import kd.scm.common.util.SrmSupplierVersionUtil;

public class PbdSupplierTplVisibEdit  extends AbstractSupVisiblePlugin  {

    /**
     * These names are passed to RfiVisibleUtil as the entity key and the field paths for number,
     * public flag, required flag and page number.
     */
    public static final String PBD_RFICONTENTCONFIG = "pbd_rficontent";
    public static final String RFINUMBER = "number";
    public static final String ISPUBLIC = "ispublic";
    public static final String PAGENUMBER = "pagenumber";
    public static final String SRM_ISSUERFI = "srm_issuerfi";
    public static final String RFICONTENTNUMBER = "entryentity.rficontent.number";
    public static final String REQUIRED = "entryentity.required";
    public static final String RFICONTENTPAGENUMBER = "entryentity.rficontent.pagenumber";


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    public void defaultVisible() {
        // 获取供应商注册申请基础资料的所有配置类型
        String selects = "id,number,name,pagenumber,pagename,ispublic";
        Map<String, Boolean> rfimap = RfiVisibleUtil.queryRfiDefaultContent(PBD_RFICONTENTCONFIG, selects, RFINUMBER, ISPUBLIC, PAGENUMBER);
        // An empty map skips setvisible, leaving visibility unchanged.
        if (rfimap.size() > 0) {
            super.setvisible(rfimap);
        }
    }

    // 基于生效的注册方案，设置供应商页签可见
    public Map<String, Boolean> queryRfi() {
        DynamicObject dataEntity = getModel().getDataEntity();
        Map<String, Boolean> rfimap = new HashMap<>();
        String issuerfiid = dataEntity.getString("issuerfiid");
        // 只有存在生效的注册方案才处理
        if (StringUtils.isEmpty(issuerfiid)) {
            return rfimap;
        }
        boolean enableSupplieSrmVersion = SrmSupplierVersionUtil.isEnableSupplieSrmVersion();
        // 启用新版供应商时不按注册方案设置
        if (enableSupplieSrmVersion){
            return rfimap;
        }
        String selects = "id,entryentity,entryentity.rficontent,entryentity.required,entryentity.rficontent.number,entryentity.rficontent.pagenumber";
        // Replaces the empty map with entries read for the effective scheme, keyed and valued by
        // the content number, required flag and page number paths.
        rfimap = RfiVisibleUtil.queryRfiContentByRfiId(SRM_ISSUERFI, selects, issuerfiid, RFICONTENTNUMBER, REQUIRED, RFICONTENTPAGENUMBER);
        return rfimap;
    }

    protected void extendSetVisible() {
        // 按未启用的注册内容设置可见性
        Map<String, Boolean> queryRfiContentUnenable = RfiVisibleUtil.queryRfiContentUnenable();
        if (queryRfiContentUnenable.size() > 0) {
            super.setvisible(queryRfiContentUnenable);
        }
    }


}
