/*
 * Shows one stored monitoring result as a form, with header fields, a strip of colored
 * check-result tiles, an optional head card and one embedded card form per check item. The current
 * result id lives in the monitorresultid field, and renderView rebuilds every area from the
 * display model built for that id and the dimvalueid field. Each dynamic area records the keys of
 * the controls it added in the page cache, so the next render deletes them before adding new ones.
 * The switch operation opens a modal whose close callback resets the ids and renders again. The
 * redo operation reruns monitoring on the target bill, shows the new result, and passes the new
 * control result to the parent page whose id was cached at open time.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.card.builder.PbdCardModelBuilder;
import kd.scm.pbd.business.card.model.PbdCardComp;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.model.PbdCheckItemDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckResultDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlParam;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlResult;
import kd.scm.pbd.business.monitor.model.PbdMonitorResDisplayModel;
import kd.scm.pbd.business.monitor.model.PbdMonitorResSwitchInfo;
import kd.scm.pbd.business.monitor.service.PbdMonitorService;

/**
 * 监控结果展示插件
 */
public class PbdMonitorResDisplayPlugin extends AbstractFormPlugin {

    /**
     * 监控方案切换关闭回调标识 cb_switch
     */
    private static final String CB_SWITCH = "cb_switch";

    /**
     * 检查结果展示信息分录 flex 的 id key
     */
    private static final String CACHE_CHECK_RESULT_FLEX_KEYS = "cache_check_result_flex_keys";

    /**
     * 检查项展示组件分录 flex 的 id key
     */
    private static final String CACHE_CHECK_ITEM_FLEX_KEYS = "cache_check_item_flex_keys";

    /**
     * 分隔符 ,
     */
    private static final String COMMA = ",";

    /**
     * 检查结果 采用的 flex 模板 id
     */
    private static final String ITEM_FLEX_TPL_ID = "cuq7tqVbxdtoTevEqv";

    /**
     * Entry point on open, with two modes. A single monitorResultId parameter wins and returns
     * early, so in that mode parentPageId and dimValueId are neither read nor cached. Otherwise a
     * JSON list of ids is expected. When that list is blank, no field is set and nothing is
     * rendered.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // 获取监控结果id，根据监控结果id获取数据
        Object monitorResultId = showParameter.getCustomParam("monitorResultId");
        if (monitorResultId != null) {
            // Setting the field before renderView matters, because getMonitorResDisplayModel reads
            // the id back from the model rather than taking it as an argument.
            this.getModel().setValue("monitorresultid", monitorResultId);
            // 渲染页面
            this.renderView();
            return;
        }
        // 监控结果id集合，根据监控结果id集合获取数据
        String monitorResultIdsJson = (String) showParameter.getCustomParam("monitorResultIds");

        String parentPageId = (String) showParameter.getCustomParam("parentPageId");
        if (StringUtils.isNotBlank(parentPageId)) {
            // Cached so that handleRedo can find the parent view later. Without it, redo still
            // reruns monitoring but skips the parent update.
            this.getPageCache().put("parentPageId", parentPageId);
        }

        if (StringUtils.isNotBlank(monitorResultIdsJson)) {
            // 监控结果id集合，缓存
            this.getView().getPageCache().put("monitorResultIds", monitorResultIdsJson);
            // The raw JSON is cached above so that the switch operation can rebuild the same list
            // for the switch dialog. Only the first id is shown now.
            List<Long> monitorResultIds = SerializationUtils.fromJsonString(monitorResultIdsJson, List.class);
            // 默认 取第一个监控结果
            if (!ObjectUtils.isEmpty(monitorResultIds)) {
                this.getModel().setValue("monitorresultid", monitorResultIds.get(0));
            }

            // The dimension value comes from the opening parameters, and the display model builder
            // receives it together with the result id.
            Object dimValueId = getDimValueIdFromParam();
            if (dimValueId != null) {
                this.getModel().setValue("dimvalueid", dimValueId);
            }
            // 渲染页面
            this.renderView();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // vector_close is the only control given a click listener here, so click only has to
        // handle that key.
        this.addClickListeners("vector_close");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("vector_close".equals(control.getKey())) {
            this.getView().close();
        }
    }

    /**
     * 获取 监控结果展示模型
     */
    private PbdMonitorResDisplayModel getMonitorResDisplayModel() {
        // Starts from an empty model so callers get a non-null object when the id is 0.
        // renderView's null check therefore only matters when the builder itself returns null.
        PbdMonitorResDisplayModel resDisplayModel = new PbdMonitorResDisplayModel();
        Long monitorResultId = (Long) this.getModel().getValue("monitorresultid");
        // An id of 0 means no result has been chosen yet. No lookup is made, and the empty model
        // is returned.
        if (monitorResultId != 0L) {
            resDisplayModel = PbdMonitorModelBuilder.getMonitorResDisplayModelByResultId(monitorResultId, this.getModel().getValue("dimvalueid"));
        }
        return resDisplayModel;
    }

