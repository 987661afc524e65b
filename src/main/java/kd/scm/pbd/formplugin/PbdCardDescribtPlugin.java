/*
 * Fills the describe field with the indicator analysis text from a card's option data. If there is
 * no analysis, it shows a localized "no data" text instead.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pbd.business.ai.model.PbdAIIndicatorAnalysis;
import kd.scm.pbd.business.card.model.PbdCardOptionData;

public class PbdCardDescribtPlugin extends PbdCardPlugin {

    private static final Log log = LogFactory.getLog(PbdCardDescribtPlugin.class);

    /**
     * The cardOption custom parameter comes first. Only when it is empty is getCardOptionData()
     * used.
     */
    @Override
    protected void showCard() {
        Map<String, Object> option = (Map) this.getView().getFormShowParameter().getCustomParam("cardOption");
        log.info("cardOption:"+option);
        if(ObjectUtils.isEmpty(option)){
            PbdCardOptionData cardOptionData = getCardOptionData();
            option = cardOptionData.getOption();
        }
        String describe = ResManager.loadKDString("暂无数据","PbdCardDescriptPlugin_0","scm-pbd-formplugin");
        if(!ObjectUtils.isEmpty(option)){
           Object indicatorAnalysis = option.get("indicatorAnalysis");
           if(!ObjectUtils.isEmpty(indicatorAnalysis)){
               PbdAIIndicatorAnalysis aiIndicatorAnalysis;
               // A string is parsed as JSON directly. Any other object, such as a map, is
               // serialized and parsed again to turn it into PbdAIIndicatorAnalysis.
               if(indicatorAnalysis instanceof String){
                   aiIndicatorAnalysis = JSON.parseObject((String) indicatorAnalysis, PbdAIIndicatorAnalysis.class);
               }else{
                   aiIndicatorAnalysis = JSON.parseObject(JSON.toJSONString(indicatorAnalysis), PbdAIIndicatorAnalysis.class);
               }
               describe = aiIndicatorAnalysis.getIndicatorAnalysis();
           }
        }
        getModel().setValue("describe",describe);
    }

}
