/*
 * Base form plugin for card data-binding dialogs. initialize registers dimfilters as a custom
 * control and, when the "lock" parameter is true, disables contentpanel and hides btnok and
 * btncancel so the dialog is read-only. getCardOptionItems turns the JSON map in
 * "CardOptionItemsWithValue" into a list of PbdCardOptionItem.
 */
package kd.scm.pbd.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.pbd.business.card.model.PbdCardOptionItem;

public class PbdDatabindPlugin extends AbstractFormPlugin {
	private static final String KEY_DIMFILTERS = "dimfilters";
	private static final String BTN_OK = "btnok";

	@Override
	public void initialize() {
		super.initialize();
		getView().addCustomControls(new String[] { KEY_DIMFILTERS });
		// The null check comes before the cast; an absent or false lock leaves the dialog
		// editable.
		if (getView().getFormShowParameter().getCustomParam("lock") != null
				&& (boolean) getView().getFormShowParameter().getCustomParam("lock")) {
			getView().setEnable(false, "contentpanel");
			getView().setVisible(false, new String[] { "btnok", "btncancel" });
		}
	}

	protected List<PbdCardOptionItem> getCardOptionItems() {
		String cardOptionItemsWithValue = (String) getView().getFormShowParameter().getCustomParam("CardOptionItemsWithValue");
		if (StringUtils.isNotBlank(cardOptionItemsWithValue)) {
		    // Map keys are ignored. Each value is re-serialized to JSON and then read back as
		    // PbdCardOptionItem, which turns the generic parsed maps into typed items.
		    Map<String,Object> cardOptionItemsWithValueMap = (Map<String,Object>)SerializationUtils.fromJsonString(cardOptionItemsWithValue, Map.class);
			List<PbdCardOptionItem> cardOptionItems = new ArrayList<>(cardOptionItemsWithValueMap.size());
			for (Object optionItemsWithValueObj : cardOptionItemsWithValueMap.values()) {
			    cardOptionItems.add(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(optionItemsWithValueObj), PbdCardOptionItem.class));
            }
			return cardOptionItems;
		} else {
			// A blank parameter yields a new empty list rather than null.
			return new ArrayList<>();
		}
	}

}
