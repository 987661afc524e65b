/*
 * Handles the confirm operation of a product change confirmation dialog. It first checks the
 * current user's confirm permission in the app named by the origin parameter. When the chosen
 * result is "B", it then blocks confirmation if a selected change touches a protected field of a
 * product already used in an order. Only when both checks pass are the opinion, the result and the
 * operation key returned to the parent view, and the dialog closed.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @Entity: 商品变更确认编辑插件
 */
public class PbdGoodsChgCfmEdit extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Only "confirm" is handled, and other operations pass through untouched.
        switch (operateKey) {
            case "confirm":
                String result = this.getModel().getDataEntity().getString("result");
                // On failed permission the method returns early, so nothing goes to the parent and
                // the dialog stays open.
                if (!checkHasPermission()) {
                    return;
                }
                // The order check runs only for result "B". checkConfirmValid returns true when it
                // has blocked confirmation and shown the reasons.
                if ("B".equals(result) && checkConfirmValid()) {
                    return;
                }
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("opinion", this.getModel().getDataEntity().getString("opinion"));
                paramMap.put("result", result);
                paramMap.put("opKey", "confirm");
                getView().returnDataToParent(paramMap);
                getView().close();
        }
    }

    private boolean checkHasPermission() {
        // The origin custom param names the app. The permission object is origin +
        // "_prodchange_manage", checked against a fixed permission item id.
        String origin = (String) this.getView().getFormShowParameter().getCustomParam("origin");
        boolean hasPermResult = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(),
                AppMetadataCache.getAppInfo(origin).getId(),
                origin + "_prodchange_manage",
                "4730fc9f000000ad");
        if (!hasPermResult) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "无“商品变更管理”的“确认”权限，请联系管理员。", "PbdGoodsChgCfmEdit_2",
                    "scm-pmm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private boolean checkConfirmValid() {
        // A change to any of these fields blocks confirmation only when the product also appears
        // in an order.
        Set<String> invalidChangeField = new HashSet<>(Arrays.asList("name", "model", "brand", "taxrateid", "prodattribute", "prodattributevalue"));
        // The caller must pass prodChgIds as a custom param, and each id is loaded as a product
        // change record.
        List<Long> prodChgIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("prodChgIds");
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(prodChgIds.toArray(), "pmm_prodchange_manage");
        // key:商品id value:商品变更
        Map<Long, DynamicObject> prodIdAndChgMap = new HashMap<>(map.size());
        for (Map.Entry<Object, DynamicObject> entryMap : map.entrySet()) {
            DynamicObject dynamicObject = entryMap.getValue();
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                String fieldName = entry.getString("fieldname");
                if (invalidChangeField.contains(fieldName)) {
                    // The loop stops at the first protected field. If two selected changes share a
                    // product, the later one in iteration order replaces the earlier in the map.
                    prodIdAndChgMap.put(dynamicObject.getLong("prod_id"), dynamicObject);
                    break;
                }
            }
        }
        // With no protected-field change among the selection, confirmation is allowed.
        if (prodIdAndChgMap.isEmpty())
            return false;
        StringBuilder sb = new StringBuilder();
        QFilter qFilter = new QFilter("entryentity.goods", "in", prodIdAndChgMap.keySet());
        // The query returns one row per matching order entry, so a product used in several orders
        // adds several lines with the same bill number.
        DynamicObjectCollection malOrders = QueryServiceHelper.query("mal_order", "entryentity.goods goods", qFilter.toArray());
        for (DynamicObject malOrder : malOrders) {
            DynamicObject prodChgDyn = prodIdAndChgMap.get(malOrder.getLong("goods"));
            sb.append(prodChgDyn.getString("billno")).append(":")
                    .append(ResManager.loadKDString("商品已关联订单，部分信息不能修改，无法确认请打回。", "PbdGoodsChgCfmEdit_0",
                            "scm-pbd-formplugin", new Object[0]))
                    .append("\n");
        }
        // All collected lines are shown in one message, and true tells the caller to stop.
        if (sb.length() > 0) {
            this.getView().showMessage(ResManager.loadKDString("确认失败", "PbdGoodsChgCfmEdit_1",
                    "scm-pbd-formplugin", new Object[0]), sb.toString(), MessageTypes.Default);
            return true;
        }
        return false;
    }
}
