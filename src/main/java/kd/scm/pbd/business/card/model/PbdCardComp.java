/*
 * Holds one card component as PbdCardModelBuilder fills it: its id and name from the stored
 * record, its template's card form, example and option items, and a preview flag that only
 * getCardCompsForPreview sets. It has no logic, so each field holds just what was last set.
 */
package kd.scm.pbd.business.card.model;

import java.util.List;

/**
 * A card component (pbd_cardcomp): a card template with values bound to its option items, the card
 * form it shows in, the example option of its template, and its main indicator.
 */
public class PbdCardComp {

    private Long cardCompId;
    private String cardName;
    /**
     * Null, like cardFormId and exampleTpl, when the component has no template, because the
     * builder sets all three only in its template branch.
     */
    private Long cardTplId;
    private String cardFormId;
    private String exampleTpl;
    private Long mainIndicator;
    private boolean preview;
    /**
     * Holds the template's option tree or, when bound values exist, the items read from them in
     * stored order; the builder replaces the list rather than merging the two.
     */
    private List<PbdCardOptionItem> cardOptionItems;

    public Long getCardCompId() {
        return cardCompId;
    }

    public void setCardCompId(Long cardCompId) {
        this.cardCompId = cardCompId;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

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

    public String getExampleTpl() {
        return exampleTpl;
    }

    public void setExampleTpl(String exampleTpl) {
        this.exampleTpl = exampleTpl;
    }

    public Long getMainIndicator() {
        return mainIndicator;
    }

    public void setMainIndicator(Long mainIndicator) {
        this.mainIndicator = mainIndicator;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public List<PbdCardOptionItem> getCardOptionItems() {
        return cardOptionItems;
    }

    public void setCardOptionItems(List<PbdCardOptionItem> cardOptionItems) {
        this.cardOptionItems = cardOptionItems;
    }
}
