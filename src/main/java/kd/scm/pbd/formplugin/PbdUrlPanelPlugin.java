/*
 * Keeps the managed portal and mobile-home URL rows of pbd_settingurl matched to the current
 * account id and domain context URL, then shows them on the panel. afterCreateNewData sorts the
 * stored rows into stale and valid ids, and when any are stale or fewer than four are valid it
 * deletes those ids and calls save() to insert a fresh set. A srm_portal row still holding a
 * "#/dform" address is rewritten in place by modifySrmPortalUrl. The rows are then read again and
 * each url goes to the controls named after its number.
 */
package kd.scm.pbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

public class PbdUrlPanelPlugin extends AbstractFormPlugin {

    /**
     * The four numbers managed here; the array length is the count of valid rows
     * afterCreateNewData expects, and each number also prefixes a hyperlink and a label control
     * key.
     */
    private final String[] urlNumberSettings = new String[]{"pur_homepage", "scp_homepage", "srm_portal","srmmainpage"};

    @Override
    public void afterCreateNewData(EventObject e) {

        RequestContext requestContext = RequestContext.get();
        String accountId = requestContext.getAccountId();
        String langTag = requestContext.getLang().getLangTag();
        String domainContextUrl = UrlService.getDomainContextUrl();

        // A row lands in both lists when its url holds the account id and domain but also "isv"; a
        // row with an empty url lands in neither.
        List<Long> deletePks = new ArrayList<>(urlNumberSettings.length);
        List<Long> availablePks = new ArrayList<>(urlNumberSettings.length);

        DataSet urlDataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pbd_settingurl", "id,number,url",
                new QFilter[]{new QFilter("number", "in", urlNumberSettings)}, "id");
        try (urlDataSet) {
            urlDataSet.forEach(row -> {
                String url = row.getString("url");
                Long id = row.getLong("id");
                String number = row.getString("number");
                // For example, a url built under another account id is stale even when it uses the
                // current domain.
                if (!url.isEmpty() && (!url.contains(accountId) || !url.contains(domainContextUrl) || url.contains("isv"))) {
                    // 核心参数不等于当前租户, 删除
                    deletePks.add(id);
                }

                if (!url.isEmpty() && url.contains(accountId) && url.contains(domainContextUrl)) {
                    availablePks.add(id);
                }

                // Each matching row triggers a call, and each call rewrites every srm_portal row;
                // the two lists were already filled from the old url, so this pass's decision is
                // unchanged.
                if (url.contains("#/dform") && "srm_portal".equals(number)) {
                    modifySrmPortalUrl();
                }
            });
        }

        // 核心参数不等于当前租户，则删除数据初始化
        if (!deletePks.isEmpty() || urlNumberSettings.length > availablePks.size()) {
            // With three valid rows and one stale, the ids in both lists are deleted and save()
            // inserts all four again; with four valid rows and none stale, nothing is written.
            DeleteServiceHelper.delete("pbd_settingurl", new QFilter[]{new QFilter("id", "in", deletePks)
                    .or(new QFilter("id", "in", availablePks))});
            // 重新初始化
            save();
        } else if (availablePks.isEmpty()) {
            // 未初始化
            save();
        }

