/*
 * Edits a PbdOptionalConfig that links a card option to a form picked from bos_formmeta. On new
 * data the fields are filled from the JSON in the "OptionalConfig" custom parameter; without it,
 * only the key alias is set from "defaultOptionItemkeyalias". The form F7 lookup is restricted by
 * a fixed parentid filter. After the ok operation, prepareData builds a config from the fields,
 * and the parent receives that object before the form closes.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.business.card.model.PbdOptionalConfig;

/**
 * 托管卡片关联基础资料选项的插件
 */
public class PbdDataBindOptionalPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The F7 filter in beforeF7Select only works because this listener is attached to the
		// "form" field.
		BasedataEdit formEdit = getControl("form");
		formEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 取出参数赋值到页面上
		String pbdSimpleCardOptionalConfigStr = (String) this.getView().getFormShowParameter().getCustomParam("OptionalConfig");
		// 如果没有则赋值默认值
		if(StringUtils.isNotBlank(pbdSimpleCardOptionalConfigStr)) {
			// Parsed with fastjson into the same config class that prepareData produces.
			PbdOptionalConfig dataBindOptionalConfig = JSONObject.parseObject(pbdSimpleCardOptionalConfigStr, PbdOptionalConfig.class);
			this.getModel().setValue("optionitemkeyalias", dataBindOptionalConfig.getOptionItemKeyAlias());
			this.getModel().setValue("optionitemname", dataBindOptionalConfig.getOptionItemName());
			// form_id takes the stored primary key, and form is loaded from bos_formmeta by that
			// key through the cache.
			this.getModel().setValue("form_id", dataBindOptionalConfig.getFormPk());
			this.getModel().setValue("form", BusinessDataServiceHelper.loadSingleFromCache(dataBindOptionalConfig.getFormPk(), "bos_formmeta"));
			this.getModel().setValue("multiselect", dataBindOptionalConfig.isMultiSelect());
			this.getModel().setValue("mustinput", dataBindOptionalConfig.isMustInput());
		}else {
			// With no config, only the alias is filled; every other field keeps its default.
			this.getModel().setValue("optionitemkeyalias", this.getView().getFormShowParameter().getCustomParam("defaultOptionItemkeyalias"));
		}
		
	}
	
	/**
	 * Only the ok operation key returns data and closes the form; other operations pass through
	 * unchanged.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// 如果生成的key是ok的,则获取对应的属性值,然后返回
		if ("ok".equals(afterDoOperationEventArgs.getOperateKey())){
			// 打包数据源
			PbdOptionalConfig pbdSimpleCardOptionalConfig = this.prepareData();
			// 返回数据给父页面
			this.getView().returnDataToParent(pbdSimpleCardOptionalConfig);
			// 关闭页面
			this.getView().close();
		}
	}

	/**
	 * A missing form leaves the form id and primary key unset. Otherwise the id gets the form
	 * number and the primary key gets the form id, the value afterCreateNewData reads back as the
	 * key.
	 */
	private PbdOptionalConfig prepareData() {
		PbdOptionalConfig res = new PbdOptionalConfig();
		res.setOptionItemKeyAlias((String) this.getModel().getValue("optionitemkeyalias"));
		res.setOptionItemName((String) this.getModel().getValue("optionitemname"));
		// The boolean fields are cast directly from the model values.
		res.setMultiSelect((boolean) this.getModel().getValue("multiselect"));
		res.setMustInput((boolean) this.getModel().getValue("mustinput"));
		DynamicObject formDyn =(DynamicObject) this.getModel().getValue("form"); 
		if (formDyn != null) {
			// 编码
			res.setFormId(formDyn.getString("number"));
			// 主键
			res.setFormPk(formDyn.getString("id"));
		}
		return res;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// 根据字段的key值
		String name = evt.getProperty().getName();
		if("form".equals(name)) {
			// Only the "form" field gets a filter: rows whose parentid equals this fixed value.
			evt.addCustomQFilter(new QFilter("parentid", "=", "4Y0TKP5G66XZ"));
		}
		
	}
}
