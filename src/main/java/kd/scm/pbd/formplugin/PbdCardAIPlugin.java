/*
 * Shows an AI suggestion in a panel on the card. showCard reads the card option from the
 * "cardOption" custom parameter, or from getCardOptionData when that parameter is empty. It then
 * parses the option's "indicatorAnalysis" JSON string to get the suggestion text. Finally it
 * embeds the pbd_ai_analyze form, carrying that text, in the ai_flex_analyze container.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.scm.pbd.business.ai.model.PbdAIIndicatorAnalysis;
import kd.scm.pbd.business.card.model.PbdCardOptionData;

public class PbdCardAIPlugin extends PbdCardPlugin{
    private static final String FLEX_AI_ANALYZE = "ai_flex_analyze";

    @Override
    protected void showCard() {
        Map<String, Object> option = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("cardOption");
        if(ObjectUtils.isEmpty(option)){
            PbdCardOptionData cardOptionData = getCardOptionData();
            option = cardOptionData.getOption();
        }

        // Fallback text, kept when the option is empty or its "indicatorAnalysis" string is blank.
        String suggestion = ResManager.loadKDString("暂无建议", "PbdCardAIPlugin_0", "scm-pbd-formplugin");

        if (!ObjectUtils.isEmpty(option)) {
            String indicatorAnalysis = (String)option.get("indicatorAnalysis");
            if (StringUtils.isNotBlank(indicatorAnalysis)) {
                PbdAIIndicatorAnalysis aiIndicatorAnalysis = JSON.parseObject(indicatorAnalysis, PbdAIIndicatorAnalysis.class);
                suggestion = aiIndicatorAnalysis.getIndicatorSuggestion();
            }
        }

        // The panel is opened in every case, so the fallback text is shown when no analysis
        // exists.
        showAiAnalyze(suggestion);
    }

    private void showAiAnalyze(String indicatorSuggestion){
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pbd_ai_analyze");
        // InContainer places the form inside the flex panel named by FLEX_AI_ANALYZE rather than
        // opening a new window.
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey(FLEX_AI_ANALYZE);
        fsp.setCustomParam("title", ResManager.loadKDString("AI建议", "PbdCardAIPlugin_1", "scm-pbd-formplugin"));
        fsp.setCustomParam("defaultContent", indicatorSuggestion);
        getView().showForm(fsp);
    }
}