        // Read again after any delete and save, so the controls show the stored rows rather than
        // the ones scanned above.
        DataSet linkDataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pbd_settingurl", "id,number,url",
                new QFilter[]{new QFilter("number", "in", urlNumberSettings)}, "id");
        try (linkDataSet) {
            while (linkDataSet.hasNext()) {
                Row row = linkDataSet.next();
                String url = row.getString("url");
                String number = row.getString("number");

                // The control key is the number plus a suffix, e.g. srm_portal fills "srm_portalh"
                // and "srm_portall".
                Hyperlink hyperlink = this.getControl(number + "h");
                hyperlink.setUrl(url);
                Label label = this.getControl(number + "l");
                label.setText(url);
            }
        }

    }

    /**
     * Inserts one new row per managed number and saves all four together without deleting
     * anything, so the caller removes old rows first.
     */
    protected void save() {
        RequestContext requestContext = RequestContext.get();
        String accountId = requestContext.getAccountId();
        String domainContextUrl = UrlService.getDomainContextUrl();
        String guestUser = "userId=guest";
        StringBuilder pur = new StringBuilder();
        StringBuilder srm = new StringBuilder();
        StringBuilder srmnew = new StringBuilder();
        StringBuilder scp = new StringBuilder();
        srm.append(domainContextUrl);
        pur.append(domainContextUrl);
        scp.append(domainContextUrl);
        srmnew.append(domainContextUrl);
        // A slash is added only when the domain lacks a trailing one, so domain D gives D +
        // "/index.html" and domain D/ gives D/ + "index.html".
        if (domainContextUrl.endsWith("/")) {
            srm.append("index.html");
            srmnew.append("kingdee/pur/srmmainpage/srmmainpage.html");
            pur.append("mobile.html");
            scp.append("mobile.html");
        } else {
            srm.append("/index.html");
            srmnew.append("/kingdee/pur/srmmainpage/srmmainpage.html");
            pur.append("/mobile.html");
            scp.append("/mobile.html");
        }
        DynamicObject srmUrl = BusinessDataServiceHelper.newDynamicObject("pbd_settingurl");
        srmUrl.set("number", "srm_portal");
        srmUrl.set("name", "srm_portal");
        // For account A the query becomes
        // "?userId=guest&accountId=A&appNumber=srm&formId=srm_portal", opening the portal as the
        // guest user.
        srm.append('?').append(guestUser).append("&accountId=").append(accountId).append("&appNumber=srm&formId=srm_portal");
        srmUrl.set("url", srm);

        DynamicObject srmNewUrl = BusinessDataServiceHelper.newDynamicObject("pbd_settingurl");
        srmNewUrl.set("number", "srmmainpage");
        srmNewUrl.set("name", "srmmainpage");
        srmnew.append('?').append(guestUser).append("&accountId=").append(accountId).append("#/");
        srmNewUrl.set("url", srmnew);

        DynamicObject purUrl = BusinessDataServiceHelper.newDynamicObject("pbd_settingurl");
        purUrl.set("number", "pur_homepage");
        purUrl.set("name", "pur_homepage");
        // The account id appears both in the query string and after the "#/form/pur_homepage"
        // route; the scp url below has the same shape.
        pur.append("?accountId=").append(accountId).append("#/form/pur_homepage?accountId=").append(accountId);
        purUrl.set("url", pur);

        DynamicObject scpUrl = BusinessDataServiceHelper.newDynamicObject("pbd_settingurl");
        scpUrl.set("number", "scp_homepage");
        scpUrl.set("name", "scp_homepage");
        scp.append("?accountId=").append(accountId).append("#/form/scp_homepage?accountId=").append(accountId);
        scpUrl.set("url", scp);

        // All four rows go in one save operation. A confirm appears on success; a failed save
        // shows its message.
        OperationResult saveOperate = SaveServiceHelper.saveOperate("pbd_settingurl", new DynamicObject[]{scpUrl, srmUrl, purUrl, srmNewUrl},
                OperateOption.create());
        if (saveOperate.isSuccess()) {
            this.getView().showConfirm(ResManager.loadKDString("采购云：供应商门户、采购协同移动应用、供应协同移动应用配置成功。",
                    "PbdUrlPanelPlugin_0", "scm-pbd-formplugin", new Object[0]), MessageBoxOptions.None);
        } else {
            this.getView().showErrorNotification(saveOperate.getMessage());
        }

    }

    /**
     * Builds the same guest portal address as save() and saves every srm_portal row with it; with
     * no such rows nothing is saved.
     */
    private void modifySrmPortalUrl() {
        DynamicObject[] srm_portal = BusinessDataServiceHelper.load("pbd_settingurl", "id,number,url", new QFilter[]{new QFilter("number", "=", "srm_portal")});
        RequestContext requestContext = RequestContext.get();
        String accountId = requestContext.getAccountId();
        String domainContextUrl = UrlService.getDomainContextUrl();
        String guestUser = "userId=guest";
        if (Objects.nonNull(srm_portal) && srm_portal.length > 0) {
            for (DynamicObject dynamicObject : srm_portal) {
                StringBuilder srm = new StringBuilder();
                srm.append(domainContextUrl);
                if (domainContextUrl.endsWith("/")) {
                    srm.append("index.html");
                } else {
                    srm.append("/index.html");
                }
                srm.append('?').append(guestUser).append("&accountId=").append(accountId).append("&appNumber=srm&formId=srm_portal");

                dynamicObject.set("url", srm.toString());
            }

            SaveServiceHelper.save(srm_portal);
        }
    }

}
