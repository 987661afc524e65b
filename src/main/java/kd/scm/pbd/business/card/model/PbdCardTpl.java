/*
 * Holds a card template as PbdCardModelBuilder.getCardTpl builds it; with no stored record only
 * the id is set, and the form and items stay null.
 */
package kd.scm.pbd.business.card.model;

import java.util.List;

/**
 * A card template (pbd_cardtpl): the card form it draws with and its option tree.
 */
public class PbdCardTpl {

    private Long cardTplId;
    private String cardFormId;
    /**
     * Holds only the top-level items, those with pid 0; deeper rows hang off each item's sub-list.
     */
    private List<PbdCardOptionItem> cardOptionItems;

    public Long getCardTplId() {
        return cardTplId;
    }

    public void setCardTplId(Long cardTplId) {
        this.cardTplId = cardTplId;
    }

    public String getCardFormId() {
        return cardFormId;
    }

    public void setCardFormId(String cardFormId) {
        this.cardFormId = cardFormId;
    }

    public List<PbdCardOptionItem> getCardOptionItems() {
        return cardOptionItems;
    }

    public void setCardOptionItems(List<PbdCardOptionItem> cardOptionItems) {
        this.cardOptionItems = cardOptionItems;
    }
}
