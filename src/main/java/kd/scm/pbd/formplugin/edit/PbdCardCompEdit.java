/*
 * Drives the card component edit form, where a check item, a card template and indicators are
 * picked, the template's option form is embedded in "flex_option" and a chart preview in
 * "flex_show". The option form reports bound values through the "card_option_bindvalue" operation,
 * and afterDoOperation stores them as JSON in "cardoptionbindvalue_tag". Save and submit read that
 * JSON back and cancel when a required data-bind or combo option is empty. Client callbacks
 * registered in afterBindData do the first rendering of both containers once the page is bound.
 * The "datasort" control is rebuilt from the indicators parsed out of the current component.
 */
package kd.scm.pbd.formplugin.edit;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.control.PbdLargeTextEdit;
import kd.scm.pbd.business.card.PbdCardUtil;
import kd.scm.pbd.business.card.builder.PbdCardModelBuilder;
import kd.scm.pbd.business.card.model.PbdCardComp;
import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.card.model.PbdCardOptionItem;
import kd.scm.pbd.business.card.model.PbdCardOptionalTypeEnum;
import kd.scm.pbd.business.card.model.PbdCardParseInput;
import kd.scm.pbd.business.card.model.PbdCardTpl;
import kd.scm.pbd.business.card.model.PbdOptionalConfig;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.model.PbdCheckItem;

/**
 * 看板组件；
 */
public class PbdCardCompEdit extends AbstractBasePlugIn {
    /**
     * Key of the control that onGetControl swaps for a large-text editor opening "pbd_fieldsort";
     * it must stay registered as a custom control in initialize.
     */
    public static final String KEY_DATASORT = "datasort";
    /**
     * Custom-param name under which showCardOption hands the current check item id to the option
     * form.
     */
    public static final String PARAM_CHECK_ITEM_ID = "paramCheckItemId";
    /**
     * Compared with the template's "cardtype"; templates of this type skip required-option
     * validation.
     */
    private static final String CARD_FRAMEWORK = "cardFramework";  // 模版标记为：树菜单；

