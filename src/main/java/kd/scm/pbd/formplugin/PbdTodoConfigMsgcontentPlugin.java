/*
 * Dialog for writing a message title template in several languages for the entity named by the
 * 'entityNumber' show parameter. On open it loads the enabled languages into the locale dropdown,
 * selects the current language, and offers the entity's header fields in the insert dropdown.
 * Picking a field appends a "{field}" placeholder to the title. Changing the locale stores the
 * title typed so far under the old locale in a page-cache JSON and swaps in any title stored for
 * the new locale. OK checks that a title exists in the current request language and returns it to
 * the parent, while Cancel closes the dialog.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * 待办配置-消息日志正文插件
 */
public class PbdTodoConfigMsgcontentPlugin extends AbstractFormPlugin {

    protected Log log = LogFactory.getLog(PbdTodoConfigMsgcontentPlugin.class);

    private static final String INSERTFIELD = "insertfield";
    private static final String TITLE = "title";
    // 下拉切换语种时 多语言
    private static final String LOCALE = "locale";
    /**
     * Page-cache key for the titles typed per language, kept as JSON with a 'title' entry that
     * maps each locale to its text.
     */
    private static final String MSG_CONTENT_CACHE = "msgContentCache";
    private static final String PARAM_ENTITY_NUMBER = "entityNumber";
    private static final String BUTTON_CONFIRM = "btnok";
    private static final String BUTTON_CANCEL = "btncancel";
    private static final String MSG_MISSING_ENTITY_NUMBER = "PbdTodoConfigMsgcontentPlugin_0";
    private static final String MSG_NO_LANGUAGE_SELECTED = "PbdTodoConfigMsgcontentPlugin_1";
    private static final String MSG_CONTENT_EMPTY = "PbdTodoConfigMsgcontentPlugin_2";
    private static final String MODULE_SCM_PBD = "scm-pbd-formplugin";
    private static final String PACKAGE_DATA = "packageData";
    private static final String NEW_TITLE = "newTitle";


    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BUTTON_CONFIRM, BUTTON_CANCEL});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Languages are loaded before the early return below, so the locale dropdown is filled
        // even when the entity number is missing.
        initLocale();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entityNumber = (String) parameter.getCustomParam(PARAM_ENTITY_NUMBER);
        String entryTitle = (String) parameter.getCustomParam("entryTitle");
        // An incoming 'entryTitle' preloads the title so that an existing template can be edited.
        if(StringUtils.isNotEmpty(entryTitle)) {
            this.getModel().setValue(TITLE, entryTitle);
        }

        // 缺少单据标识时提示并返回
        if(StringUtils.isBlank(entityNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("“页面参数”缺少单据信息。",
                    MSG_MISSING_ENTITY_NUMBER, MODULE_SCM_PBD, new Object[0]));
            return;
        }
        //切换为当前语种
        String lang = Lang.get().toString();
        // The locale-switch handling in propertyChanged needs a non-empty old value, so this first
        // assignment caches nothing.
        this.getModel().setValue(LOCALE, lang);
        //获取构造的所有字段信息
        ArrayList<ComboItem> list = new ArrayList<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> fieldEntry : allFields.entrySet()) {
            ComboItem item = new ComboItem();
            IDataEntityProperty fieldProp = fieldEntry.getValue();
            // 跳过分录等下级实体的字段
            if (StringUtils.isNotEmpty(fieldProp.getParent().getName()) &&
                    !entityNumber.equals(fieldProp.getParent().getName())) {
                continue;
            }
            item.setValue(fieldProp.getName());
            // The value is the field key that goes into the placeholder, and the caption is the
            // field's display name.
            item.setCaption(fieldProp.getDisplayName());
            list.add(item);
        }
        ComboEdit fieldCombo = (ComboEdit) this.getControl(INSERTFIELD);
        fieldCombo.setComboItems(list);
    }


    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        if (BUTTON_CONFIRM.equals(key)) {
            // A non-null message means validation failed; the tip is shown and the dialog stays
            // open.
            String message = buildContentEmptyMessage();
            if(StringUtils.isNotEmpty(message)) {
                this.getView().showTipNotification(message);
                return ;
            }
            returnData();
        } else if (BUTTON_CANCEL.equals(key)) {
            this.getView().close();

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName().toLowerCase();
        String fieldValue = "";
        if (INSERTFIELD.equals(propertyName)) {
            // Example: the title "Order " and the chosen field "billno" give "Order {billno}". An
            // empty selection adds nothing.
            Object insertfield = this.getModel().getValue(INSERTFIELD);
            if (WfUtils.isNotEmptyString(insertfield)) {
                Object title = this.getModel().getValue(TITLE);
                fieldValue = "{" + insertfield + "}";
                if (WfUtils.isNotEmptyString(title)) {
                    title = title + fieldValue;
                } else {
                    title = fieldValue;
                }
                this.getModel().setValue(TITLE, title);
            }
        }
        //监听语种调换
        if (LOCALE.equalsIgnoreCase(propertyName)) {
            String newLocale = (String) e.getChangeSet()[0].getNewValue();
            String oldLocale = (String) e.getChangeSet()[0].getOldValue();
            // Only a real switch between two non-empty locales is handled, which excludes the
            // first assignment made when the form opens.
            if (!StringUtils.isEmpty(oldLocale) && !StringUtils.isEmpty(newLocale) && !newLocale.equals(oldLocale)) {
                // 切换语种时清空插入字段
                this.getModel().setValue(INSERTFIELD, null);
                // The insertfield branch above ignores empty values, so clearing the dropdown adds
                // no placeholder.
                fieldValue = (String) this.getModel().getValue(TITLE);
                // The cache is rewritten with the old locale's text included, and the title field
                // then shows what was stored for the new locale, so switching back restores text
                // typed earlier.
                JSONObject obj = msgHandle(oldLocale, newLocale, fieldValue);
                this.getPageCache().put(MSG_CONTENT_CACHE, String.valueOf(obj.get(PACKAGE_DATA)));
                String title = obj.getString(NEW_TITLE);
                this.getModel().setValue(TITLE, title);
            }
        }
    }

    /**
     * 缓存旧语种的标题，并取出新语种对应的标题
     */
    private JSONObject msgHandle(String oldLocale, String newLocale, String oldTitle) {
        // The cached 'title' entries are copied into a LocaleString, and the old locale's entry is
        // then overwritten with the current text. The whole set is returned under 'packageData',
        // together with the new locale's entry under 'newTitle'. Example: with a cache of {zh_CN:
        // A}, switching from zh_CN to en_US with text B yields {zh_CN: B}, and 'newTitle' is
        // whatever was stored for en_US.
        JSONObject obj = new JSONObject();
        // When the old locale is empty, nothing is cached and the returned object has neither key.
        if (!StringUtils.isEmpty(oldLocale)) {
            String msgInfoCache = this.getPageCache().get(MSG_CONTENT_CACHE);
            JSONObject dataObj = new JSONObject();
            if (StringUtils.isNotEmpty(msgInfoCache)) {
                dataObj = JSONObject.parseObject(msgInfoCache);
            }
            LocaleString localeTitle = new LocaleString();
            String titleJsonStr = dataObj.getString(TITLE);
            if(StringUtils.isNotEmpty(titleJsonStr)) {
                JSONObject   titleObj = JSONObject.parseObject(titleJsonStr);
                for (Map.Entry<String, Object> entry : titleObj.entrySet()) {
                    localeTitle.setItem(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            // 记录旧语种的标题
            localeTitle.setItem(oldLocale, oldTitle);
            JSONObject packageData = new JSONObject();
            packageData.put(TITLE, localeTitle);
            obj.put(PACKAGE_DATA, packageData);
            if(StringUtils.isNotEmpty(newLocale)) {
                obj.put(NEW_TITLE, localeTitle.getItem(newLocale));
            }
        }
        return obj;
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // A Yes answer takes the same return path as the OK button, without running the content
        // check.
        if (MessageBoxResult.Yes.equals(result)) {
            returnData();
        }
    }

    /**
     * Only the title currently in the field is returned, as both 'data_tag' and 'data_desc';
     * titles cached for other languages are not part of the result.
     */
    private void returnData() {
        Map<String, Object> data = new HashMap<>();
        String title = (String) this.getModel().getValue(TITLE);
        data.put("data_tag", title);
        data.put("data_desc", title);
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    /**
     * 构建未选语种、标题为空或非当前语种时的提示信息
     *
     * @return 提示信息
     */
    private String buildContentEmptyMessage() {
        // Returns null when a locale is chosen, it equals the request language ignoring case, and
        // the title is non-empty. When several checks fail, the later message replaces the earlier
        // one.
        String locale = (String) this.getModel().getValue(LOCALE);
        String message = null;
        Object title = this.getModel().getValue(TITLE);
        if (WfUtils.isEmptyString(locale)) {
            message = ResManager.loadKDString("请选择语种", MSG_NO_LANGUAGE_SELECTED, MODULE_SCM_PBD, new Object[0]);
        }
        // The title is checked only for the language the request runs in, so the user must be on
        // that language when confirming.
        if (WfUtils.isEmptyString(title) || !RequestContext.get().getLang().toString().equalsIgnoreCase(locale)) {
            message = ResManager.loadKDString("请录入系统当前语种“消息日志正文”内容。", MSG_CONTENT_EMPTY,
                    MODULE_SCM_PBD, new Object[0]);
        }
        return message;
    }

    /**
     * 加载已启用的语种到语种下拉框
     */
    private void initLocale() {
        List<EnabledLang> langList = InteServiceHelper.getMultiLangEnabledLang();
        // A LinkedHashMap keeps the enabled languages in the order the service returns them,
        // mapping each name to its number for the dropdown.
        Map<String, Object> items = new LinkedHashMap<String, Object>(langList.size());
        for (EnabledLang enabledLang : langList) {
            items.put(enabledLang.getName(), enabledLang.getNumber());
        }
        PluginUtil.setComboForControl(items, (ComboEdit) this.getControl(LOCALE));
    }
}
