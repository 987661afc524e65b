package kd.scm.pbd.business.card.builder;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.business.card.model.PbdCardComp;
import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.card.model.PbdCardOptionItem;
import kd.scm.pbd.business.card.model.PbdCardParseInput;
import kd.scm.pbd.business.card.model.PbdCardTpl;
import kd.scm.pbd.business.card.model.PbdOptionalConfig;

/**
 * Builds the card model from stored card templates (pbd_cardtpl) and card components
 * (pbd_cardcomp). Each call gives new objects, which callers may change.
 */
public class PbdCardModelBuilder {

    /** The card template of a stored id: its card form and its option tree (the rows of its entry by pid); no items when there is none. */
    public static PbdCardTpl getCardTpl(Long cardTplId) {
        PbdCardTpl cardTpl = new PbdCardTpl();
        cardTpl.setCardTplId(cardTplId);
        DynamicObject cardTplDyn = cardTplId == null ? null : BusinessDataServiceHelper.loadSingle(cardTplId, "pbd_cardtpl");
        if (cardTplDyn != null) {
            DynamicObject cardDyn = cardTplDyn.getDynamicObject("card");
            cardTpl.setCardFormId(cardDyn == null ? null : cardDyn.getString("number"));
            cardTpl.setCardOptionItems(buildOptionItems(cardTplDyn.getDynamicObjectCollection("entryentity"), 0L));
        }
        return cardTpl;
    }

    private static List<PbdCardOptionItem> buildOptionItems(DynamicObjectCollection rows, long pid) {
        List<PbdCardOptionItem> items = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (row.getLong("pid") != pid) {
                continue;
            }
            PbdCardOptionItem item = new PbdCardOptionItem();
            item.setOptionItemKey(row.getString("optionitemkey"));
            item.setOptionItemType(row.getString("optionitemtype"));
            item.setArray(row.getBoolean("isarray"));
            item.setDefaultValue(row.getString("defaultvalue"));
            item.setOptionalType(row.getString("optionaltype"));
            String optionalConfig = row.getString("optionalconfig");
            if (StringUtils.isNotBlank(optionalConfig)) {
                item.setOptionalConfig(JSON.parseObject(optionalConfig, PbdOptionalConfig.class));
            }
            item.setSubOptionItemList(row.getLong("id") == 0L ? new ArrayList<>() : buildOptionItems(rows, row.getLong("id")));
            items.add(item);
        }
        return items;
    }

    /**
     * The card component of card component data, saved or not: its template's card form, example
     * option and option items, the items taking the values bound in "cardoptionbindvalue_tag" (a
     * map of option item key to the item with its value, in its order) when there are any.
     */
    public static PbdCardComp getCardCompByDyn(DynamicObject cardCompDyn) {
        PbdCardComp cardComp = new PbdCardComp();
        cardComp.setCardCompId(cardCompDyn.getLong("id"));
        cardComp.setCardName(cardCompDyn.getString("name"));
        DynamicObject indicatorDyn = cardCompDyn.getDynamicObject("indicator");
        cardComp.setMainIndicator(indicatorDyn == null ? null : indicatorDyn.getLong("id"));
        DynamicObject cardTplDyn = cardCompDyn.getDynamicObject("cardtpl");
        if (cardTplDyn != null) {
            PbdCardTpl cardTpl = getCardTpl(cardTplDyn.getLong("id"));
            cardComp.setCardTplId(cardTpl.getCardTplId());
            cardComp.setCardFormId(cardTpl.getCardFormId());
            cardComp.setExampleTpl(cardTplDyn.getString("exampletpl_tag"));
            cardComp.setCardOptionItems(cardTpl.getCardOptionItems());
        }
        String bindValue = cardCompDyn.getString("cardoptionbindvalue_tag");
        if (StringUtils.isNotBlank(bindValue)) {
            List<PbdCardOptionItem> items = new ArrayList<>();
            for (Object item : JSON.parseObject(bindValue, Feature.OrderedField).values()) {
                items.add(JSON.parseObject(JSON.toJSONString(item), PbdCardOptionItem.class, Feature.OrderedField));
            }
            cardComp.setCardOptionItems(items);
        }
        return cardComp;
    }

    /** The card component of a stored id; null when there is none. */
    public static PbdCardComp getCardCompById(Long cardCompId) {
        DynamicObject cardCompDyn = cardCompId == null ? null : BusinessDataServiceHelper.loadSingle(cardCompId, "pbd_cardcomp");
        return cardCompDyn == null ? null : getCardCompByDyn(cardCompDyn);
    }

    /** The stored card components of the ids, in their order; ids with none are left out. */
    public static List<PbdCardComp> getCardComps(List<Long> cardCompIds) {
        List<PbdCardComp> cardComps = new ArrayList<>();
        for (Long cardCompId : cardCompIds) {
            PbdCardComp cardComp = getCardCompById(cardCompId);
            if (cardComp != null) {
                cardComps.add(cardComp);
            }
        }
        return cardComps;
    }

    public static String cardParseInput2Json(PbdCardParseInput cardParseInput) {
        return JSON.toJSONString(cardParseInput);
    }

    /** The stored card components of the ids as previews: their cards show their templates' examples. */
    public static List<PbdCardComp> getCardCompsForPreview(List<Long> cardCompIds) {
        List<PbdCardComp> cardComps = getCardComps(cardCompIds);
        cardComps.forEach(cardComp -> cardComp.setPreview(true));
        return cardComps;
    }

    public static String cardOptionDataToJson(PbdCardOptionData cardOptionData) {
        return JSON.toJSONString(cardOptionData);
    }
}
