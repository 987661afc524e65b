/*
 * Fills a header card with a monitoring result (text, color, title and a radar chart of per-item
 * scores) from custom parameters passed to the form. showCard picks the data source in a fixed
 * precedence: a serialized monitor result in CardDisplayData first, then a cardOption JSON object,
 * then the card template's exampletpl_tag text loaded by cardTplId. The chosen
 * PbdHeadCompDisplayInfo drives everything shown: its color goes to the text fields and, through
 * changeColor, selects a panel style, and its item names and scores become the chart option built
 * by getOptionDataObject.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.chart.CustomChart;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.model.PbdCheckItemDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdHeadCompDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdMonitorResDisplayModel;

public class PbdCardHeadShowPlugin extends PbdCardEchartsPlugin {

    @Override
    protected void showCard() {
        // Taken up front because the chart data is pushed through this proxy at the end rather
        // than through the model.
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        // Cast directly to JSONObject, so the caller must store a fastjson JSONObject under this
        // key, not a string or map.
        JSONObject cardOptionJson = (JSONObject) getView().getFormShowParameter().getCustomParam("cardOption");
        PbdHeadCompDisplayInfo cardOption = null;
        // 获取案例
        Long cardTplId = (Long) getView().getFormShowParameter().getCustomParam("cardTplId");
        // The template row is read on every call, even when cardOption or CardDisplayData will
        // override it; cardTpl stays null if no row has this id, leaving exampleTpl empty.
        QFilter qFilter = new QFilter("id", "=", cardTplId);
        DynamicObject cardTpl = QueryServiceHelper.queryOne("pbd_cardtpl", "exampletpl_tag", qFilter.toArray());
        String exampleTpl = "";
        if (cardTpl != null) {
            exampleTpl = cardTpl.getString("exampletpl_tag");
        }
        // String.valueOf turns the JSONObject back into JSON text so fastjson can bind it to the
        // bean; the template fallback needs no such step because the stored tag is already text.
        if (cardOptionJson != null) {
            // 解析 JSON 字符串为 PbdHeadCompDisplayInfo 对象
            cardOption = JSON.parseObject(String.valueOf(cardOptionJson), PbdHeadCompDisplayInfo.class);
        } else {
            cardOption = JSON.parseObject(String.valueOf(exampleTpl), PbdHeadCompDisplayInfo.class);
        }
        // Localized default title, kept only when no HeadCardTitle parameter is supplied.
        String title = ResManager.loadKDString("暂无数据", "PbdCardHeadShowPlugin_0", "scm-pbd-formplugin", new Object[0]);
        // Serialized monitor result; when present it takes priority over both cardOption and the
        // template.
        String monitorResDisplayModelJson = (String) getView().getFormShowParameter().getCustomParam("CardDisplayData");

        PbdHeadCompDisplayInfo cardDisplayData = null;
        if (monitorResDisplayModelJson != null) {
            PbdMonitorResDisplayModel resDisplayModel = PbdMonitorModelBuilder.parseMonitorResDisplayModel(monitorResDisplayModelJson);
            cardDisplayData = parseToHeadCardCompDisplayInfo(resDisplayModel);
        }

        // Any non-null value replaces the default title, including an empty string.
        String headCardTitle = (String) getView().getFormShowParameter().getCustomParam("HeadCardTitle");
        if (headCardTitle != null) {
            title = headCardTitle;
        }
        // Falls back to the option or template bean only when no monitor result was passed, so
        // sample data appears until real results exist.
        if (cardDisplayData == null) {
            cardDisplayData = cardOption;
        }

        // With no usable source at all, none of the controls are touched and the form keeps its
        // designed state.
        if (cardDisplayData != null) {
            // 检查结果
            Map<String, Object> uiParam = new HashMap();
            // The result color is applied under the fc key to textfield before its value is set,
            // so the text and its color change together.
            uiParam.put("fc", cardDisplayData.getDisplayColor());
            getView().updateControlMetadata("textfield", uiParam);
            getModel().setValue("textfield", cardDisplayData.getDisplayResult());
            getModel().setValue("textfield1", title);
            // Applies the same color to the checkresult control and chooses the matching panel
            // style.
            changeColor(cardDisplayData.getDisplayColor());

            // 内容面板的背景色
            Map<String, Object> customUiParam = new HashMap<>();
            // Set on every call, so the content panel is white whatever style changeColor picks
            // for flexpanelap1.
            customUiParam.put("bc", "white");
            getView().updateControlMetadata("content", customUiParam);

            // The option map is sent to the client as the chart's data property; the server model
            // does not hold it.
            CustomChart customChart = (CustomChart) this.getControl("customchartap");
            Object cardOptionData = getOptionDataObject(cardDisplayData);
            clientViewProxy.setFieldProperty(customChart.getKey(), "data", cardOptionData);
        }
    }

    /**
     * Turns a parsed monitor result into display info: header fields come from
     * getPbdHeadCompDisplayInfo, then each check item adds its name and score at the same position
     * in the two lists, so index i of itemNameList belongs with index i of itemScoreList. For
     * check items A (80) and B (65.5), the lists become [A, B] and [80, 65.5].
     */
    private PbdHeadCompDisplayInfo parseToHeadCardCompDisplayInfo(PbdMonitorResDisplayModel resDisplayModel) {
        PbdHeadCompDisplayInfo headCardCompDisplayInfo = getPbdHeadCompDisplayInfo(resDisplayModel);
        // A null check-item list leaves both lists as the new object supplied them, giving a chart
        // with no axes.
        if (resDisplayModel.getCheckItemDisplayInfos() != null) {
            for (PbdCheckItemDisplayInfo checkItemDisplayInfo : resDisplayModel.getCheckItemDisplayInfos()) {
                headCardCompDisplayInfo.getItemNameList().add(checkItemDisplayInfo.getCheckItemName());
                headCardCompDisplayInfo.getItemScoreList().add(checkItemDisplayInfo.getItemScore());
            }
        }
        return headCardCompDisplayInfo;
    }

    /**
     * Copies only the header component's color, result name and id; item lists are filled by the
     * caller.
     */
    private static PbdHeadCompDisplayInfo getPbdHeadCompDisplayInfo(PbdMonitorResDisplayModel resDisplayModel) {
        PbdHeadCompDisplayInfo headCardCompDisplayInfo = new PbdHeadCompDisplayInfo();
        String displayColor = resDisplayModel.getHeadCardCompData().getMonitorResultColor();
        String displayResult = resDisplayModel.getHeadCardCompData().getMonitorResultName();
        headCardCompDisplayInfo.setDisplayColor(displayColor);
        headCardCompDisplayInfo.setDisplayResult(displayResult);
        Long headCardCompId = resDisplayModel.getHeadCardCompData().getHeadCardCompId();
        headCardCompDisplayInfo.setHeadCardCompId(headCardCompId);

        return headCardCompDisplayInfo;
    }

    /**
     * Builds the chart option as nested maps and arrays: empty title and legend, one radar axis
     * per item name, and a single radar series holding all scores. With names [A, B] and scores
     * [80, 65.5], radar.indicator is [{name:A,max:100},{name:B,max:100}] and
     * series[0].data[0].value is [80.0, 65.5].
     */
    private Map<String, Object> getOptionDataObject(PbdHeadCompDisplayInfo headCardCompDisplayInfo) {
        Map<String, Object> optionData = new HashMap<>();
        JSONObject titleObj = new JSONObject();

        optionData.put("title", titleObj);

        JSONObject legendObj = new JSONObject();
        JSONArray legendDataArray = new JSONArray();
        legendObj.put("data", legendDataArray);
        optionData.put("legend", legendObj);

        // Every axis has a fixed max of 100, so scores are plotted against a 0 to 100 scale
        // regardless of their actual range.
        JSONArray radarIndicators = new JSONArray();
        // 生成动态的 radar.indicator 数组
        for (String itemName : headCardCompDisplayInfo.getItemNameList()) {
            JSONObject indicator = new JSONObject();
            indicator.put("name", itemName);
            // The same max is used for every item, so scores stay comparable across axes.
            indicator.put("max", 100);
            radarIndicators.add(indicator);
        }
        JSONObject radarObj = new JSONObject();
        radarObj.put("indicator", radarIndicators);

        optionData.put("radar", radarObj);

        // The series and data names are fixed labels, the same for every card.
        JSONArray seriesArray = new JSONArray();
        JSONObject seriesItem = new JSONObject();
        seriesItem.put("name", "Score Distribution");
        seriesItem.put("type", "radar");

        JSONArray valueArray = new JSONArray();
        // Scores are converted to double in list order, which must match the indicator order built
        // above for each value to land on its own axis.
        for (BigDecimal score : headCardCompDisplayInfo.getItemScoreList()) {
            valueArray.add(score.doubleValue());
        }

        JSONObject seriesData = new JSONObject();
        seriesData.put("value", valueArray);
        seriesData.put("name", "Score Data");

        JSONArray dataArray = new JSONArray();
        dataArray.add(seriesData);

        seriesItem.put("data", dataArray);
        seriesArray.add(seriesItem);

        optionData.put("series", seriesArray);
        return optionData;
    }

    /**
     * Applies the result color under the fc key to checkresult, then picks a fixed cstyles value
     * for flexpanelap1 by exact match against five color codes. At most one branch can match
     * because the codes differ.
     */
    private void changeColor(String displayColor) {
        Map<String, Object> uiParam = new HashMap();
        uiParam.put("fc", displayColor);
        getView().updateControlMetadata("checkresult", uiParam);

        Map<String, Object> customUiParam = new HashMap<>();
        // Each branch stores a fixed, pre-built style value under cstyles and is tied to one exact
        // color code.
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
        // Runs even when no code matched, sending an empty map, so an unrecognized color leaves
        // the panel's existing style in place.
        getView().updateControlMetadata("flexpanelap1", customUiParam);
    }
}
