/*
 * Edit form for a purchasing business person: a new record's createorg defaults to the current
 * request's organization, and choosing a user lets UserChangUtil fill the linked fields from that
 * user.
 */
package kd.scm.pbd.formplugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.util.UserChangUtil;

/**
 * 采购业务人表单插件
 */
public final class PurBizPersonEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();

        Long orgId = RequestContext.get().getOrgId();
        model.setValue("createorg", orgId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) { // 监听属性变化
        String proName = e.getProperty().getName();
        IDataModel dataModel = this.getModel();
        Object value = dataModel.getValue(proName);
        switch (proName) { // 用户基础资料变化
            case "user":
                // A cleared user field holds no DynamicObject, so the linkage is skipped and this
                // plugin leaves the dependent fields as they were.
                if (value instanceof DynamicObject) {
                    // 设置人员变化后的联动部门、职位、职位类型
                    UserChangUtil.userChange(dataModel, (DynamicObject) value);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
}
