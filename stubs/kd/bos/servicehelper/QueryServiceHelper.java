/*
 * Stand-in for the platform's query service: a SELECT of the given fields from the table named as
 * the entity, on the stand-in H2 database, the filters joined by AND with their values as
 * parameters.
 */
package kd.bos.servicehelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** System property holding the JDBC URL of the stand-in database. */
    public static final String DB_URL_PROPERTY = "ict.db.url";
    /** In memory, alive as long as the JVM; unquoted names are lower case, as the queries quote them. */
    public static final String DEFAULT_DB_URL = "jdbc:h2:mem:ict;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";

    public static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty(DB_URL_PROPERTY, DEFAULT_DB_URL));
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields,
                                       QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /**
     * @param orderBys no caller orders its rows; kept for the platform's signature
     * @param top      the most rows to return, -1 for no limit
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields,
                                       QFilter[] filters, String orderBys, int top) {
        String[] fields = selectFields.split(",");
        List<String> columns = new ArrayList<>(fields.length);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
            columns.add('"' + fields[i] + '"');
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", columns))
                .append(" FROM \"").append(entityName).append('"');
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < filters.length; i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(filters[i].getSql());
            params.addAll(filters[i].getParams());
        }
        if (top >= 0) {
            sql.append(" LIMIT ?");
            params.add(top);
        }
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            List<Row> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int i = 0; i < fields.length; i++) {
                        values.put(fields[i], resultSet.getObject(i + 1));
                    }
                    rows.add(new Row(values));
                }
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
    }
}
