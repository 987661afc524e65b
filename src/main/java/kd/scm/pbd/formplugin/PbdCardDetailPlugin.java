/*
 * Renders the detail view of one monitoring check item and the related chart or table cards
 * beneath it. showCard gathers result rows from a JSON source and from the check item display
 * info, fills the header fields and a striped grid, and then calls fillRelatedCardComp. That
 * method clones panels from templates in the pbd_card_detail form metadata. For each related card
 * it adds an optional main-indicator title panel and a container, and opens the card form inside
 * that container. The keys of every control added this way are stored in the page cache, so the
 * next call removes them before building new ones.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ClientActions;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.builder.ListRowStyleBuilder;
import kd.bos.form.container.Container;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.pbd.business.card.builder.PbdCardModelBuilder;
import kd.scm.pbd.business.card.model.PbdCardComp;
import kd.scm.pbd.business.card.model.PbdCardDetailIndicatorInfo;
import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.model.PbdCheckItemDisplayInfo;
import kd.scm.pbd.business.monitor.util.PbdMonitorUtil;

/**
 * description: 指标详情插件类
 *
 */
public class PbdCardDetailPlugin extends PbdCardIndicatorPlugin {

	/**
	 * Separator used both to join the added control keys into the cache string and to split them
	 * again.
	 */
	private static final String COMMA = ",";
	/**
	 * Page cache key whose value is the comma-joined keys of the title and card panels added by
	 * the last fillRelatedCardComp call.
	 */
	private static final String CACHE_RELATED_CARDCOMP_FLEX_KEYS = "cache_related_cardcomp_flex_keys";
	/**
	 * Looked up in the pbd_card_detail metadata and only ever cloned, so the template itself stays
	 * unchanged.
	 */
	private static final String FLEX_PANELAP_TPL_ID = "ABQhNgrCYB";//关联图卡平铺模板ID
	private static final String FLEX_TITLETPL_ID = "u1jKz2VGEr";//主要指标标题模板ID

