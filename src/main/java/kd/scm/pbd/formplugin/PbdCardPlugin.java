package kd.scm.pbd.formplugin;

import java.util.EventObject;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.pbd.business.card.PbdCardUtil;
import kd.scm.pbd.business.card.model.PbdCardComp;
import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.card.model.PbdCardParseInput;

/**
 * Base of the card forms: once the form's data is bound the card shows its content (showCard).
 * The card component it shows comes as JSON in the "cardComp" param, its indicators as narrowed by
 * an analysis report in the "cardParseInput" param when given; the subclasses read a given
 * "cardOption" themselves.
 */
public abstract class PbdCardPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showCard();
    }

    protected abstract void showCard();

    /** The option data of the card component being shown, with its option and chart data; empty without one. */
    protected PbdCardOptionData getCardOptionData() {
        String cardComp = (String) getView().getFormShowParameter().getCustomParam("cardComp");
        String givenInput = (String) getView().getFormShowParameter().getCustomParam("cardParseInput");
        PbdCardParseInput cardParseInput = StringUtils.isBlank(givenInput) ? new PbdCardParseInput() : JSON.parseObject(givenInput, PbdCardParseInput.class);
        cardParseInput.setOutputOption(true);
        cardParseInput.setOutputChartData(true);
        return PbdCardUtil.parseCardComp(JSON.parseObject(StringUtils.isBlank(cardComp) ? "{}" : cardComp, PbdCardComp.class), cardParseInput);
    }
}
