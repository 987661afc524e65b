/*
 * Turns a card component's option tree into the data its chart draws. The tree is walked parents
 * first, with an array item's bound rows standing in for its template children; items bound to the
 * indicator form give indicator ids and items bound to the dimension form give dimension entries.
 * When chart data is asked for, the indicators are computed by the service for their type and the
 * first dimension's distinct values gathered, before the option map is rebuilt from the tree with
 * those results in the bound places.
 */
package kd.scm.pbd.business.card;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.card.model.PbdCardComp;
import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.card.model.PbdCardOptionItem;
import kd.scm.pbd.business.card.model.PbdCardOptionalTypeEnum;
import kd.scm.pbd.business.card.model.PbdCardParseInput;
import kd.scm.pbd.business.card.model.PbdOptionalConfig;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdDimValue;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.scm.pbd.business.indicator.service.PbdIndicatorService;

/**
 * Walks card option trees and turns a card component into the option data its card draws.
 */
public class PbdCardUtil {

    /**
     * An item counts as bound to indicators or dimensions only when its optional type is databind
     * and its config's form id equals one of these.
     */
    private static final String INDICATOR_DATABIND = "pbd_indicator_databind";
    private static final String DIM_DATABIND = "pbd_dim_databind";

    /** Visits every item of the template tree, parents before their children. */
    public static void visitCardOptionItems(List<PbdCardOptionItem> cardOptionItems, Consumer<PbdCardOptionItem> visitor) {
        // A null list is walked as empty, so leaves end the recursion.
        for (PbdCardOptionItem item : cardOptionItems == null ? new ArrayList<PbdCardOptionItem>() : cardOptionItems) {
            visitor.accept(item);
            visitCardOptionItems(item.getSubOptionItemList(), visitor);
        }
    }

    /**
     * Visits every item that carries a bound value, parents first: an array item's rows (its bound
     * list of item maps) in row order in place of its template children.
     */
    public static void visitCardOptionItemsForBindValue(List<PbdCardOptionItem> cardOptionItems, Consumer<PbdCardOptionItem> visitor) {
        for (PbdCardOptionItem item : cardOptionItems == null ? new ArrayList<PbdCardOptionItem>() : cardOptionItems) {
            visitor.accept(item);
            // A bound row list replaces the template children; a non-list bind value falls back to
            // them.
            if (item.isArray() && item.getBindValue() instanceof List) {
                for (Object row : (List<?>) item.getBindValue()) {
                    visitCardOptionItemsForBindValue(rowItems(row), visitor);
                }
            } else {
                visitCardOptionItemsForBindValue(item.getSubOptionItemList(), visitor);
            }
        }
    }

    private static List<PbdCardOptionItem> rowItems(Object row) {
        List<PbdCardOptionItem> items = new ArrayList<>();
        if (row instanceof Map) {
            for (Object value : ((Map<?, ?>) row).values()) {
                // Values that are not items yet are converted through a JSON round trip; a row
                // that is not a map yields no items.
                items.add(value instanceof PbdCardOptionItem ? (PbdCardOptionItem) value : JSON.parseObject(JSON.toJSONString(value), PbdCardOptionItem.class));
            }
        }
        return items;
    }