	@Override
	protected void showCard() {
		// The cardComp parameter arrives as a JSON string and is deserialized here; cardComp may
		// be null, which the next check allows for.
		String cardCompJson = (String) getView().getFormShowParameter().getCustomParam("cardComp");

		PbdCardComp cardComp = JSON.parseObject(cardCompJson, PbdCardComp.class);

		JSONObject cardCompData = null;
		if (cardComp != null && cardComp.isPreview()) {
			String exampleTpl = cardComp.getExampleTpl();
			cardCompData = JSONObject.parseObject(exampleTpl);
		}

		JSONObject cardOption = (JSONObject) getView().getFormShowParameter().getCustomParam("cardOption");
		String checkItemName = "";
		int count = 0;
		List<Map<Object,Object>> checkResultDetailDisplayInfoList = new ArrayList<>();
        JSONObject detailCardData = cardCompData != null  ? cardCompData :cardOption;
        // The chosen JSON must hold checkItemName and an Integer count whenever it is non-empty; a
        // missing checkItemName or a count of another type throws here.
        if (detailCardData != null && !detailCardData.isEmpty()) {
            checkItemName = detailCardData.get("checkItemName").toString();
            count = (Integer) detailCardData.get("count");
            JSONArray indicatorDetails = (JSONArray) detailCardData.get("indicatorDetail");
            // A missing indicatorDetail array gives zero rows instead of failing.
            int indicatorDetailSize = indicatorDetails != null ? indicatorDetails.size() : 0;
            for (int i = 0; i < indicatorDetailSize; i++) {
                Map<Object, Object> checkResultDetailDisplayInfo = new HashMap<>();
                checkResultDetailDisplayInfo.put("name", ((JSONObject) indicatorDetails.get(i)).get("indicatorName"));
                checkResultDetailDisplayInfo.put("result", ((JSONObject) indicatorDetails.get(i)).get("indicatorResult"));
                checkResultDetailDisplayInfo.put("resultSuffix", ((JSONObject) indicatorDetails.get(i)).get("resultSuffix"));
                checkResultDetailDisplayInfo.put("levelName", ((JSONObject) indicatorDetails.get(i)).get("indicatorLevelName"));
                checkResultDetailDisplayInfo.put("levelColor", ((JSONObject) indicatorDetails.get(i)).get("indicatorLevelColor"));
                checkResultDetailDisplayInfoList.add(checkResultDetailDisplayInfo);
            }
        }

        // When display info is present, its name and abnormal count replace the JSON values, and
        // its rows are appended after any JSON rows, so both sources can add to the grid.
        PbdCheckItemDisplayInfo checkItemDisplayInfo = getCheckItemDisplayInfo();
        if (checkItemDisplayInfo != null) {
            checkItemName = checkItemDisplayInfo.getCheckItemName();
            count = checkItemDisplayInfo.getAbnormalCount();
            int checkResultDetailListSize = checkItemDisplayInfo.getCheckResultDetailDisplayInfoList().size();
            for (int i = 0; i < checkResultDetailListSize; i++) {
                Map<Object, Object> checkResultDetailDisplayInfo = new HashMap<>();
                checkResultDetailDisplayInfo.put("name", checkItemDisplayInfo.getCheckResultDetailDisplayInfoList().get(i).getIndicatorName());
                checkResultDetailDisplayInfo.put("result", checkItemDisplayInfo.getCheckResultDetailDisplayInfoList().get(i).getIndicatorResult().getResult());
                checkResultDetailDisplayInfo.put("resultSuffix", checkItemDisplayInfo.getCheckResultDetailDisplayInfoList().get(i).getIndicatorResult().getResultSuffix());
                checkResultDetailDisplayInfo.put("levelName", checkItemDisplayInfo.getCheckResultDetailDisplayInfoList().get(i).getIndicatorLevelName());
                checkResultDetailDisplayInfo.put("levelColor", checkItemDisplayInfo.getCheckResultDetailDisplayInfoList().get(i).getIndicatorLevelColor());
                checkResultDetailDisplayInfoList.add(checkResultDetailDisplayInfo);
            }
        }

		// The first row, if any, is the fallback main indicator for the related cards when no
		// indicator map can be built.
		Map<Object, Object> checkResultDetailDisplayInfo = checkResultDetailDisplayInfoList.isEmpty() ? null : checkResultDetailDisplayInfoList.get(0);
		getModel().setValue("name", checkItemName);
		// The count fills the {0} placeholder, so a count of 3 shows as "3项异常".
		getModel().setValue("checkresult", ResManager.loadKDString("{0}项异常", "PbdCardDetailPlugin_0", "scm-pbd-formplugin", count));//{0}项异常
		// The grid is filled before the related cards are built; the last-item flag is set after
		// both.
		fillResultDetail(checkResultDetailDisplayInfoList);
		fillRelatedCardComp(checkItemDisplayInfo, checkResultDetailDisplayInfo);
		handleLastItemFlag();
	}

