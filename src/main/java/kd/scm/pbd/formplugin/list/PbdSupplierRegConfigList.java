/*
 * Restricts the configuration list so it shows only records whose type is "adm_supplierreg".
 */
package kd.scm.pbd.formplugin.list;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 *  @description:供应商信息注册表单设置列表插件
 */
public class PbdSupplierRegConfigList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 过滤掉不是供应商信息注册表单的配置列表数据
        e.getCustomQFilters().clear();
        e.getCustomQFilters().add(new QFilter("type", "=", "adm_supplierreg"));
    }
}
