/*
 * Edits the application info configuration. Clicking icon or icon_selected opens a modal picture
 * selector whose close callback carries the clicked field key, and closedCallBack writes the
 * returned value into that field. pageparam and msgconfig are registered as custom controls;
 * onGetControl builds a large-text control for each, which opens a dialog seeded from the current
 * entryentity row.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.scm.common.control.PbdLargeTextEdit;

/**
 * 功能描述：处理应用信息配置基础资料表单平台自定义插件
 */
public class PbdSwCardConfigEdit  extends AbstractBasePlugIn {

    private static final String ICON = "icon";
    private static final String ICON_SELECTED = "icon_selected";
    private static final String PAGE_PARAM = "pageparam";
    private static final String MSG_CONFIG = "msgconfig";
    /**
     * 注册控件事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(ICON, ICON_SELECTED, PAGE_PARAM, MSG_CONFIG);
        // Registers the two large-text fields as custom controls so that onGetControl can supply
        // the control instances built below.
        getView().addCustomControls(new String[] { PAGE_PARAM });
        getView().addCustomControls(new String[] { MSG_CONFIG });
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String fieldKey = ((Control)evt.getSource()).getKey();
        if(StringUtils.equals(ICON_SELECTED, fieldKey) || StringUtils.equals(ICON, fieldKey)){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ide_pictureselector");
            // The action id is the clicked field key, which closedCallBack later uses as the field
            // to fill.
            showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 响应平台的获取控件事件
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Both branches use the focused row of entryentity, so the dialog reflects whichever row
        // is current when the control is requested.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        if (PAGE_PARAM.equals(e.getKey())){
            Map<String, Object> openFormParamMap = new HashMap<>();
            // The row's pageparam_tag value is handed to the page-parameter dialog as
            // entrypageparams.
            openFormParamMap.put("entrypageparams", this.getModel().getValue("pageparam_tag",rowIndex));
            // 获取大文本类型控件时，需要构建控件
            PbdLargeTextEdit pbdLargeTextEdit = new PbdLargeTextEdit(PAGE_PARAM, this.getView(), "pbd_todoconfig_pageparam", openFormParamMap);
            pbdLargeTextEdit.setEntryKey("entryentity");
            e.setControl(pbdLargeTextEdit);
        }
        if (MSG_CONFIG.equals(e.getKey())){
            // The row's entity number and msgconfig_tag title are passed so the message dialog
            // knows which entity and row it configures.
            String entityNumber = this.getModel().getEntryRowEntity("entryentity", rowIndex).getString("entity.number");
            Map<String, Object> openFormParamMap = new HashMap<>();
            openFormParamMap.put("entityNumber", entityNumber);
            openFormParamMap.put("entryTitle", this.getModel().getValue("msgconfig_tag",rowIndex));
            // 获取大文本类型控件时，需要构建控件
            PbdLargeTextEdit pbdLargeTextEdit = new PbdLargeTextEdit(MSG_CONFIG, this.getView(), "pbd_todoconfig_msgcontent", openFormParamMap);
            pbdLargeTextEdit.setEntryKey("entryentity");
            e.setControl(pbdLargeTextEdit);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // A blank action id or a null return, such as closing the selector without choosing,
        // leaves the field unchanged.
        if (StringUtils.isNotBlank(actionId)){
            Object returnData = closedCallBackEvent.getReturnData();
            if (Objects.nonNull(returnData)){
                // A Map result contributes its "value" entry; any other result is stored as
                // returned.
                if (returnData instanceof Map){
                    this.getModel().setValue(actionId, ((Map)returnData).get("value"));
                }else{
                    this.getModel().setValue(actionId, returnData);
                }
            }
        }
    }
}
