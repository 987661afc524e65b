package kd.scm.pbd.business.analyserpt.builder;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.scm.pbd.business.analyserpt.AnalyseCard;

/**
 * Reads the cards of a grid container's layout: a JSON array of {"i", "x", "y", "w", "h"}.
 */
public class AnalyseCardBuilder {

    /** The layout's cards in its order, as a list the caller may sort. */
    public static List<AnalyseCard> buildListFromJson(String gridLayout) {
        return JSON.parseArray(gridLayout, AnalyseCard.class);
    }
}
