/*
 * Stand-in for the platform's flex field helper on balances: the balance entity holds one column
 * per flex field.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.tuple.Triple;

public class FlexUtils {

    /**
     * @param flexFilter flex field to the values wanted; an empty set means all values
     * @return the balance entity type, one "field in values" filter per non-empty set, and the flex
     * field names as extra columns to select
     */
    public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnBalance(
            Map<String, Set<Object>> flexFilter) {
        List<QFilter> filters = new ArrayList<>();
        flexFilter.forEach((field, values) -> {
            if (!values.isEmpty()) {
                filters.add(new QFilter(field, "in", values));
            }
        });
        return Triple.of(new MainEntityType("gl_balance"), filters, new ArrayList<>(flexFilter.keySet()));
    }
}