    @Override
    public void initialize() {
        super.initialize();
        // Registering the key as a custom control is what makes onGetControl get asked for it.
        getView().addCustomControls(KEY_DATASORT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Callers can preset the check item with "checkItemId"; without it the new record starts
        // with the field empty.
        Object checkItemId = this.getView().getFormShowParameter().getCustomParam("checkItemId");
        if (checkItemId != null) {
            this.getModel().setValue("checkitem", BusinessDataServiceHelper.loadSingleFromCache(checkItemId, "pbd_check_item"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Callback names handled in clientCallBack, so the chart and option forms are shown only
        // after the client has rendered the bound data.
        getView().addClientCallBack("show_card");
        // 显示可选项的 js 方法；
        getView().addClientCallBack("showCardOptin");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit indicatorEdit = (BasedataEdit) getControl("indicator");
        // With a non-zero check item id the F7 list is narrowed to that check item's indicator
        // ids; a zero id leaves the list unfiltered.
        indicatorEdit.addBeforeF7SelectListener((evt) -> {
            Long checkItemId = (Long) this.getModel().getValue("checkitem_id");
            if (0L != checkItemId.longValue()) {
                PbdCheckItem checkItem = PbdMonitorModelBuilder.getCheckItemById(checkItemId);
                evt.addCustomQFilter(new QFilter("id", "in", checkItem.getIndicatorIds()));
            }
        });
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (KEY_DATASORT.equals(e.getKey())) {
            // The model is built from the full data entity and parsed with both output flags on;
            // the indicator list of the result becomes the sort choices.
            PbdCardComp cardComp = PbdCardModelBuilder.getCardCompByDyn(getModel().getDataEntity(true));
            PbdCardParseInput cardParseInput = new PbdCardParseInput();
            cardParseInput.setOutputOption(true);
            cardParseInput.setOutputChartData(true);
            PbdCardOptionData cardOptionData = PbdCardUtil.parseCardComp(cardComp, cardParseInput);
            List<PbdIndicator> indicatorList = cardOptionData.getIndicatorList();
            // With no indicator list setControl is never called, so the framework keeps its
            // default control.
            if (indicatorList != null) {
                List<ComboItem> comboItems = new ArrayList<>(indicatorList.size());
                for (PbdIndicator indicator : indicatorList) {
                    // Caption is the indicator name, value its id as text, e.g. id 1001 gives
                    // value "1001".
                    comboItems.add(new ComboItem(new LocaleString(indicator.getName()), String.valueOf(indicator.getId())));
                }
                HashMap<String, Object> openFormParamMap = new HashMap<>();
                // Items go to the sort form as one JSON string under "comboItems".
                openFormParamMap.put("comboItems", SerializationUtils.toJsonString(comboItems));
                PbdLargeTextEdit pbdLargeTextEdit = new PbdLargeTextEdit(KEY_DATASORT, getView(), "pbd_fieldsort", openFormParamMap);
                e.setControl(pbdLargeTextEdit);
            }
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if ("show_card".equals(e.getName())) {
            // 展示图表；
            this.showCard();
            // The container is refreshed after showForm so the new chart appears.
            this.getView().updateView("flex_show");
        }
        if ("showCardOptin".equals(e.getName())) {
            this.showCardOption(getModel().getDataEntity().getString("cardtpl_id"));
            this.getView().updateView("flex_option");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 当看板模板变化时，展示对应模板的所有可选项；
        if ("cardtpl".equals(e.getProperty().getName())) {
            // Only the first change-set entry is read; clearing the template gives a null value
            // and an empty id, so the option form opens with no template.
            DynamicObject newCardTplDyn = (DynamicObject) e.getChangeSet()[0].getNewValue();
            String newCardTplId = "";
            if (newCardTplDyn != null) {
                newCardTplId = newCardTplDyn.getString("id");
            }
            // Bound values belong to the previous template, so they are cleared before the new
            // template's options are shown.
            this.getModel().setValue("cardoptionbindvalue_tag", "");

            showCardOption(newCardTplId);
        }
        // 当检查项变化时，展示对应检查项的所有可选项；
        if ("checkitem".equals(e.getProperty().getName())) {
            // The indicator depends on the check item through the F7 filter, so it is cleared; the
            // option form is reopened to pick up the new check item id.
            this.getModel().setValue("indicator", null);
            this.getModel().setValue("cardoptionbindvalue_tag", "");
            showCardOption(String.valueOf(this.getModel().getValue("cardtpl_id")));
        }
    }

    /**
     * Opens "pbd_card_option" inside "flex_option"; "callBackOp" names the operation key that
     * afterDoOperation handles to read the bound values back.
     */
    private void showCardOption(String newCardTplId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pbd_card_option");
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("flex_option");
        // 检查项id，用于指引可选项配置时可选的指标集合；
        fsp.setCustomParam(PARAM_CHECK_ITEM_ID, this.getModel().getValue("checkitem_id"));
        fsp.setCustomParam("cardTplId", newCardTplId);
        fsp.setCustomParam("callBackOp", "card_option_bindvalue");
        this.getView().showForm(fsp);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Only save and submit are validated; other operations pass unchecked.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // 验证可选项绑定值是否在可选项配置中是必填的，如果是必填的，则必须有值
            validateCardOptionBindValue(args);
        }
    }

    /**
     * 验证可选项绑定值是否在可选项配置中是必填的，如果是必填的，则必须有值
     */
    private void validateCardOptionBindValue(BeforeDoOperationEventArgs args) {
        DynamicObject cardtplDyn = getModel().getDataEntity(false).getDynamicObject("cardtpl");
        if (cardtplDyn == null) {
            return; // 没有选择模板，不需要验证
        }

        String cardType = cardtplDyn.getString("cardtype");
        if (CARD_FRAMEWORK.equals(cardType)) {
            return; // 树菜单不需要填写可选项配置
        }

        // 获取可选项绑定值
        String cardOptionBindValueTag = (String) getModel().getValue("cardoptionbindvalue_tag");
        if (StringUtils.isBlank(cardOptionBindValueTag)) {
            return; // 没有可选项绑定值，不需要验证
        }

        // 获取卡片模板，获取所有可选项配置
        Long cardTplId = cardtplDyn.getLong("id");
        // The template is reloaded by id to get its tree of option items.
        PbdCardTpl cardTpl = PbdCardModelBuilder.getCardTpl(cardTplId);
        List<PbdCardOptionItem> cardOptionItems = cardTpl.getCardOptionItems();
        if (ObjectUtils.isEmpty(cardOptionItems)) {
            return; // 没有可选项配置，不需要验证
        }

        // 解析可选项绑定值
        Map<String, Object> bindValueMap = (Map<String, Object>) SerializationUtils.fromJsonString(cardOptionBindValueTag, Map.class);

        // 递归收集所有必填但未设置值的数据绑定型可选项
        List<String> emptyOptionNames = new ArrayList<>();
        collectEmptyDatabindOptions(cardOptionItems, bindValueMap, emptyOptionNames);
        if (!emptyOptionNames.isEmpty()) {
            // Missing names are joined with "、", e.g. options A and B give "以下配置项必须填写：A、B";
            // setCancel then stops the save or submit.
            String msg = ResManager.loadKDString("以下配置项必须填写：{0}", "PbdCardCompEdit_0", "scm-pbd-formplugin", String.join("、", emptyOptionNames));
            getView().showTipNotification(msg);
            args.setCancel(true);
        }
    }

    /**
     * 递归收集所有必填但未设置值的数据绑定型可选项
     */
    private void collectEmptyDatabindOptions(List<PbdCardOptionItem> cardOptionItems, Map<String, Object> bindValueMap, List<String> emptyOptionNames) {
        // Depth-first walk: an item with a non-blank optional type is checked as a leaf and its
        // children are not visited, while an item with a blank type only groups children and is
        // descended into. Names are appended in tree order.
        for (PbdCardOptionItem cardOptionItem : cardOptionItems) {
            // 检查当前可选项（可能是叶子节点）
            if (StringUtils.isNotBlank(cardOptionItem.getOptionalType())) {
                // 只检查数据绑定型和下拉型的可选项
                if (!PbdCardOptionalTypeEnum.DATABIND.getVal().equals(cardOptionItem.getOptionalType()) && !PbdCardOptionalTypeEnum.COMBO.getVal().equals(cardOptionItem.getOptionalType())) {
                    continue;
                }

                PbdOptionalConfig optionalConfig = cardOptionItem.getOptionalConfig();
                if (optionalConfig == null || !optionalConfig.isMustInput()) {
                    continue; // 没有配置或者不是必填，不需要验证
                }

                // 检查绑定值是否存在且非空
                String optionItemKey = cardOptionItem.getOptionItemKey();
                boolean hasValue = false;
                if (bindValueMap.containsKey(optionItemKey)) {
                    Object bindValueObj = bindValueMap.get(optionItemKey);
                    if (bindValueObj instanceof Map) {
                        Map<String, Object> itemMap = (Map<String, Object>) bindValueObj;
                        Object bindValue = itemMap.get("bindValue");
                        // A value counts only if it is non-empty, non-blank and its text is not
                        // "[]"; e.g. {"k":{"bindValue":"[]"}} is missing, as is a missing key or a
                        // non-map entry.
                        hasValue = !ObjectUtils.isEmpty(bindValue) && !StringUtils.isBlank(bindValue) && !"[]".equals(String.valueOf(bindValue).trim());
                    }
                }

                if (!hasValue) {
                    // The message uses the config's item name, not the item key.
                    emptyOptionNames.add(optionalConfig.getOptionItemName());
                }
                // Typed items end here, so their sub-items are never checked.
                continue;
            }

            // 递归处理子可选项列表
            if (!ObjectUtils.isEmpty(cardOptionItem.getSubOptionItemList())) {
                collectEmptyDatabindOptions(cardOptionItem.getSubOptionItemList(), bindValueMap, emptyOptionNames);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 配置可选项绑定值完成后，返回可选项具体值；
        if ("card_option_bindvalue".equals(afterDoOperationEventArgs.getOperateKey())) {
            // The source is cast to FormOperate to read its option variables; when
            // "CardOptionItemsWithValue" is absent the stored bound values are kept.
            FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
            OperateOption option = formOperate.getOption();
            if (option.containsVariable("CardOptionItemsWithValue")) {
                getModel().setValue("cardoptionbindvalue_tag", option.getVariableValue("CardOptionItemsWithValue"));
            }
        }
        // 预览
        if ("preview".equals(afterDoOperationEventArgs.getOperateKey())) {
            // 展示图表；
            this.showCard();
        }
    }

    /**
     * Shows the chart only when a template with a "card" reference is set, otherwise the container
     * keeps its old content. The card's number is used as the form id, and the component is passed
     * both as its template id and as fastjson text under "cardComp".
     */
    private void showCard() {
        FormShowParameter fsp = new FormShowParameter();
        DynamicObject cardtplDyn = getModel().getDataEntity(false).getDynamicObject("cardtpl");
        if (cardtplDyn != null) {
            DynamicObject cardDyn = cardtplDyn.getDynamicObject("card");
            if (cardDyn != null) {
                // Built from the model's current data, so values not yet saved are previewed too.
                PbdCardComp cardComp = PbdCardModelBuilder.getCardCompByDyn(getModel().getDataEntity(true));
                fsp.setFormId(cardDyn.getString("number"));
                fsp.getOpenStyle().setShowType(ShowType.InContainer);
                fsp.getOpenStyle().setTargetKey("flex_show");
                fsp.setCustomParam("cardTplId", cardComp.getCardTplId());
                fsp.setCustomParam("cardComp", JSON.toJSONString(cardComp));
                this.getView().showForm(fsp);
            }
        }
    }
}