    /**
     * 渲染页面
     */
    private void renderView() {
        // 获取监控结果展示模型
        PbdMonitorResDisplayModel resDisplayModel = this.getMonitorResDisplayModel();

        // 展示模型不为空才往下走
        if (resDisplayModel != null) {
            // 填充头部信息
            this.getModel().setValue("schemename", resDisplayModel.getMonitorSchemeName());
            // Header values are copied straight from the model. The three dynamic areas below are
            // then rebuilt in a fixed order: check-result strip, head card, check-item cards. The
            // head card's controls are added to flex_content before the check-item cards are.
            this.getModel().setValue("updatetime", resDisplayModel.getUpdateTime());
            this.getModel().setValue("dimvaluename", resDisplayModel.getDimValueName());

            // 展示检查结果分录信息
            this.showCheckResultDisplayInfo(resDisplayModel.getCheckResultDisplayInfoList());

            // 展示头部卡片
            this.showHeadCardDisplayInfo(resDisplayModel);

            // 展示检查项卡片
            this.showCheckItemDisplayInfo(resDisplayModel.getCheckItemDisplayInfos());
        }
    }

    /**
     * 展示头部卡片
     */
    private void showHeadCardDisplayInfo(PbdMonitorResDisplayModel resDisplayModel) {
        // Without head card data the previously added head card is left in place, unlike the
        // disabled case below, which removes it.
        if (resDisplayModel.getHeadCardCompData() == null) {
            return;
        }

        Container headCardContainer = (Container) this.getControl("flex_content");

        // The key list stored by the previous render is read once. Both the disabled branch and
        // the rebuild branch use it to delete old controls.
        String cacheHeadCardFlexKeys = this.getPageCache().get("cache_head_card_flex_keys");
        // 检查是否开启了头部卡片展示
        if (!resDisplayModel.getHeadCardCompData().getHeadCardShow()) {
            // 关闭头部卡片展示的时候，检查缓存中是否有 head card flex，有则移除
            if (StringUtils.isNotBlank(cacheHeadCardFlexKeys)) {
                headCardContainer.deleteControls(cacheHeadCardFlexKeys.split(COMMA));
                this.getPageCache().remove("cache_head_card_flex_keys");
            }
            return;
        }
        // At most one head card is built, hence the capacity of 1.
        List<Map<String, Object>> items = new ArrayList<>(1);
        List<String> headCardFlexKeys = new ArrayList<>();
        Long compId = resDisplayModel.getHeadCardCompData().getHeadCardCompId();
        // The component is looked up before the old card is removed. If it is not found, the old
        // card is still deleted and nothing new is added.
        PbdCardComp cardComp = PbdCardModelBuilder.getCardCompById(compId);

        // 移除之前加载的头部卡片，由当前结果重新加载
        if (StringUtils.isNotBlank(cacheHeadCardFlexKeys)) {
            headCardContainer.deleteControls(cacheHeadCardFlexKeys.split(COMMA));
        }

        if (cardComp != null) {
            // 创建flex
            FlexPanelAp flexPanelAp = new FlexPanelAp();
            // The key embeds the component id, for example compId 123 gives head_card_123. It is
            // both the flex id and the target the card form opens into.
            String targetKey = "head_card_" + compId;
            flexPanelAp.setShrink(0);
            flexPanelAp.setGrow(0);
            flexPanelAp.setId(targetKey);
            flexPanelAp.setKey(targetKey);
            headCardFlexKeys.add(targetKey);
            // Shrink and grow are 0 so the card keeps its own size inside flex_content. The inline
            // style below fixes its height at 300px.
            items.add(flexPanelAp.createControl());

            // 显示 卡片表单
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(cardComp.getCardFormId());
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            fsp.getOpenStyle().setTargetKey(targetKey);
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("300px");
            fsp.getOpenStyle().setInlineStyleCss(styleCss);
            // The whole display model is serialized for the head card, so that card form can draw
            // on any result data, not only one check item.
            fsp.setCustomParam("CardDisplayData", PbdMonitorModelBuilder.monitorResDisplayModel2Json(resDisplayModel));
            fsp.setCustomParam("HeadCardTitle", cardComp.getCardName());
            this.getView().showForm(fsp);
        }

        // This runs even when cardComp is null. In that case it stores an empty string, so a later
        // call has no head card to remove.
        this.getPageCache().put("cache_head_card_flex_keys", StringUtils.join(headCardFlexKeys.toArray(), COMMA));
        headCardContainer.addControls(items);
    }