    /**
     * The option data of a card component: the indicators bound to it (their ids per bound item, in
     * series order; the input's indicators when it gives them) and its bound dimensions; with chart data, each indicator computed over the
     * bound dimensions (by its formula; none without one) and the values of the first of them; with option, the template's option with
     * the bound values in place (an indicator item gives its values per dimension value, or one
     * total per indicator without a dimension; a dimension item gives the dimension values).
     */
    public static PbdCardOptionData parseCardComp(PbdCardComp cardComp, PbdCardParseInput cardParseInput) {
        PbdCardOptionData cardOptionData = new PbdCardOptionData();
        // Insertion order with no repeats: ids bound twice load once, in the order first seen.
        Set<Long> indicatorIds = new LinkedHashSet<>();
        visitCardOptionItemsForBindValue(cardComp.getCardOptionItems(), item -> {
            if (isBoundTo(item, INDICATOR_DATABIND)) {
                List<Object> ids = new ArrayList<>();
                // Going through String accepts ids bound as numbers or as text, so 101 and "101"
                // both give 101L.
                bindList(item).forEach(id -> ids.add(Long.valueOf(String.valueOf(id))));
                // One id list per bound item, kept even when ids repeat across items.
                cardOptionData.getIndicatorIdsList().add(ids);
                ids.forEach(id -> indicatorIds.add((Long) id));
            } else if (isBoundTo(item, DIM_DATABIND)) {
                for (Object dimEntry : bindList(item)) {
                    cardOptionData.getIndicatorDimEntryList().add(JSON.parseObject(JSON.toJSONString(dimEntry), PbdIndicatorDimEntry.class));
                }
            }
        });
        // Indicators given in the input are used as they are, and the ids found here are then not
        // loaded.
        cardOptionData.setIndicatorList(cardParseInput.getIndicatorList() != null ? cardParseInput.getIndicatorList()
                : PbdIndicatorModelBuilder.create().getIndicatorsByIds(new ArrayList<>(indicatorIds)));
        // Left null unless chart data is asked for; optionValue treats null as no bound data and
        // falls through to the item's own value.
        Map<Long, List<Map<String, Object>>> results = cardParseInput.isOutputChartData() ? new LinkedHashMap<>() : null;
        if (results != null) {
            // Only the first dimension entry's number is read as the row key that holds dimension
            // values.
            String dimNumber = cardOptionData.getIndicatorDimEntryList().isEmpty() ? null : cardOptionData.getIndicatorDimEntryList().get(0).getDim().getNumber();
            Set<Object> dimValues = new LinkedHashSet<>();
            for (PbdIndicator indicator : cardOptionData.getIndicatorList()) {
                // Every indicator gets the card's whole dimension list, replacing its own only
                // when the card binds some.
                if (!cardOptionData.getIndicatorDimEntryList().isEmpty()) {
                    indicator.setIndicatorDimEntryList(cardOptionData.getIndicatorDimEntryList());
                }
                PbdIndicatorService service = PbdBusinessFactory.serviceOf(PbdIndicatorService.class, indicator.getType());
                String expression = StringUtils.isBlank(indicator.getCalformula()) ? null : JSON.parseObject(indicator.getCalformula(), CRFormula.class).getExpression();
                // No service for the type or no formula expression gives an empty row list, so
                // that indicator adds nothing.
                List<Map<String, Object>> rows = service == null || StringUtils.isBlank(expression) ? new ArrayList<>() : service.calculate(indicator, expression, null);
                results.put(indicator.getId(), rows);
                rows.forEach(row -> {
                    if (dimNumber != null) {
                        dimValues.add(row.get(dimNumber));
                    }
                });
            }
            // Dimension values are distinct, in the order first met across indicators; a row
            // lacking the key adds one null value.
            dimValues.forEach(value -> cardOptionData.getDimValues().add(new PbdDimValue(dimNumber, value)));
        }
        if (cardParseInput.isOutputOption()) {
            // With results still null when chart data was not asked for, bound items here keep
            // their raw bind values.
            cardOptionData.setOption(buildOption(cardComp.getCardOptionItems(), cardOptionData, results));
        }
        return cardOptionData;
    }

    /** The ids of the indicators bound to the items, in item order, each once. */
    public static List<Long> parseIndicatorIds(List<PbdCardOptionItem> cardOptionItems) {
        Set<Long> indicatorIds = new LinkedHashSet<>();
        visitCardOptionItemsForBindValue(cardOptionItems, item -> {
            if (isBoundTo(item, INDICATOR_DATABIND)) {
                bindList(item).forEach(id -> indicatorIds.add(Long.valueOf(String.valueOf(id))));
            }
        });
        return new ArrayList<>(indicatorIds);
    }

    /** The dimension entries bound to the items, in item order. */
    public static List<PbdIndicatorDimEntry> parseDimInputs(List<PbdCardOptionItem> cardOptionItems) {
        List<PbdIndicatorDimEntry> dimEntries = new ArrayList<>();
        visitCardOptionItemsForBindValue(cardOptionItems, item -> {
            if (isBoundTo(item, DIM_DATABIND)) {
                bindList(item).forEach(dimEntry -> dimEntries.add(JSON.parseObject(JSON.toJSONString(dimEntry), PbdIndicatorDimEntry.class)));
            }
        });
        return dimEntries;
    }

    private static boolean isBoundTo(PbdCardOptionItem item, String formId) {
        PbdOptionalConfig config = item.getOptionalConfig();
        // A null config never matches.
        return PbdCardOptionalTypeEnum.DATABIND.getVal().equals(item.getOptionalType()) && config != null && formId.equals(config.getFormId());
    }

    private static List<?> bindList(PbdCardOptionItem item) {
        Object bindValue = item.getBindValue();
        // A non-blank string is read as a JSON array and a list is used directly; anything else,
        // including a blank string or null, gives an empty list.
        if (bindValue instanceof String && StringUtils.isNotBlank(bindValue)) {
            return JSON.parseArray((String) bindValue);
        }
        return bindValue instanceof List ? (List<?>) bindValue : new ArrayList<>();
    }