	/**
	 * Clears entryentity and rebuilds it in one batch from a TableValueSetter, where row i of the
	 * list becomes entry row i.
	 */
	private void fillResultDetail(List<Map<Object, Object>> checkResultDetailDisplayInfoList) {
		TableValueSetter vs = new TableValueSetter();
		getModel().deleteEntryData("entryentity");
		for (int i = 0; i < checkResultDetailDisplayInfoList.size(); i++) {
			// Odd indices (the 2nd, 4th and so on) get the #f7f9fa background, which stripes the
			// grid; the style is sent to the client per row.
			if (i % 2 != 0) {
				IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
				ListRowStyleBuilder rowStyleBuilder = ClientActions.createRowStyleBuilder();
				rowStyleBuilder.setRows(new int[] { i });
				rowStyleBuilder.setBackColor("#f7f9fa");
				rowStyleBuilder.buildStyle();
				rowStyleBuilder.build();
				rowStyleBuilder.invokeControlMethod(proxy, "entryentity");
			}
			Map<Object, Object> checkResultDetailDisplayInfo = checkResultDetailDisplayInfoList.get(i);
			vs.set("indicatorname", checkResultDetailDisplayInfo.get("name"), i);
			Object result = checkResultDetailDisplayInfo.get("result");
			// BigDecimal results are shown without trailing zeros or exponent, so 12.500 becomes
			// "12.5" and 1E+2 becomes "100".
			if (result instanceof BigDecimal) {
				result = ((BigDecimal) result).stripTrailingZeros().toPlainString();
			}
			Object resultSuffix = checkResultDetailDisplayInfo.get("resultSuffix");
			// The suffix is appended only when it is a non-blank string, so 12.5 with "%" becomes
			// "12.5%"; otherwise the raw result is stored as is.
			if (resultSuffix instanceof String && StringUtils.isNotBlank((String) resultSuffix)) {
				vs.set("indicatorresult", String.valueOf(result) + resultSuffix, i);
			} else {
				vs.set("indicatorresult", result, i);
			}
		}
		((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entryentity", vs);
	}

	private void handleLastItemFlag() {
		// Only an explicit TRUE sets islast; a false or absent parameter leaves the field
		// unchanged.
		Boolean isLast = (Boolean)getView().getFormShowParameter().getCustomParam("isLast");
		if (Boolean.TRUE.equals(isLast)){
			getModel().setValue("islast", true);
		}
	}

	/**
	 * 填充相关卡片
	 */
	private void fillRelatedCardComp(PbdCheckItemDisplayInfo checkItemDisplayInfo, Map<Object, Object> checkResultDetailDisplayInfo) {
		List<PbdCardComp> relatedCardComps = getRelatedCardComps();
		// An empty list returns before any deletion, so the panels and cache from a previous call
		// stay in place.
		if (relatedCardComps.isEmpty()) {
			return;
		}
		List<String> relatedCardCompKeys = new ArrayList<>(relatedCardComps.size());
		List<Map<String, Object>> items = new ArrayList<>(relatedCardComps.size());
		Set<Long> seenIndicators = new HashSet<>();
		Container flexContent = getControl("flex_content");
		// Removes the panels added by the previous call, so repeated calls do not stack duplicate
		// controls.
		String cacheRelatedCardCompFlexKeys = getPageCache().get(CACHE_RELATED_CARDCOMP_FLEX_KEYS);
		if (StringUtils.isNotBlank(cacheRelatedCardCompFlexKeys)) {
			flexContent.deleteControls(cacheRelatedCardCompFlexKeys.split(COMMA));
		}
		FormMetadata formMetaData = MetaDataUtil.getFormMetaData("pbd_card_detail");
		FlexPanelAp flexTpl = (FlexPanelAp) formMetaData.getItem(FLEX_PANELAP_TPL_ID);
		FlexPanelAp flexTitleTpl = (FlexPanelAp) formMetaData.getItem(FLEX_TITLETPL_ID);
		// The indicator map may be null, and the loop then takes the fallback branch; the card
		// option map is read without a null check.
		Map<Long,PbdCardDetailIndicatorInfo> indicatorMap = PbdMonitorUtil.buildIndicatorMap(checkItemDisplayInfo);
		Map<Long, PbdCardOptionData> compId2cardOptionDataMap = PbdMonitorModelBuilder.getCardOptionDatasByCheckItemDisplayInfo(checkItemDisplayInfo);

		for (int i = 0; i < relatedCardComps.size(); i++) {
			PbdCardComp cardComp = relatedCardComps.get(i);
			// Without an indicator map, only the first related card gets a title, built from the
			// first grid row's name, level name and level color.
			if (indicatorMap == null && checkResultDetailDisplayInfo != null &&  i == 0){
				//组装主要指标信息
				PbdCardDetailIndicatorInfo cardDetailIndicatorInfo = new PbdCardDetailIndicatorInfo((String) checkResultDetailDisplayInfo.get("name"), (String) checkResultDetailDisplayInfo.get("levelName"),
						(String) checkResultDetailDisplayInfo.get("levelColor"));
				//创建主要指标标题
				createIndicatorTitle(cardDetailIndicatorInfo, flexTitleTpl, cardComp, items);
				relatedCardCompKeys.add("flex_main_" + cardComp.getMainIndicator());
			}
			if (indicatorMap != null){
				PbdCardDetailIndicatorInfo indicatorInfo = indicatorMap.get(cardComp.getMainIndicator());
				// Each distinct main indicator gets one title, placed before the first card that
				// uses it; for example, cards with indicators 5, 5 and 7 get titles before the
				// first and third cards. indicatorInfo may be null, and the template labels then
				// stay as they are.
				if (cardComp.getMainIndicator() != null && !seenIndicators.contains(cardComp.getMainIndicator())){
					//创建主要指标标题
					createIndicatorTitle( indicatorInfo, flexTitleTpl, cardComp, items);
					relatedCardCompKeys.add("flex_main_" + cardComp.getMainIndicator());
					seenIndicators.add(cardComp.getMainIndicator());
				}
			}
			String cardFormId = cardComp.getCardFormId();
			FormShowParameter fsp = new FormShowParameter();
			fsp.getOpenStyle().setTargetKey("flex_" + cardComp.getCardCompId());
			fsp.getOpenStyle().setShowType(ShowType.InContainer);
			fsp.setFormId(cardComp.getCardFormId());

			// 判断是否是预览
			if (cardComp.isPreview()) {
				// A preview card receives its example template as cardOption instead of live data.
				fsp.setCustomParam("cardOption", JSONObject.parseObject(cardComp.getExampleTpl()));
			} else {
				// Live cards receive the serialized display info. Chart option data is added only
				// when the map has an entry for this card's id, after its grid margins have been
				// adjusted.
				fsp.setCustomParam("customDisplayData",
						PbdMonitorModelBuilder.checkItemDisplayInfo2Json(checkItemDisplayInfo));
				PbdCardOptionData cardOptionData = compId2cardOptionDataMap.get(cardComp.getCardCompId());
				if (cardOptionData != null) {
					setupCardOptions(cardOptionData);
					fsp.setCustomParam("cardOptionData", PbdCardModelBuilder.cardOptionDataToJson(cardOptionData));
				}
			}

			FlexPanelAp flexPanelAp = createCardControl(cardFormId, cardComp, flexTpl);

			// Panels are collected here and added to flex_content in one call after the loop, so
			// titles and cards keep the list order.
			items.add(flexPanelAp.createControl());
			setupCardStyle(cardFormId, fsp);
			getView().showForm(fsp);
			// Recording the key lets the next call delete this container.
			relatedCardCompKeys.add(fsp.getOpenStyle().getTargetKey());
		}
		// Saves the title and card container keys so the next call can delete them.
		getView().getPageCache().put(CACHE_RELATED_CARDCOMP_FLEX_KEYS, StringUtils.join(relatedCardCompKeys.toArray(), COMMA));

		flexContent.addControls(items);
	}

	private FlexPanelAp createCardControl(String cardFormId, PbdCardComp cardComp, FlexPanelAp flexTpl) {
		String targetKey = "flex_" + cardComp.getCardCompId();
		// The choice is a substring match on the form id: echarts and table cards get a titled,
		// cloned template panel, and all other forms get an empty panel.
		if (cardFormId.contains("pbd_card_echarts") || cardFormId.contains("pbd_card_table")) {
			return createEchartsCardControl(flexTpl, cardComp, targetKey);
		}
		return createSimpleCardControl( targetKey);
	}

	private FlexPanelAp createEchartsCardControl(FlexPanelAp flexTpl, PbdCardComp cardComp, String targetKey) {
		// The template is copied through a JSON round trip so that the edits below do not change
		// the shared metadata object. Its children are cleared, and only the flexpanelaptpl1 child
		// is rebuilt.
		FlexPanelAp flexPanelAp = JSON.parseObject(JSONObject.toJSONString(flexTpl), FlexPanelAp.class);
		flexPanelAp.getItems().clear();
		flexPanelAp.setVisible("init,new,view,edit");
		flexPanelAp.setId(targetKey);
		flexPanelAp.setKey(targetKey);
		List<ControlAp<?>> flexTplItems = flexTpl.getItems();
		for (ControlAp<?> tplItem : flexTplItems) {
			if (StringUtils.equals(tplItem.getKey(), "flexpanelaptpl1")){
				FlexPanelAp flexPanelAp1 = createFlexPanelAp1(cardComp, tplItem);
				flexPanelAp.getItems().add(flexPanelAp1);
			}
		}
		return flexPanelAp;
	}

	private FlexPanelAp createFlexPanelAp1(PbdCardComp cardComp, ControlAp<?> tplItem) {
		// Rebuilds the template child with keys prefixed by flex1_, flex11_ and lb_ plus the card
		// id, so each card's controls stay distinct. The label takes the card's name.
		FlexPanelAp flexPanelAp1 = JSON.parseObject(JSONObject.toJSONString(tplItem), FlexPanelAp.class);
		flexPanelAp1.getItems().clear();
		flexPanelAp1.setKey("flex1_" + cardComp.getCardCompId());
		flexPanelAp1.setId("flex1_" + cardComp.getCardCompId());
		for (ControlAp<?> subTplItem : ((FlexPanelAp)tplItem).getItems() ) {
			if (StringUtils.equals(subTplItem.getKey(), "flexpanelaptpl11")){
				FlexPanelAp flexPanelApTpl11 = JSON.parseObject(JSONObject.toJSONString(subTplItem), FlexPanelAp.class);
				flexPanelApTpl11.setId("flex11_" + cardComp.getCardCompId());
				flexPanelApTpl11.setKey("flex11_" + cardComp.getCardCompId());
				flexPanelAp1.getItems().add(flexPanelApTpl11);
			}
			if (StringUtils.equals(subTplItem.getKey(), "lb_nametpl")){
				LabelAp labelAp = JSON.parseObject(JSONObject.toJSONString(subTplItem), LabelAp.class);
				labelAp.setKey("lb_" + cardComp.getCardCompId());
				labelAp.setId("lb_" + cardComp.getCardCompId());
				labelAp.setName(new LocaleString(cardComp.getCardName()));
				flexPanelAp1.getItems().add(labelAp);
			}
		}
		return flexPanelAp1;
	}

	private void createIndicatorTitle(PbdCardDetailIndicatorInfo indicatorInfo, FlexPanelAp flexTpl, PbdCardComp cardComp, List<Map<String, Object>> items) {
		// A title panel's keys derive from the main indicator id: flex_main_ for the panel,
		// field1_ for the name label and field2_ for the level label. This matches the key
		// recorded for cache deletion.
		String targetKey = "flex_main_" + cardComp.getMainIndicator();
		FlexPanelAp flexPanelAp = JSON.parseObject(JSONObject.toJSONString(flexTpl), FlexPanelAp.class);
		flexPanelAp.getItems().clear();
		flexPanelAp.setVisible("init,new,view,edit");
		flexPanelAp.setId(targetKey);
		flexPanelAp.setKey(targetKey);
		for (ControlAp<?> subTplItem : flexTpl.getItems()) {
			if (StringUtils.equals(subTplItem.getKey(), "indicatorname1")){
				LabelAp labelAp1 = JSON.parseObject(JSONObject.toJSONString(subTplItem), LabelAp.class);
				labelAp1.setId("field1_"+ cardComp.getMainIndicator());
				labelAp1.setKey("field1_"+ cardComp.getMainIndicator());
				if (indicatorInfo != null){
					labelAp1.setName(new LocaleString(indicatorInfo.getIndicatorName()));
				}
				flexPanelAp.getItems().add(labelAp1);
			}
			if (StringUtils.equals(subTplItem.getKey(), "result")){
				LabelAp labelAp2 = JSON.parseObject(JSONObject.toJSONString(subTplItem), LabelAp.class);
				labelAp2.setKey("field2_"+ cardComp.getMainIndicator());
				labelAp2.setId("field2_"+ cardComp.getMainIndicator());
				if (indicatorInfo != null){
					labelAp2.setName(new LocaleString(indicatorInfo.getIndicatorLevelName()));
					labelAp2.setForeColor(indicatorInfo.getIndicatorLevelColor());
					Style style = labelAp2.getStyle();
					Border border = style.getBorder();
					if (border != null){
						// Each border side is split on "_", and its third part becomes the level
						// color plus "80". For example, "1px_solid_#cccccc" with color "#00aa00"
						// becomes "1px_solid_#00aa0080". Sides with fewer than three parts are
						// left unchanged.
						String[] tops = StringUtils.split(border.getTop(),"_");
						if (tops.length > 2){
							tops[2] = indicatorInfo.getIndicatorLevelColor() + "80";
							border.setTop(StringUtils.join(tops,"_"));
						}
						String[] lefts = StringUtils.split(border.getLeft(),"_");
						if (lefts.length > 2){
							lefts[2] = indicatorInfo.getIndicatorLevelColor() + "80";
							border.setLeft(StringUtils.join(lefts,"_"));
						}
						String[] rights = StringUtils.split(border.getRight(),"_");
						if (rights.length > 2){
							rights[2] = indicatorInfo.getIndicatorLevelColor() + "80";
							border.setRight(StringUtils.join(rights,"_"));
						}
						String[] bottoms = StringUtils.split(border.getBottom(),"_");
						if (bottoms.length > 2){
							bottoms[2] = indicatorInfo.getIndicatorLevelColor() + "80";
							border.setBottom(StringUtils.join(bottoms,"_"));
						}
					}
				}
				flexPanelAp.getItems().add(labelAp2);
			}
		}
		// The title panel is appended to the shared items list, so it comes before the card that
		// triggered it.
		items.add(flexPanelAp.createControl());
	}

	private FlexPanelAp createSimpleCardControl(String targetKey) {
		// A bare panel with only the key and id set, used as the container for forms that are
		// neither echarts nor table cards.
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		flexPanelAp.setId(targetKey);
		flexPanelAp.setKey(targetKey);
		return flexPanelAp;
	}

	private void setupCardStyle(String cardFormId, FormShowParameter fsp) {
		// Only echarts cards get a fixed 260px height; table and other cards keep their default
		// size.
		if (cardFormId.contains("pbd_card_echarts")) {
			StyleCss styleCss = new StyleCss();
			styleCss.setHeight("260px");
			fsp.getOpenStyle().setInlineStyleCss(styleCss);
		}
	}

	private void setupCardOptions(PbdCardOptionData cardOptionData) {
		Map<String, Object> option = cardOptionData.getOption();
		// Options with an xAxis get grid margins of 10 on every side, replacing any grid they
		// already had; other options are left as they are.
		if (option.containsKey("xAxis")) {
			Map<String, Object> gridMap = new HashMap<>();
			gridMap.put("top", 10);
			gridMap.put("left", 10);
			gridMap.put("bottom", 10);
			gridMap.put("right", 10);
			option.put("grid", gridMap);
		}
		cardOptionData.setOption(option);
	}
}
