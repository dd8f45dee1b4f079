/*
 * Stand-in for the platform's balance query: the selected columns of the balance entity, through
 * the stand-in query service.
 */
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceQueryExecutor {

    private static final BalanceQueryExecutor INSTANCE = new BalanceQueryExecutor();

    public static BalanceQueryExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * Rows of the given organizations, book type and account table whose period lies between the
     * two ids, whose account is a bd_accountview row that the account filter matches, and that
     * every custom filter matches.
     */
    public DataSet getBalance(String selector, Long[] orgIds, long bookTypeId, long accountTableId,
                              long startPeriodId, long endPeriodId, QueryParam param) {
        Set<Long> accountIds = new HashSet<>();
        try (DataSet accounts = QueryServiceHelper.queryDataSet("BalanceQueryExecutor#accounts",
                "bd_accountview", "id", new QFilter[]{param.getAccountFilter()}, null)) {
            for (Row row : accounts) {
                accountIds.add(row.getLong("id"));
            }
        }
        List<QFilter> filters = new ArrayList<>(List.of(
                new QFilter("org", "in", orgIds),
                new QFilter("booktype", "=", bookTypeId),
                new QFilter("accounttable", "=", accountTableId),
                new QFilter("period", ">=", startPeriodId),
                new QFilter("period", "<=", endPeriodId),
                new QFilter("account", "in", accountIds)));
        filters.addAll(param.getCustomFilter());
        return QueryServiceHelper.queryDataSet("BalanceQueryExecutor#getBalance",
                param.getBalEntityType().getName(), selector, filters.toArray(new QFilter[0]), null);
    }
}