    /**
     * 展示检查项卡片
     *
     * @param checkItemDisplayInfos 检查项展示模型
     */
    private void showCheckItemDisplayInfo(List<PbdCheckItemDisplayInfo> checkItemDisplayInfos) {
        // The capacity is size shifted left by 2, so 3 check items give an initial map capacity of
        // 12. Only the capacity changes; the contents do not.
        Map<Long, PbdCardComp> cardCompId2CompMap = new HashMap<>(checkItemDisplayInfos.size() << 2);
        List<Long> cardCompIds = new ArrayList<>(checkItemDisplayInfos.size());
        // 提取 检查项展示模型中的卡片组件ID
        for (PbdCheckItemDisplayInfo checkItemDisplayInfo : checkItemDisplayInfos) {
            if (checkItemDisplayInfo.getCardCompIds() != null) {
                cardCompIds.addAll(checkItemDisplayInfo.getCardCompIds());
            }
        }
        // 使用卡片组件ID ，去获取卡片组件（单据），设置进当前组件id 和 卡片组件map中的映射
        List<PbdCardComp> cardComps = PbdCardModelBuilder.getCardComps(cardCompIds);
        // All component ids are gathered first and fetched in one getCardComps call. Each row then
        // reads from this map instead of querying one by one.
        for (PbdCardComp cardComp : cardComps) {
            cardCompId2CompMap.put(cardComp.getCardCompId(), cardComp);
        }
        // 找到内容 flex 容器
        Container flexContent = (Container) this.getControl("flex_content");

        String cacheCheckItemFlexKeys = this.getPageCache().get(CACHE_CHECK_ITEM_FLEX_KEYS);
        // 从容器中移除之前加载的检查项卡片
        if (StringUtils.isNotBlank(cacheCheckItemFlexKeys)) {
            // Old check-item flexes are removed by their cached keys before new ones are added.
            // Without this, each render would stack another set of cards in flex_content.
            flexContent.deleteControls(cacheCheckItemFlexKeys.split(COMMA));
        }
        List<Map<String, Object>> items = new ArrayList<>(checkItemDisplayInfos.size());
        List<String> checkItemFlexKeys = new ArrayList<>(checkItemDisplayInfos.size());

        // 遍历展示模型，加载单据
        for (int i = 0; i < checkItemDisplayInfos.size(); i++) {
            PbdCheckItemDisplayInfo checkItemDisplayInfo = checkItemDisplayInfos.get(i);
            // isFirst and isLast count every row, including rows later skipped for lacking a card.
            // If the last row has no card, no card gets the rounded bottom corners.
            boolean isFirst = i == 0;
            boolean isLast = i == checkItemDisplayInfos.size() - 1;
            List<Long> compIds = checkItemDisplayInfo.getCardCompIds();
            if (!ObjectUtils.isEmpty(compIds)) {
                // A copy is taken so that removing the first id does not change the list held by
                // the display info. The first id is the main card, and the rest become related
                // cards.
                List<Long> tempCompIds = new ArrayList<>(compIds);
                // 取第一个 卡片组件 ID
                Long compId = tempCompIds.remove(0);
                PbdCardComp cardComp = cardCompId2CompMap.get(compId);
                List<PbdCardComp> relatedCardComps = new ArrayList<>(tempCompIds.size());
                // 取其他的 卡片组件 ID
                for (Long relatedCompId : tempCompIds) {
                    PbdCardComp relatedCardComp = cardCompId2CompMap.get(relatedCompId);
                    if (relatedCardComp != null) {
                        relatedCardComps.add(relatedCardComp);
                    }
                }
                // Rows whose main component is missing from the fetched map get no flex and no
                // form, and their related cards are dropped too.
                if (cardComp != null) {
                    // 创建 flex 容器
                    FlexPanelAp flexPanelAp = new FlexPanelAp();
                    // Two check items may show the same card component, so the row index keeps the
                    // keys apart.
                    String targetKey = "flex_" + compId + "_" + i;
                    flexPanelAp.setId(targetKey);
                    flexPanelAp.setKey(targetKey);
                    checkItemFlexKeys.add(targetKey);
                    flexPanelAp.setShrink(0);
                    flexPanelAp.setGrow(0);
                    flexPanelAp.setBackColor("white");
                    // With a single row both flags are true and the later call wins, so the radius
                    // ends as 0 0 8px 8px.
                    if (isFirst){
                        flexPanelAp.setRadius("8px 8px 0 0");
                    }
                    if (isLast){
                        flexPanelAp.setRadius("0 0 8px 8px");
                    }
                    items.add(flexPanelAp.createControl());

                    // 显示 卡片表单
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId(cardComp.getCardFormId());
                    fsp.getOpenStyle().setShowType(ShowType.InContainer);
                    fsp.getOpenStyle().setTargetKey(targetKey);
                    // Each card form receives its own component, the serialized check item, and
                    // the related components as JSON strings. isLast is passed so the card can
                    // style itself as the final row.
                    fsp.setCustomParam("isLast",isLast);
                    fsp.setCustomParam("cardComp", JSON.toJSONString(cardComp));
                    fsp.setCustomParam("customDisplayData", PbdMonitorModelBuilder.checkItemDisplayInfo2Json(checkItemDisplayInfo));
                    fsp.setCustomParam("cacheRelatedCardComps", JSON.toJSONString(relatedCardComps));
                    this.getView().showForm(fsp);
                }
            }
        }

        // The key list is overwritten, not appended to. If no card was built, it stores an empty
        // string and the next render deletes nothing.
        this.getView().getPageCache().put(CACHE_CHECK_ITEM_FLEX_KEYS, StringUtils.join(checkItemFlexKeys.toArray(), COMMA));
        flexContent.addControls(items);
    }

