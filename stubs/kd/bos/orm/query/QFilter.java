/*
 * Stand-in for the platform's query filter: one SQL condition on the column named as the property
 * (quoted, so dotted names work), its values kept as JDBC parameters.
 */
package kd.bos.orm.query;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class QFilter {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /**
     * @param compare "in" (a Collection or an array; over nothing it matches nothing) or an SQL
     *                comparison such as "=", "!=", ">", ">=", "<="
     */
    public QFilter(String property, String compare, Object value) {
        String column = '"' + property + '"';
        if ("in".equals(compare)) {
            Collection<?> values = value instanceof Collection
                    ? (Collection<?>) value : Arrays.asList((Object[]) value);
            if (values.isEmpty()) {
                sql.append("1 = 0");
                return;
            }
            sql.append(column).append(" IN (")
                    .append(String.join(", ", Collections.nCopies(values.size(), "?"))).append(')');
            values.forEach(this::addParam);
        } else {
            sql.append(column).append(' ').append(compare).append(" ?");
            addParam(value);
        }
    }

    public QFilter and(QFilter other) {
        sql.append(" AND ").append(other.sql);
        params.addAll(other.params);
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return params;
    }

    private void addParam(Object value) {
        params.add(value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
    }
}
