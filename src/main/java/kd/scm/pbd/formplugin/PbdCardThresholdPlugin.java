/*
 * Drives one monitoring-result card: a check item's display data arrives as a JSON custom
 * parameter, is held in the page cache and is parsed back each time the card is filled or changed.
 * showCard reads the card option to embed an AI analysis form, then fills fields, the result combo
 * and the header colour from the cached data. The "adjust" operation is checked for a reason
 * before it runs; afterwards the chosen result is written back to the cache, the card and the
 * stored pbd_monitor_result bill, and a pbd_monitor_res_display parent is told to refresh. The
 * "viewdetail" operation opens a modal, chosen by check item type, that shows the trigger
 * condition.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.model.PbdCheckItemDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckItemTypeEnum;
import kd.scm.pbd.business.monitor.model.PbdCheckResultDetailDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckResultDisplayInfo;

public class PbdCardThresholdPlugin extends PbdCardPlugin {

    private static final Log log = LogFactory.getLog(PbdCardThresholdPlugin.class);

    /** 自定义展示数据 **/
    public static final String CUSTOM_DISPLAY_DATA = "customDisplayData";
    /** 卡片配置 **/
    public static final String CARD_OPTION = "cardOption";
    /** 缓存的关联卡片控件信息 **/
    public static final String CACHE_RELATED_CARD_COMPS = "cacheRelatedCardComps";
    /** 缓存的展示数据 */
    protected static final String CACHE_DISPLAY_DATA = "cacheDisplayData";
    /**
     * Key of the container that showCard hides or shows and that showAiAnalyze uses as the target
     * for the embedded form.
     */
    private static final String FLEX_AI_ANALYZE = "flex_ai_analyze";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The custom parameter is copied into the page cache here, and every later read (showCard,
        // afterDoOperation) goes through getCheckItemDisplayInfo on that cache rather than the
        // show parameter, so this must run before them.
        super.afterCreateNewData(e);
        //获取自定义展示数据
        String checkResultItemDisplayInfoJson = (String) getView().getFormShowParameter().getCustomParam(CUSTOM_DISPLAY_DATA);
        //缓存
        getPageCache().put(CACHE_DISPLAY_DATA, checkResultItemDisplayInfoJson);
    }

    @Override
    public void registerListener(EventObject e) {
        // Without this registration the two arrow controls raise no click event and the fold
        // toggle below never runs.
        super.registerListener(e);
        //注册点击事件
        addClickListeners("vector_right",  "vector_down");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // The two arrows are opposite states: vector_right clears the fold flag and vector_down
        // sets it, so each click drives the "fold" field directly instead of flipping it.
        if ("vector_right".equals(source.getKey())) {
            //切换折叠标识
            this.getModel().setValue("fold", false);
        }

        if ("vector_down".equals(source.getKey())) {
            this.getModel().setValue("fold", true);
        }
    }

    @Override
    protected void showCard() {
        PbdCardOptionData cardOption = getCardOptionData();
        if(cardOption != null){
            Map<String, Object> option = cardOption.getOption();
            if(option != null){
                // A missing key and an explicit false are treated alike, so the AI container stays
                // hidden unless the option holds Boolean true; a non-Boolean value here would fail
                // the cast.
                Boolean enableAiAnalyze = (Boolean) option.get("enable_ai_analyze");
                getView().setVisible(enableAiAnalyze != null && enableAiAnalyze, FLEX_AI_ANALYZE);
                if (enableAiAnalyze != null && enableAiAnalyze) {
                    showAiAnalyze();
                }
            }
        }
        // Logged after the AI step and whether or not the option was null; a null option
        // serialises without stopping the fill below.
        log.info("cardOption:" + SerializationUtils.toJsonString(cardOption));
        //读取缓存
        PbdCheckItemDisplayInfo checkResultItemDisplayInfo = getCheckItemDisplayInfo();
        // With no cached JSON the card is left as created, with no field, combo or colour set.
        if(checkResultItemDisplayInfo != null){
            //填充
            fillCard(checkResultItemDisplayInfo);
        }
    }

    private void showAiAnalyze() {
        // Opens pbd_ai_analyze inside the FLEX_AI_ANALYZE container instead of a new window, so
        // the container must exist on this card's form.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pbd_ai_analyze");
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey(FLEX_AI_ANALYZE);
        getView().showForm(fsp);
    }

    /**
     * 获取监控明细结果实体
     * @return PbdCheckItemDisplayInfo 监控明细结果实体
     */
    protected PbdCheckItemDisplayInfo getCheckItemDisplayInfo() {
        //读取缓存
        String checkItemDisplayInfoJson = getPageCache().get(PbdCardThresholdPlugin.CACHE_DISPLAY_DATA);
        // Blank or missing cache yields null, and every caller checks for null before using the
        // result.
        if(StringUtils.isNotBlank(checkItemDisplayInfoJson)){
            //解析缓存
            return PbdMonitorModelBuilder.parseCheckItemDisplayInfo(checkItemDisplayInfoJson);
        }
        return null;
    }

    /**
     * 填充卡片
     * @param checkItemDisplayInfo checkItemDisplayInfo
     */
    protected void fillCard(PbdCheckItemDisplayInfo checkItemDisplayInfo) {
        // Both "reason" and "confirmreason" receive the confirm reason, so the editable reason
        // field starts from the last confirmed text.
        this.getModel().setValue("name", checkItemDisplayInfo.getCheckItemName());
        // The result name, combo value and header colour all depend on getResultDisplayInfo; when
        // it is null those fields keep their previous values.
        if(checkItemDisplayInfo.getResultDisplayInfo() != null){
            this.getModel().setValue("checkresult", checkItemDisplayInfo.getResultDisplayInfo().getCheckResultName());
            this.getModel().setValue("combo", String.valueOf(checkItemDisplayInfo.getResultDisplayInfo().getCheckResultId()));
        }
        this.getModel().setValue("conditiondesc", checkItemDisplayInfo.getFilterConditionDesc());
        this.getModel().setValue("reason", checkItemDisplayInfo.getConfirmReason());
        this.getModel().setValue("confirmuser", checkItemDisplayInfo.getConfirmUserId());
        this.getModel().setValue("confirmtime", checkItemDisplayInfo.getConfirmTime());
        this.getModel().setValue("confirmreason", checkItemDisplayInfo.getConfirmReason());
        // The card is editable only while no confirm reason exists; once adjust stores one, "edit"
        // turns false until the "edit" operation sets it again.
        this.getModel().setValue("edit", StringUtils.isBlank(checkItemDisplayInfo.getConfirmReason()));
        //填充调整结果
        fillCombo(checkItemDisplayInfo);
        // The colour step runs only when the model has no "detailresult" property, so a form that
        // has that field never gets the result colour or header style from here.
        if(this.getModel().getProperty("detailresult") == null && checkItemDisplayInfo.getResultDisplayInfo() != null) {
            //改变颜色
            changeColor(checkItemDisplayInfo.getResultDisplayInfo().getDisplayColor());
        }
    }

    /**
     * 改变颜色
     * @param displayColor displayColor
     */
    private void changeColor(String displayColor){
        //结果字体颜色
        Map<String, Object> uiParam = new HashMap<>();
        // "fc" sets the font colour of the checkresult control to the display colour string
        // exactly as given.
        uiParam.put("fc",displayColor);
        this.getView().updateControlMetadata("checkresult", uiParam);
        //头部背景样式
        Map<String, Object> customUiParam = new HashMap<>();

        // Each of the five known colour codes selects its own fixed cstyles value for the header;
        // matching uses StringUtils.equals on the exact string, so a code in other letter case or
        // an unknown colour leaves the map empty.
        if (StringUtils.equals("#FB2323", displayColor)) {
            customUiParam.put("cstyles", "eyJ0eXBlIjowLCJjb250ZW50IjoiLyoqIFxuICog5qC35L6LXG4gKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5XjgIJcbiAqIOW9k+WJjeWFg+e0oOeahGNsYXNzTmFtZeS9v+eUqCBcIiRcIiDku6Pmm7/vvIzkuI3mlK/mjIHoh6rlrprkuYnlhYPntKBjbGFzc05hbWXjgIJcbiAqIOebruWJjeaPkOS+m+S4ieS4quagt+adv++8jOaJk+W8gOazqOmHiuWNs+WPr+S9v+eUqOOAglxuICog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S644CCXG4gKiDlpoLpnIDkvb/nlKjlubPlj7DkuLvpopjoibLvvIzlj6/ku6Xkvb/nlKgndGhlbWVDb2xvcifmnaXku6PmjIfjgIJcbiAqL1xuLyoqXG4gKiDlvZPliY3lhYPntKDog4zmma/popzoibLot5/pmo/kuLvpopjoibLjgIJcbiAqL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbi8qKlxuICog5L+u5pS55b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy44CCXG4gKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oGhvdmVy5pWI5p6c44CCXG7CoCovXG4vKipcbiQ6aG92ZXIge1xuwqDCoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4qL1xuLyoqXG4gKiDkv67mlLnlvZPliY3lhYPntKDkuLpkaXbmoIfnrb7lrZDlhYPntKDjgIJcbiAqL1xuXG4kIHtcbsKgYmFja2dyb3VuZDogbGluZWFyLWdyYWRpZW50KDI2NC4yZGVnLCByZ2JhKDI1MSwgMzUsIDM1LCAwLjA0KSA1LjYyJSwgcmdiYSgyNTUsIDI1NSwgMjU1LCAwKSA5NS4zOSUpO1xuwqB9XG4ifQ==");
        }
        if (StringUtils.equals("#FF5F1F", displayColor)) {
            customUiParam.put("cstyles", "eyJ0eXBlIjowLCJjb250ZW50IjoiLyoqIFxuICog5qC35L6LXG4gKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5XjgIJcbiAqIOW9k+WJjeWFg+e0oOeahGNsYXNzTmFtZeS9v+eUqCBcIiRcIiDku6Pmm7/vvIzkuI3mlK/mjIHoh6rlrprkuYnlhYPntKBjbGFzc05hbWXjgIJcbiAqIOebruWJjeaPkOS+m+S4ieS4quagt+adv++8jOaJk+W8gOazqOmHiuWNs+WPr+S9v+eUqOOAglxuICog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S644CCXG4gKiDlpoLpnIDkvb/nlKjlubPlj7DkuLvpopjoibLvvIzlj6/ku6Xkvb/nlKgndGhlbWVDb2xvcifmnaXku6PmjIfjgIJcbiAqL1xuLyoqXG4gKiDlvZPliY3lhYPntKDog4zmma/popzoibLot5/pmo/kuLvpopjoibLjgIJcbiAqL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbi8qKlxuICog5L+u5pS55b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy44CCXG4gKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oGhvdmVy5pWI5p6c44CCXG7CoCovXG4vKipcbiQ6aG92ZXIge1xuwqDCoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4qL1xuLyoqXG4gKiDkv67mlLnlvZPliY3lhYPntKDkuLpkaXbmoIfnrb7lrZDlhYPntKDjgIJcbiAqL1xuXG4kIHtcbsKgYmFja2dyb3VuZDogbGluZWFyLWdyYWRpZW50KDI2NC4yZGVnLCByZ2JhKDI1NSwgOTUsIDMxLCAwLjA0KSA1LjYyJSwgcmdiYSgyNTUsIDI1NSwgMjU1LCAwKSA5NS4zOSUpO1xuwqB9XG4ifQ==");
        }
        if (StringUtils.equals("#FF991C", displayColor)) {
            customUiParam.put("cstyles", "eyJ0eXBlIjowLCJjb250ZW50IjoiLyoqIFxuICog5qC35L6LXG4gKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5XjgIJcbiAqIOW9k+WJjeWFg+e0oOeahGNsYXNzTmFtZeS9v+eUqCBcIiRcIiDku6Pmm7/vvIzkuI3mlK/mjIHoh6rlrprkuYnlhYPntKBjbGFzc05hbWXjgIJcbiAqIOebruWJjeaPkOS+m+S4ieS4quagt+adv++8jOaJk+W8gOazqOmHiuWNs+WPr+S9v+eUqOOAglxuICog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S644CCXG4gKiDlpoLpnIDkvb/nlKjlubPlj7DkuLvpopjoibLvvIzlj6/ku6Xkvb/nlKgndGhlbWVDb2xvcifmnaXku6PmjIfjgIJcbiAqL1xuLyoqXG4gKiDlvZPliY3lhYPntKDog4zmma/popzoibLot5/pmo/kuLvpopjoibLjgIJcbiAqL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbi8qKlxuICog5L+u5pS55b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy44CCXG4gKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oGhvdmVy5pWI5p6c44CCXG7CoCovXG4vKipcbiQ6aG92ZXIge1xuwqDCoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4qL1xuLyoqXG4gKiDkv67mlLnlvZPliY3lhYPntKDkuLpkaXbmoIfnrb7lrZDlhYPntKDjgIJcbiAqL1xuXG4kIHtcbsKgYmFja2dyb3VuZDogbGluZWFyLWdyYWRpZW50KDI2NC4yZGVnLCByZ2JhKDI1NSwgMTUzLCAyOCwgMC4wNCkgNS42MiUsIHJnYmEoMjU1LCAyNTUsIDI1NSwgMCkgOTUuMzklKTtcbsKgfVxuIn0=");
        }
        if (StringUtils.equals("#1BA854", displayColor)) {
            customUiParam.put("cstyles", "eyJ0eXBlIjowLCJjb250ZW50IjoiLyoqIFxuICog5qC35L6LXG4gKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5XjgIJcbiAqIOW9k+WJjeWFg+e0oOeahGNsYXNzTmFtZeS9v+eUqCBcIiRcIiDku6Pmm7/vvIzkuI3mlK/mjIHoh6rlrprkuYnlhYPntKBjbGFzc05hbWXjgIJcbiAqIOebruWJjeaPkOS+m+S4ieS4quagt+adv++8jOaJk+W8gOazqOmHiuWNs+WPr+S9v+eUqOOAglxuICog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S644CCXG4gKiDlpoLpnIDkvb/nlKjlubPlj7DkuLvpopjoibLvvIzlj6/ku6Xkvb/nlKgndGhlbWVDb2xvcifmnaXku6PmjIfjgIJcbiAqL1xuLyoqXG4gKiDlvZPliY3lhYPntKDog4zmma/popzoibLot5/pmo/kuLvpopjoibLjgIJcbiAqL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbi8qKlxuICog5L+u5pS55b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy44CCXG4gKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oGhvdmVy5pWI5p6c44CCXG7CoCovXG4vKipcbiQ6aG92ZXIge1xuwqDCoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4qL1xuLyoqXG4gKiDkv67mlLnlvZPliY3lhYPntKDkuLpkaXbmoIfnrb7lrZDlhYPntKDjgIJcbiAqL1xuXG4kIHtcbsKgYmFja2dyb3VuZDogbGluZWFyLWdyYWRpZW50KDI2NC4yZGVnLCByZ2JhKDI3LCAxNjgsIDg0LCAwLjA0KSA1LjYyJSwgcmdiYSgyNTUsIDI1NSwgMjU1LCAwKSA5NS4zOSUpO1xuwqB9XG4ifQ==");
        }
        if (StringUtils.equals("#666666", displayColor)) {
            customUiParam.put("cstyles", "eyJ0eXBlIjowLCJjb250ZW50IjoiLyoqIFxuICog5qC35L6LXG4gKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5XjgIJcbiAqIOW9k+WJjeWFg+e0oOeahGNsYXNzTmFtZeS9v+eUqCBcIiRcIiDku6Pmm7/vvIzkuI3mlK/mjIHoh6rlrprkuYnlhYPntKBjbGFzc05hbWXjgIJcbiAqIOebruWJjeaPkOS+m+S4ieS4quagt+adv++8jOaJk+W8gOazqOmHiuWNs+WPr+S9v+eUqOOAglxuICog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S644CCXG4gKiDlpoLpnIDkvb/nlKjlubPlj7DkuLvpopjoibLvvIzlj6/ku6Xkvb/nlKgndGhlbWVDb2xvcifmnaXku6PmjIfjgIJcbiAqL1xuLyoqXG4gKiDlvZPliY3lhYPntKDog4zmma/popzoibLot5/pmo/kuLvpopjoibLjgIJcbiAqL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbi8qKlxuICog5L+u5pS55b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy44CCXG4gKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oGhvdmVy5pWI5p6c44CCXG7CoCovXG4vKipcbiQ6aG92ZXIge1xuwqDCoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4qL1xuLyoqXG4gKiDkv67mlLnlvZPliY3lhYPntKDkuLpkaXbmoIfnrb7lrZDlhYPntKDjgIJcbiAqL1xuXG4kIHtcbsKgYmFja2dyb3VuZDogbGluZWFyLWdyYWRpZW50KDI2NC4yZGVnLCByZ2JhKDEwMiwgMTAyLCAxMDIsIDAuMDQpIDUuNjIlLCByZ2JhKDI1NSwgMjU1LCAyNTUsIDApIDk1LjM5JSlcbsKgfVxuIn0=");
        }
        // Sent even when customUiParam is empty, which is the case for any colour other than the
        // five listed above.
        this.getView().updateControlMetadata("flex_head", customUiParam);
    }

    /**
     * 填充combo
     * @param checkItemDisplayInfo 监控明细结果实体
     */
    private void fillCombo(PbdCheckItemDisplayInfo checkItemDisplayInfo) {
        // The combo choices are rebuilt from getResultComboList on every fill, in list order, with
        // the result id as text for the value; fillCard sets the "combo" value in the same string
        // form.
        ComboEdit combo = (ComboEdit)this.getControl("combo");
        // Sized from the result list, which this loop reads without a null check.
        List<ComboItem> comboItems = new ArrayList<>(checkItemDisplayInfo.getResultComboList().size());
        for (PbdCheckResultDisplayInfo checkResultDisplayInfo : checkItemDisplayInfo.getResultComboList()) {
            ComboItem comboItem = new ComboItem(new LocaleString(checkResultDisplayInfo.getCheckResultName()),
                    String.valueOf(checkResultDisplayInfo.getCheckResultId()));
            // A duplicate result id in the list produces two combo items with the same value.
            comboItems.add(comboItem);
        }
        combo.setComboItems(comboItems);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // Blank covers both null and whitespace-only input, so the adjust operation is cancelled
        // and the tip shown before afterDoOperation can run its save.
        if ("adjust".equals(op.getOperateKey()) && StringUtils.isBlank(this.getModel().getValue("reason"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写调整说明。", "PbdCardThresholdPlugin_0", "scm-pbd-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("adjust".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Adjust works on the cached display data; with nothing cached the operation ends here
            // without touching the stored bill.
            PbdCheckItemDisplayInfo checkResultItemDisplayInfo = getCheckItemDisplayInfo();
            if(checkResultItemDisplayInfo != null){
                String confirmReason = (String) this.getModel().getValue("reason");
                long confirmUserId = RequestContext.get().getCurrUserId();
                Date confirmTime = new Date();
                // The combo value is the result id in string form, set by fillCard or chosen from
                // the items built in fillCombo.
                Long confirmResultId = Long.valueOf((String)this.getModel().getValue("combo"));
                // The stored reason joins three lines with newlines: the typed text, the current
                // user id and the confirm time formatted as yyyy-MM-dd HH:mm:ss.
                String reason = StringUtils.join(Arrays.asList(confirmReason, String.valueOf(confirmUserId),
                        DateUtil.date2strByLocalDateTime(confirmTime, "yyyy-MM-dd HH:mm:ss")).toArray(), "\n");
                checkResultItemDisplayInfo.setReason(reason);
                checkResultItemDisplayInfo.setConfirmTime(confirmTime);
                checkResultItemDisplayInfo.setConfirmUserId(confirmUserId);
                // The loop has no break, so if ids repeat the last match wins; with no match the
                // previous result display info is kept even though confirmResultId is still saved
                // below.
                for (PbdCheckResultDisplayInfo checkResultDisplayInfo : checkResultItemDisplayInfo.getResultComboList()) {
                    if (checkResultDisplayInfo.getCheckResultId().equals(confirmResultId)) {
                        checkResultItemDisplayInfo.setResultDisplayInfo(checkResultDisplayInfo);
                    }
                }
                checkResultItemDisplayInfo.setConfirmReason(confirmReason);
                // The cache is rewritten before fillCard so a later showCard or viewdetail sees
                // the adjusted result rather than the original custom parameter.
                getPageCache().put(CACHE_DISPLAY_DATA, JSONObject.toJSONString(checkResultItemDisplayInfo));
                fillCard(checkResultItemDisplayInfo);
                // updateView pushes the values set by fillCard to the client in this same request.
                this.getView().updateView();
                DynamicObject monitorResultDyn = BusinessDataServiceHelper.loadSingle(checkResultItemDisplayInfo.getMonitorResultId(),
                        "pbd_monitor_result");
                if(monitorResultDyn != null){
                    DynamicObjectCollection entryCol = monitorResultDyn.getDynamicObjectCollection("entryentity");
                    // With no entries the bill is neither changed nor saved and the parent form is
                    // not refreshed.
                    if(!entryCol.isEmpty()){
                        for (DynamicObject entry : entryCol) {
                            // Only the first entry whose check item id matches is updated; if none
                            // matches, the bill is still saved unchanged.
                            if(entry.getLong("checkitem_id") == checkResultItemDisplayInfo.getCheckItemId()){
                                entry.set("reason", reason);
                                entry.set("confirmresult_id", confirmResultId);
                                break;
                            }
                        }
                        log.info("调整结果更新");
                        SaveServiceHelper.update(monitorResultDyn);
                        // The parent is refreshed only when this card is shown inside
                        // pbd_monitor_res_display; sendFormAction is needed so the actions from
                        // the parent's operation reach its client.
                        if (this.getView().getParentView() != null && StringUtils.equals(this.getView().getParentView().getFormShowParameter().getFormId(), "pbd_monitor_res_display")) {
                            this.getView().getParentView().invokeOperation("showcheckresultdisplayinfo");
                            this.getView().sendFormAction(this.getView().getParentView());
                        }
                    }
                }
            }
        }
        if ("edit".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Reopens the card for editing after a confirmed adjust had set "edit" to false in
            // fillCard.
            this.getModel().setValue("edit", true);
        }
        if ("viewdetail".equals(afterDoOperationEventArgs.getOperateKey())) {
            PbdCheckItemDisplayInfo checkItemDisplayInfo = getCheckItemDisplayInfo();
            if (checkItemDisplayInfo != null) {
                // The two type checks are separate ifs, so a check item type matching neither
                // constant opens no form.
                if (PbdCheckItemTypeEnum.THRESHOLD_CHECK.getVal().equals(checkItemDisplayInfo.getCheckItemType())) {
                    FormShowParameter fsp = new FormShowParameter();
                    // The threshold condition opens in a locked large-text editor with the raw
                    // condition JSON, its description, and the checkFormId read from that JSON as
                    // the filter grid form.
                    fsp.setFormId("pbd_largertextedit_fg");
                    fsp.setCustomParam("largeTextValue", checkItemDisplayInfo.getFilterConditionJson());
                    fsp.setCustomParam("desc", checkItemDisplayInfo.getFilterConditionDesc());
                    fsp.setCaption(ResManager.loadKDString("触发条件", "PbdCheckItemEdit_1", "scm-pbd-formplugin", new Object[0]));
                    // The condition JSON is parsed as a map here only to read checkFormId; the
                    // value passed as filterGridFormId is null when the key is absent.
                    Map<String, Object> filterCondition = SerializationUtils.fromJsonString(checkItemDisplayInfo.getFilterConditionJson(), Map.class);
                    fsp.setCustomParam("filterGridFormId", filterCondition.get("checkFormId"));
                    fsp.setCustomParam("lock", Boolean.TRUE);
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    getView().showForm(fsp);
                }
                if (PbdCheckItemTypeEnum.INDICATOR_CHECK.getVal().equals(checkItemDisplayInfo.getCheckItemType())) {
                    FormShowParameter fsp = new FormShowParameter();
                    // An indicator condition is shown as a formula in view status, with the
                    // indicator variables passed as a serialised tree for the formula form.
                    fsp.setFormId("pbd_formula");
                    fsp.setCustomParam("caption", ResManager.loadKDString("触发条件", "PbdCheckItemEdit_1", "scm-pbd-formplugin", new Object[0]));
                    fsp.setCustomParam("formula", checkItemDisplayInfo.getFilterConditionJson());
                    fsp.setStatus(OperationStatus.VIEW);
                    fsp.setCustomParam("treenodes", SerializationUtils.toJsonString(createTreeNodeByIndicators(checkItemDisplayInfo.getCheckResultDetailDisplayInfoList())));
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    getView().showForm(fsp);
                }
            }
        }
    }
    /**
     * 根据指标构建触发条件变量树
     *
     * @return Object treenodes
     */
    private Object createTreeNodeByIndicators(List<PbdCheckResultDetailDisplayInfo> checkResultDetailDisplayInfoList) {
        // The root has an empty parent id and id "1"; children take their parent id from it, so
        // changing the root id keeps the tree consistent.
        TreeNode rootNode = new TreeNode("", "1", ResManager.loadKDString("触发条件变量", "PbdCardThresholdPlugin_1",
                "scm-pbd-formplugin", new Object[0]));
        rootNode.setIsOpened(true);
        for (PbdCheckResultDetailDisplayInfo entry : checkResultDetailDisplayInfoList) {
            String indicatorNumber = entry.getIndicatorResult().getIndicatorNumber();
            // Detail rows without an indicator number are skipped; a row whose getIndicatorResult
            // is null is not guarded here.
            if (indicatorNumber == null) {
                continue;
            }
            // The indicator number serves as the node id, so two rows with the same number give
            // two children with the same id.
            TreeNode childNode = new TreeNode(rootNode.getId(), indicatorNumber, entry.getIndicatorResult().getIndicatorName());
            rootNode.addChild(childNode);
        }
        // The tree is returned as a single root node, not a list; the caller serialises it as the
        // "treenodes" parameter.
        return rootNode;
    }
}