    /**
     * 展示检查结果信息
     *
     * @param checkResultDisplayInfoList 检查结果展示信息
     */
    private void showCheckResultDisplayInfo(List<PbdCheckResultDisplayInfo> checkResultDisplayInfoList) {
        // 找到检查结果 flex 容器
        Container resultFlexContainer = (Container) this.getControl("flexpanelap2112");

        // The strip lives in its own container, flexpanelap2112, and tracks keys under its own
        // cache entry, so it can be rebuilt alone by the showcheckresultdisplayinfo operation.
        String cacheCheckResultFlexKeys = this.getView().getPageCache().get(CACHE_CHECK_RESULT_FLEX_KEYS);
        // 从容器中移除之前加载的检查结果模版
        if (StringUtils.isNotBlank(cacheCheckResultFlexKeys)) {
            resultFlexContainer.deleteControls(cacheCheckResultFlexKeys.split(COMMA));
        }

        // 获取 FlexPanelAp 类型模板
        FormMetadata formMetaData = MetaDataUtil.getFormMetaData("pbd_monitor_res_display");
        // The template is an item of this form's own metadata, pbd_monitor_res_display, identified
        // by ITEM_FLEX_TPL_ID. Its child labels are reused for each tile.
        FlexPanelAp itemFlexTpl = (FlexPanelAp) formMetaData.getItem(ITEM_FLEX_TPL_ID);

        // flex 模版集合初始化，关联集合初始化
        List<Map<String, Object>> controls = new ArrayList<>(checkResultDisplayInfoList.size());
        List<String> checkResultFlexKeys = new ArrayList<>(checkResultDisplayInfoList.size());

        // 遍历检查结果，按模版加载
        for (PbdCheckResultDisplayInfo checkResultDisplayInfo : checkResultDisplayInfoList) {
            // 通过模板加载新的 flex
            FlexPanelAp itemFlexAp = JSONObject.parseObject(JSONObject.toJSONString(itemFlexTpl), FlexPanelAp.class);
            // 移除控件
            itemFlexAp.getItems().clear();

            // 设置 flex key
            String key = "flex_" + checkResultDisplayInfo.getCheckResultId();
            // A JSON round trip above makes a separate copy per tile. Clearing its items and
            // setting the key flex_ plus the check result id (for example flex_7) does not alter
            // the template.
            itemFlexAp.setId(key);
            itemFlexAp.setKey(key);

            // 收集 flex key
            checkResultFlexKeys.add(key);

            // 设置背景色以及前景色
            if (StringUtils.isNotBlank(checkResultDisplayInfo.getDisplayColor())) {
                // Two hex digits are appended to the display color as transparency. For #E53935
                // the background becomes #E539350F and the text uses #E53935 unchanged.
                itemFlexAp.setBackColor(checkResultDisplayInfo.getDisplayColor() + "0F");
                itemFlexAp.setForeColor(checkResultDisplayInfo.getDisplayColor());
                // 设置边框颜色
                Style style = itemFlexAp.getStyle();
                // The style belongs to the copied tile, so recoloring its border leaves the
                // template's border as it was.
                Border border = style.getBorder();
                if (border != null) {
                    String[] tops = StringUtils.split(border.getTop(), "_");
                    if (tops.length > 2) {
                        // A border side is treated as underscore-separated parts, and its third
                        // part is replaced with the color plus 80. For example a_b_c becomes
                        // a_b_#E5393580. Sides with fewer than three parts are left unchanged.
                        tops[2] = checkResultDisplayInfo.getDisplayColor() + "80";
                        border.setTop(StringUtils.join(tops, "_"));
                    }
                    String[] lefts = StringUtils.split(border.getLeft(), "_");
                    if (lefts.length > 2) {
                        lefts[2] = checkResultDisplayInfo.getDisplayColor() + "80";
                        border.setLeft(StringUtils.join(lefts, "_"));
                    }
                    String[] rights = StringUtils.split(border.getRight(), "_");
                    if (rights.length > 2) {
                        rights[2] = checkResultDisplayInfo.getDisplayColor() + "80";
                        border.setRight(StringUtils.join(rights, "_"));
                    }
                    String[] bottoms = StringUtils.split(border.getBottom(), "_");
                    if (bottoms.length > 2) {
                        bottoms[2] = checkResultDisplayInfo.getDisplayColor() + "80";
                        border.setBottom(StringUtils.join(bottoms, "_"));
                    }
                }
            }

            // Children are read from the template, because the copy's items were cleared above.
            // Only the child keyed lb_content produces a label on each tile, and other template
            // children are not copied.
            List<ControlAp<?>> items = itemFlexTpl.getItems();

            for (ControlAp<?> controlTplAp : items) {
                // 找到模板中的标签控件 ，设置 检查结果名称 和 内容
                if (StringUtils.equals(controlTplAp.getKey(), "lb_content")) {
                    LabelAp checkResultNameFieldAp = createContentLabelAp(controlTplAp, checkResultDisplayInfo);
                    itemFlexAp.getItems().add(checkResultNameFieldAp);
                }
            }

            controls.add(itemFlexAp.createControl());

        }

        // As with the check-item cards, the cached key list is replaced on every call, and an
        // empty list stores an empty string.
        this.getView().getPageCache().put(CACHE_CHECK_RESULT_FLEX_KEYS, StringUtils.join(checkResultFlexKeys.toArray(), COMMA));
        resultFlexContainer.addControls(controls);
    }