    /**
     * Keys follow the items' order; a later item with the same key replaces an earlier one.
     */
    private static Map<String, Object> buildOption(List<PbdCardOptionItem> items, PbdCardOptionData data, Map<Long, List<Map<String, Object>>> results) {
        Map<String, Object> option = new LinkedHashMap<>();
        for (PbdCardOptionItem item : items == null ? new ArrayList<PbdCardOptionItem>() : items) {
            option.put(item.getOptionItemKey(), optionValue(item, data, results));
        }
        return option;
    }

    private static Object optionValue(PbdCardOptionItem item, PbdCardOptionData data, Map<Long, List<Map<String, Object>>> results) {
        // Checks run in this order: dimension binding, indicator binding, any other bound value,
        // then array, object and leaf; the first that applies wins.
        if (isBoundTo(item, DIM_DATABIND) && results != null) {
            List<Object> values = new ArrayList<>();
            data.getDimValues().forEach(dimValue -> values.add(dimValue.getValue()));
            return values;
        }
        if (isBoundTo(item, INDICATOR_DATABIND) && results != null) {
            return indicatorValues(bindList(item), data, results);
        }
        if (StringUtils.isNotBlank(item.getOptionalType()) && StringUtils.isNotBlank(item.getBindValue())) {
            Object bindValue = item.getBindValue();
            String text = String.valueOf(bindValue).trim();
            // Bound text that looks like a JSON array or object is parsed; other bound values pass
            // through unchanged.
            return bindValue instanceof String && (text.startsWith("[") || text.startsWith("{")) ? JSON.parse(text) : bindValue;
        }
        if (item.isArray() && !item.getSubOptionItemList().isEmpty()) {
            List<Object> rows = new ArrayList<>();
            if (item.getBindValue() instanceof List) {
                ((List<?>) item.getBindValue()).forEach(row -> rows.add(buildOption(rowItems(row), data, results)));
            } else {
                // Without bound rows an array yields a single row built from its template
                // children.
                rows.add(buildOption(item.getSubOptionItemList(), data, results));
            }
            return rows;
        }
        if (!item.getSubOptionItemList().isEmpty()) {
            return buildOption(item.getSubOptionItemList(), data, results);
        }
        return defaultValue(item);
    }

    /** Per dimension value the sum of the indicators' values there (null where none has one); without dimension values one total per indicator. */
    private static List<Object> indicatorValues(List<?> indicatorIds, PbdCardOptionData data, Map<Long, List<Map<String, Object>>> results) {
        List<Object> values = new ArrayList<>();
        // Without dimension values each bound indicator gives one total over all its rows, in
        // bound order.
        if (data.getDimValues().isEmpty()) {
            for (Object indicatorId : indicatorIds) {
                values.add(sum(results.get(Long.valueOf(String.valueOf(indicatorId))), null, null));
            }
            return values;
        }
        for (PbdDimValue dimValue : data.getDimValues()) {
            BigDecimal total = null;
            for (Object indicatorId : indicatorIds) {
                BigDecimal value = sum(results.get(Long.valueOf(String.valueOf(indicatorId))), dimValue.getDimNumber(), dimValue.getValue());
                // Null values are skipped in the sum: for a dimension value where indicator A
                // gives 5 and B has no rows, the total is 5; where none has a value it stays null.
                total = value == null ? total : total == null ? value : total.add(value);
            }
            values.add(total);
        }
        return values;
    }

    private static BigDecimal sum(List<Map<String, Object>> rows, String dimNumber, Object dimValue) {
        BigDecimal total = null;
        for (Map<String, Object> row : rows == null ? new ArrayList<Map<String, Object>>() : rows) {
            Object value = row.get("value");
            // Rows without a value never count; with no dimension every row counts, else only rows
            // whose dimension key equals the value.
            if (value != null && (dimNumber == null || Objects.equals(row.get(dimNumber), dimValue))) {
                // Going through the text keeps the decimal as written, e.g. 0.1 stays exactly 0.1
                // rather than a binary double.
                BigDecimal decimal = new BigDecimal(String.valueOf(value));
                total = total == null ? decimal : total.add(decimal);
            }
        }
        return total;
    }

    /** The default value of a leaf as its type says: an array's JSON, a boolean, a decimal, or the text. */
    private static Object defaultValue(PbdCardOptionItem item) {
        String defaultValue = item.getDefaultValue();
        if (StringUtils.isBlank(defaultValue)) {
            // A null or blank default is returned as it is.
            return defaultValue;
        }
        if (item.isArray()) {
            return JSON.parseArray(defaultValue);
        }
        if ("boolean".equals(item.getOptionItemType())) {
            return Boolean.valueOf(defaultValue);
        }
        // Types other than boolean and decimal keep the text.
        return "decimal".equals(item.getOptionItemType()) ? new BigDecimal(defaultValue) : defaultValue;
    }
}
