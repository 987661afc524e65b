/*
 * Dialog for choosing the regions where a product may be sold. On new data it reads the
 * restriction mode and a JSON list of address ids from the caller's custom params, and fills the
 * entry with one row per id. Editing is possible only when the status param is "0". Switching the
 * restriction to all regions clears the entry, and a successful confirm returns the filled address
 * ids and the restriction mode to the parent.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.malcore.enums.MalRegionRestriction;

/**
 * @description: 商品地域设置
 */
public class PbdGoodsRegionSettingEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //初始化业务数据
        initData();
    }

    /**
     * 传递的值进行填充
     */
    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object addressIds = customParams.get("addressIds");
        Object regionrestriction = customParams.get("regionrestriction");
        // A missing or blank restriction defaults to all regions.
        if (StringUtils.isBlank(regionrestriction)) {
            regionrestriction = MalRegionRestriction.ALL_REGIONS.getVal();
        }
        this.getModel().setValue("regionrestriction", regionrestriction);
        // The restriction is set before this check, so a call without addressIds still gets its
        // mode and just has an empty entry.
        if (ObjectUtils.isEmpty(addressIds)) {
            return;
        }
        // addressIds is JSON array text. Each element goes through String.valueOf and
        // Long.parseLong, so both "12" and 12 become 12, and a non-numeric element throws
        // NumberFormatException.
        List addressIdList = SerializationUtils.fromJsonString(String.valueOf(addressIds), List.class);
        if (ObjectUtils.isEmpty(addressIdList)) {
            return;
        }
        // 1.创建TableValueSetter
        TableValueSetter vs = new TableValueSetter();
        // The setter row index follows list order, so ids fill rows 0..n-1.
        int index = 0;
        for (Object info : addressIdList) {
            vs.set("address", Long.parseLong(String.valueOf(info)), index);
            ++index;
        }

        // 2.创建行
        this.getModel().beginInit();
        // Batch row creation needs the concrete AbstractFormDataModel. It runs between beginInit
        // and endInit, after which only the entry is redrawn.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.batchCreateNewEntryRow("entryentity", vs);
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initBtnView();
    }

    /**
     * 初始化控制按钮等的显示
     */
    private void initBtnView() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object status = customParams.get("status");
        // Status is compared as the string "0". Any other value, including a missing one, hides
        // confirm and the toolbar and locks the entry and flexpanelap1.
        if ("0".equals(status)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"confirm", "advcontoolbarap"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"entryentity", "flexpanelap1"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"confirm", "advcontoolbarap"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity", "flexpanelap1"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The entry is cleared only when the new value is all regions, and switching to another
        // mode keeps the rows.
        if ("regionrestriction".equals(name) && MalRegionRestriction.ALL_REGIONS.getVal().equals(this.getModel()
                .getValue("regionrestriction"))) {
            this.getModel().deleteEntryData("entryentity");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 点击了确定
        if ("confirm".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 获取地址信息
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            Map<String, Object> returnMap = new HashMap<>();
            // 过滤掉未填写地址的行
            List<String> addressIds = entryentity.stream().filter(x -> x.getString("address") != null && !"0".equals(x.getString("address"))).map(x -> x.getString("address")).collect(Collectors.toList());
            // 地址信息返回
            returnMap.put("addressIds", addressIds);
            returnMap.put("regionrestriction", this.getModel().getValue("regionrestriction"));
            this.getView().returnDataToParent(returnMap);
        }

    }
}
