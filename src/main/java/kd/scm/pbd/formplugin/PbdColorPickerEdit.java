/*
 * Lets the user choose a colour in a custom picker control and hands the choice back to the form
 * that opened this one. afterBindData seeds the control with the colour passed in the "color"
 * custom parameter and caches the same value in the page cache under "color". customEvent
 * overwrites that cached value whenever the control raises its colorPicker event. Clicking btnok
 * then returns either the cached colour or the fixed string "themeColor", depending on the
 * themecolor checkbox, and closes the form.
 */
package kd.scm.pbd.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 颜色选择界面
 * 处理业务逻辑
 */
public class PbdColorPickerEdit extends AbstractFormPlugin{
	/**
	 * Used only to log the catch branch in customEvent.
	 */
	private static final Log logger = LogFactory.getLog(PbdColorPickerEdit.class);
	// 确认按钮
	private static final String BTNOK = "btnok";
	// 参数的变量
	private static final String COLOR = "color";
	/**
	 * Key of the custom control that hosts the picker; afterBindData pushes its initial data to
	 * it.
	 */
	private static final String COLOR_CONTROL_AP = "colorcontrolap";
	/**
	 * Event name the picker control raises; other custom events are ignored after the blank check.
	 */
	private static final String COLOR_PICKER = "colorPicker";
	
	@Override
    public void registerListener(EventObject e) {
        // btnok must be registered here, or click is never called for it.
        super.registerListener(e);
        addClickListeners(BTNOK);
    }
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 暂存入参
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// Optional colour supplied by the caller; it may be absent.
		Object color = parameter.getCustomParam(COLOR);
		
		CustomControl colorcontrolap = this.getView().getControl(COLOR_CONTROL_AP);
		// Falls back to "rgba(0,0,0,1)", so both the control and the cache always hold a colour
		// string.
		String returnData = color != null ? color.toString() : "rgba(0,0,0,1)";
		Map<String, String> data = new HashMap<>(2);
		data.put(COLOR, returnData);
		// The control receives the colour together with action "init" in one two-entry map.
		data.put("action", "init");
		colorcontrolap.setData(data);
		
		// 缓存当前颜色便于获取
		this.getPageCache().put(COLOR, returnData);
	}
	
	@Override
	public void customEvent(CustomEventArgs e) {
		// 事件名称
		String eventName = e.getEventName();
		// 传来的参数
		String returnValue = e.getEventArgs();
		
		// 判空&非空判定
		if (StringUtils.isBlank(returnValue)) {
			// A blank payload only shows a tip and returns, so the cached colour from before stays
			// and is still what OK returns.
			this.getView()
					.showTipNotification(ResManager.loadKDString("颜色为空，请重选选择。", "PbdColorPickerEdit_0", "scm-pbd-formplugin", new Object[0]));
			return;
		}
		
		// 根据key分发请求.colorPicker
		if (COLOR_PICKER.equals(eventName)) {
			// The event text is cached exactly as received, with no parsing, and becomes the value
			// btnok returns.
			try {
				// rgba(r,g,b,a)
				this.getPageCache().put(COLOR, returnValue);
			} catch (Exception ex) {
				logger.info("颜色解析错误:{}", ex.getMessage());
				// 提示色彩不正确
				this.getView()
						.showTipNotification(ResManager.loadKDString("颜色格式不正确，请重选选择。", "PbdColorPickerEdit_1", "scm-pbd-formplugin", new Object[0]));
			}
		}
	}
	
	@Override
    public void click(EventObject evt) {
        // 分发事件
        super.click(evt);
        // 获取对应的控件
        Control con = (Control) evt.getSource();
        // 获取控件key
        String srcCtrlKey = con.getKey().toLowerCase();
        // The key is lower-cased first, so a control key in any letter case still matches "btnok".
        if (BTNOK.equals(srcCtrlKey)) {
        	// 获取多选框
        	boolean themeColor = (boolean) this.getModel().getValue("themecolor");
        	if (themeColor) {
        		// 返回数据并关闭
            	this.getView().returnDataToParent("themeColor");
            	this.getView().close();
        	} else {
        		// 返回数据并关闭
            	this.getView().returnDataToParent(this.getPageCache().get(COLOR));
            	this.getView().close();
        	}
        }
    }
	
	
}
