package kd.scm.pbd.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 物流追踪插件：读取物流信息并展示所选行的物流详情，由各来源的插件实现。
 */
public abstract class PbdLogisticsPlugin extends AbstractFormPlugin {

    /**
     * 获取物流信息
     */
    protected abstract void getLogisticsData();

    /**
     * 展示物流详情数据
     */
    protected abstract void showLogisticsDetailData(DynamicObject dynamicObject);
}