    /**
     * 创建内容标签元数据
     *
     * @param controlTplAp           模板控件元数据
     * @param checkResultDisplayInfo display info 实体
     * @return 实例化标签控件元数据
     */
    private LabelAp createContentLabelAp(ControlAp<?> controlTplAp, PbdCheckResultDisplayInfo checkResultDisplayInfo) {
        // Copied through JSON so that each tile gets its own label. Its key and id become lb_ plus
        // the check result id, for example lb_7.
        LabelAp labelAp = JSONObject.parseObject(JSONObject.toJSONString(controlTplAp), LabelAp.class);
        labelAp.setKey("lb_" + checkResultDisplayInfo.getCheckResultId());
        labelAp.setId("lb_" + checkResultDisplayInfo.getCheckResultId());
        // The label text is the result name, a space and the count, for example a name of Overdue
        // with count 3 gives Overdue 3.
        labelAp.setName(new LocaleString(checkResultDisplayInfo.getCheckResultName() + " " + checkResultDisplayInfo.getCount()));
        return labelAp;
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Lets the client push a new id list after the page is open. The value is read from the
        // actonResult entry of the callback parameters, and the flow mirrors the list branch of
        // afterCreateNewData.
        if ("monitorResultIds".equals(e.getName())) {
            Map<String, Object> param = e.getParam();
            String monitorResultIdsJson = (String) param.get("actonResult");

            if (StringUtils.isNotBlank(monitorResultIdsJson)) {
                // 监控结果id集合，缓存
                this.getView().getPageCache().put("monitorResultIds", monitorResultIdsJson);
                List<Long> monitorResultIds = SerializationUtils.fromJsonString(monitorResultIdsJson, List.class);

                // 设置默认选中的是第一个
                if (!ObjectUtils.isEmpty(monitorResultIds)) {
                    this.getModel().setValue("monitorresultid", monitorResultIds.get(0));
                }

                // The dimension value still comes from the original opening parameters, so a
                // pushed list reuses the dimension the page was opened with.
                Object dimValueId = getDimValueIdFromParam();
                if (dimValueId != null) {
                    this.getModel().setValue("dimvalueid", dimValueId);
                }

                // 渲染视图
                this.renderView();
                // updateView is called after renderView so that the field values set here reach
                // the client.
                this.getView().updateView();
            }
        }
        // Checked separately from the branch above. A callback with this name only caches the
        // parent page id and does not render.
        if ("parentPageId".equals(e.getName())) {
            Map<String, Object> param = e.getParam();
            String parentPageId = (String) param.get("actonResult");

            if (StringUtils.isNotBlank(parentPageId)) {
                // 父页面id，缓存
                this.getPageCache().put("parentPageId", parentPageId);
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Adds nothing beyond the base class behavior.
        super.customEvent(e);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 仅对“重新分析”按钮生效，其它按钮不受影响
        if ("redo".equals(operateKey) && !isRedoTargetPersisted()) {
            // Only the redo operation is checked. Cancelling here stops afterDoOperation's redo
            // branch from running for an unsaved or missing target.
            this.getView().showTipNotification(ResManager.loadKDString("请先保存单据后再重新分析。", "PbdMonitorResDisplayPlugin_redo_unsaved", "scm-pbd-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 判断本次要重新分析的目标单据是否已经持久化（存在于库中）。
     * 返回 true 才允许触发重新分析。
     */
    private boolean isRedoTargetPersisted() {
        PbdMonitorResDisplayModel resDisplayModel = getMonitorResDisplayModel();
        // Rebuilds the display model from the current monitorresultid. A null model, a null or 0
        // bill id, or a blank form id all count as not saved.
        if (resDisplayModel == null || resDisplayModel.getTargetBillId() == null
                || resDisplayModel.getTargetBillId() == 0L || StringUtils.isBlank(resDisplayModel.getTargetFormId())) {
            return false;
        }
        // A query on the target form confirms that the bill row exists. The id fields alone are
        // not taken as proof that the bill was saved.
        return QueryServiceHelper.exists(resDisplayModel.getTargetFormId(), resDisplayModel.getTargetBillId());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 监控方案切换按钮操作
        if ("switch".equals(afterDoOperationEventArgs.getOperateKey())) {
            // The current model is passed with the cached id list, so the switch info can mark
            // what is shown now.
            PbdMonitorResDisplayModel resDisplayModel = this.getMonitorResDisplayModel();

            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("pbd_monitor_res_switch");
            fsp.getOpenStyle().setShowType(ShowType.Modal);

            // 获取监控结果集合
            String cacheMonitorResultIds = this.getView().getPageCache().get("monitorResultIds");
            // Without the cached list (as when the page was opened with a single monitorResultId)
            // the switch dialog is not opened.
            if (StringUtils.isNotBlank(cacheMonitorResultIds)) {
                List<Long> monitorResultIds = SerializationUtils.fromJsonString(cacheMonitorResultIds, List.class);
                // 根据监控结果，获取 切换model实体
                fsp.setCustomParam("monitorResSwitchInfo", JSON.toJSONString(PbdMonitorModelBuilder.getMonitorResSwitchInfo(resDisplayModel, monitorResultIds)));

                // 设置 关闭回调 ID
                fsp.setCloseCallBack(new CloseCallBack(this, CB_SWITCH));
                // The dialog's result arrives in closedCallBack under the CB_SWITCH action id.
                this.getView().showForm(fsp);
            }
        }

        if ("showcheckresultdisplayinfo".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Rebuilds only the check-result strip from a freshly built model. The header and
            // cards are left as they are.
            this.showCheckResultDisplayInfo(this.getMonitorResDisplayModel().getCheckResultDisplayInfoList());
        }

        if ("redo".equals(afterDoOperationEventArgs.getOperateKey())) {
            this.getView().showLoading(new LocaleString("loading"));
            try {
                // hideLoading sits in finally so the loading mask is removed even when handleRedo
                // throws.
                this.handleRedo();
            } finally {
                this.getView().hideLoading();
            }
        }
    }

    private void handleRedo() {
        PbdMonitorResDisplayModel resDisplayModel = getMonitorResDisplayModel();
        // Repeats the persistence check from beforeDoOperation on a freshly built model, and shows
        // the same message when the ids are missing.
        if (resDisplayModel == null || resDisplayModel.getTargetBillId() == null
                || resDisplayModel.getTargetBillId() == 0L || StringUtils.isBlank(resDisplayModel.getTargetFormId())) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存单据后再重新分析。", "PbdMonitorResDisplayPlugin_redo_unsaved", "scm-pbd-formplugin", new Object[0]));
            return;
        }

        // The bill is loaded in full because the monitor service takes the target as a
        // DynamicObject.
        DynamicObject targetDyn = BusinessDataServiceHelper.loadSingle(resDisplayModel.getTargetBillId(), resDisplayModel.getTargetFormId());
        if (targetDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("目标单据不存在或已被删除，请刷新页面后重试。", "PbdMonitorResDisplayPlugin_redo_targetMissing", "scm-pbd-formplugin", new Object[0]));
            return;
        }

        // 以原管控结果的操作强制重新执行监控管控
        PbdMonitorCtrlParam ctrlParam = new PbdMonitorCtrlParam();
        // The operation of the stored control result is reused when one exists. Otherwise the
        // parameter's operation is left unset.
        PbdMonitorCtrlResult ctrlResult = this.getCtrlResult();
        if (ctrlResult != null) {
            ctrlParam.setOperation(ctrlResult.getOperation());
        }
        // force is set to true on the request. The only target is the one loaded bill.
        ctrlParam.setForce(true);
        ctrlParam.setBizObjectNumber(resDisplayModel.getTargetFormId());
        ctrlParam.setTargets(Collections.singletonList(targetDyn));
        PbdMonitorService monitorService = PbdBusinessFactory.serviceOf(PbdMonitorService.class);
        // An empty result list ends the redo with no visible change: the view is not refreshed and
        // the parent is not notified.
        List<PbdMonitorCtrlResult> ctrlResults = monitorService.monitorCtrl(ctrlParam);
        if (ObjectUtils.isEmpty(ctrlResults)) {
            // 此时不返回监控结果集，没必要在处理了
            return;
        }
        // 本次分析过程处理
        PbdMonitorCtrlResult newCtrlResult = ctrlResults.get(0);
        // 刷新检查结果展示视图
        this.getModel().setValue("monitorresultid", newCtrlResult.getResultId());
        // Only the first control result is used. Its result id replaces monitorresultid, and the
        // whole view is rendered again from that id.
        this.renderView();

        // 刷新父页面以及action通信
        String parentPageId = this.getView().getPageCache().get("parentPageId");
        if (StringUtils.isBlank(parentPageId)) {
            return;
        }
        // The parent is found by the id cached at open time or by client callback. Without either,
        // the redo stops after the local refresh.
        IFormView parentPage = this.getView().getView(parentPageId);
        if (parentPage == null) {
            return;
        }
        // The new control result is stored in the parent's page cache under ctrlresult as JSON,
        // for the parent to read.
        parentPage.getPageCache().put("ctrlresult", SerializationUtils.toJsonString(newCtrlResult));
        // 仅在父页面数据已持久化时刷新父页面
        if (isParentDataPersisted(parentPage)) {
            // refresh is invoked on the parent only when its main entity has a real primary key.
            // This is checked by isParentDataPersisted.
            parentPage.invokeOperation("refresh");
        }

        // Passes the parent view to sendFormAction so that changes made on the parent during this
        // request are sent with it. This runs even when refresh was skipped.
        this.getView().sendFormAction(parentPage);
    }

    /**
     * 判断父页面的主数据实体是否已经持久化，主键为空或为 0 时视为未持久化，不触发
     * invokeOperation("refresh")。
     */
    private boolean isParentDataPersisted(IFormView parentPage) {
        try {
            // A missing model or data entity counts as not saved.
            if (parentPage.getModel() == null || parentPage.getModel().getDataEntity() == null) {
                return false;
            }
            Object pkValue = parentPage.getModel().getDataEntity().getPkValue();
            if (pkValue == null) {
                return false;
            }
            String pkStr = String.valueOf(pkValue);
            // The key is compared as text, so a Long 0 becomes "0" and counts as not saved, the
            // same as a blank key.
            return StringUtils.isNotBlank(pkStr) && !"0".equals(pkStr);
        } catch (Exception e) {
            // Any failure while reading the parent's key is treated as not saved, so refresh is
            // skipped and the exception does not escape.
            return false;
        }
    }

    /**
     * 根据当前取到的监控结果 获取其管控结果json
     *
     * @return 管控结果，没有时返回 null
     */
    private PbdMonitorCtrlResult getCtrlResult() {
        Long monitorResultId = (Long) this.getModel().getValue("monitorresultid");
        if (monitorResultId != 0L) {
            // The query filters on the exact id, and the createtime desc ordering only decides
            // which row comes first if several match. The control result is read from the
            // ctrlresult_tag column.
            DynamicObjectCollection monitorResCol = QueryServiceHelper.query("pbd_monitor_result", "id,targetid,ctrlresult,ctrlresult_tag",
                    new QFilter[]{new QFilter("id", "=", monitorResultId)}, "createtime desc");
            if (!monitorResCol.isEmpty()) {
                DynamicObject monitorResDyn = monitorResCol.get(0);
                // The result is null when the id is 0, no row matches, or ctrlresult_tag is blank.
                // In each case handleRedo leaves the operation unset.
                String ctrlresultJson = monitorResDyn.getString("ctrlresult_tag");
                if (StringUtils.isNotBlank(ctrlresultJson)) {
                    return SerializationUtils.fromJsonString(ctrlresultJson, PbdMonitorCtrlResult.class);
                }

            }
        }
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Return data is the switch info as a JSON string. A blank value, as when the dialog
        // closes without data, changes nothing.
        if (CB_SWITCH.equals(closedCallBackEvent.getActionId())) {
            String monitorResSwitchInfoJson = (String) closedCallBackEvent.getReturnData();

            if (StringUtils.isNotBlank(monitorResSwitchInfoJson)) {
                // 切换模型回传
                PbdMonitorResSwitchInfo monitorResSwitchInfo = JSON.parseObject(monitorResSwitchInfoJson, PbdMonitorResSwitchInfo.class);
                Map<Long, Map<Long, Long>> schemeId2DimId2ResultIdMap = monitorResSwitchInfo.getSchemeId2DimId2ResultIdMap();

                // A two-level lookup: the chosen scheme id selects a map from dimension id to
                // result id, and the chosen dimension id then selects the result to show.
                Map<Long, Long> dimId2ResultIdMap = schemeId2DimId2ResultIdMap.get(monitorResSwitchInfo.getCurrentMonitorSchemeId());

                if (!dimId2ResultIdMap.isEmpty()) {
                    // 更新效果
                    this.getModel().setValue("monitorresultid", dimId2ResultIdMap.get(monitorResSwitchInfo.getCurrentDimId()));
                    // The dimension value id is set next to the result id, because
                    // getMonitorResDisplayModel passes both to the builder.
                    this.getModel().setValue("dimvalueid", monitorResSwitchInfo.getCurrentDimValueId());
                    this.renderView();
                }

            }
        }
    }

    /**
     * Reads dimValueId from the form's opening parameters. It is used both on open and after a
     * client callback.
     */
    private Object getDimValueIdFromParam() {
        return this.getView().getFormShowParameter().getCustomParam("dimValueId");
    }
}
