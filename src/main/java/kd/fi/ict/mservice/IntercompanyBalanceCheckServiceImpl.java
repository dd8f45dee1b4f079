/*
 * Reconciles intercompany balances for accounts whose check item is a customer or supplier. A
 * client record's internal_company field links it to another organization. Every entry point first
 * runs resolveAcctInfoMap and groups accounts by flex field and value source. It then looks up
 * which clients map to which organizations in the customer and supplier master data, and queries
 * closing balances through BalanceQueryExecutor. Those balances are summed into maps keyed by
 * account number and counter organization, and organization numbers and names are looked up in
 * bos_org. The check methods compare the absolute sum of the two sides against pairwise
 * tolerances, while the detail methods return per-account balances; no state survives between
 * calls.
 */
package kd.fi.ict.mservice;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.FlexUtils;
import kd.fi.ict.service.IntercompanyBalanceCheckService;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 内部公司余额核对服务实现。
 * <p>
 * 查询方法：
 * <ol>
 *   <li>{@link #check}/{@link #checkAuto} - 内部公司余额核对（check 返回单行，checkAuto 按对方组织返回多行）
 *   <li>{@link #queryBalanceDetail}/{@link #queryBalanceDetailAuto} - 余额明细（queryBalanceDetail 返回两行：本方余额、对方余额）
 *   <li>{@link #querySelfBalance} - 多个组织对各对方组织的余额（返回多行）
 * </ol>
 */
public class IntercompanyBalanceCheckServiceImpl implements IntercompanyBalanceCheckService {

    /**
     * Column on bd_customer and bd_supplier holding the organization id a client represents;
     * queries treat zero as no link and use "> 0" or "= orgId" to find linked clients.
     */
    private static final String INTERNAL_COMPANY = "internal_company";
    /**
     * Closing balance column read from every balance row; a null value is counted as zero before
     * being summed per account number.
     */
    private static final String FIELD_ENDFOR = "endfor";
    /**
     * Client master id; the ids collected from this column are compared with the flex values found
     * on balance rows.
     */
    private static final String FIELD_MASTERID = "masterid";
    /**
     * Dotted paths into the account's check item entries, read from the same row as the account
     * id, so each row pairs one account with one check item.
     */
    private static final String CHECKITEM_FLEXFIELD = "checkitementry.asstactitem.flexfield";
    private static final String CHECKITEM_VALUESOURCE = "checkitementry.asstactitem.valuesource";
    /**
     * Only check items sourced from these two entities are resolved, so every FlexFieldInfo built
     * here names one of them as its value source.
     */
    private static final String BD_CUSTOMER = "bd_customer";
    private static final String BD_SUPPLIER = "bd_supplier";
    private static final Log LOGGER = LogFactory.getLog(IntercompanyBalanceCheckServiceImpl.class);

    /**
     * Compares one organization pair. The forward sum is orgId's balances on clients linked to
     * counterOrgId. The reverse sum is counterOrgId's balances on clients linked to orgId. For
     * example, a forward of 1000 and a reverse of -1000 give a diff of 0 and a balanced row. The
     * result always holds exactly one row unless no account resolves.
     */
    @Override
    public List<Map<String, Object>> check(long orgId, long counterOrgId, long bookTypeId,
                                           DynamicObject periodDyn, long accountTableId,
                                           List<String> accountNumbers, List<String> tolerances) {
        // The period id bounds both ends of the balance query, so every balance read is the
        // closing balance of this single period.
        long periodId = periodDyn.getLong("id");
        // The period end date selects the account version valid on that day; if no requested
        // account has a customer or supplier check item, the caller gets an empty list rather than
        // a zero-diff row.
        Map<Long, AcctInfo> acctInfoMap = resolveAcctInfoMap(accountNumbers, periodDyn.getDate("enddate"));
        if (acctInfoMap.isEmpty()) {
            return Collections.emptyList();
        }

        Map<Long, FlexFieldInfo> acctFlexMap = toFlexMap(acctInfoMap);

        // All accounts collapse into one forward figure, so per-account offsets cancel out before
        // the comparison; an empty map sums to zero.
        BigDecimal forwardBalance = sumValues(
                queryForwardBalanceByAcct(orgId, bookTypeId, periodId, accountTableId,
                        acctInfoMap, counterOrgId, accountNumbers));

        // 反向：对方组织中以本组织为内部公司的客商余额
        Map<String, Set<Long>> entityToClientIds = buildCounterClientIds(acctFlexMap, orgId);
        // If no client anywhere links back to orgId, queryReverseBalanceByAcct returns an empty
        // map and the reverse side becomes zero.
        BigDecimal reverseBalance = sumValues(
                queryReverseBalanceByAcct(counterOrgId, bookTypeId, periodId, accountTableId,
                        acctInfoMap, entityToClientIds, accountNumbers));

        // Tolerances are keyed by an order-independent organization-number pair, so "A,B,5" and
        // "B,A,5" both apply to this pair.
        Map<String, BigDecimal> toleranceMap = parseTolerance(tolerances);

        Set<Long> allOrgIds = new HashSet<>(2);
        allOrgIds.add(orgId);
        allOrgIds.add(counterOrgId);
        Map<Long, String> orgIdToNumberMap = new HashMap<>(2);
        Map<Long, String> orgIdToNameMap = new HashMap<>(2);
        // Both ids are resolved in one bos_org query that fills the two maps passed in.
        queryOrgInfo(allOrgIds, orgIdToNumberMap, orgIdToNameMap);
        // A missing self organization shows as an empty number, but a missing counter organization
        // falls back to its id as text so the row still identifies it.
        String selfOrgNumber = orgIdToNumberMap.getOrDefault(orgId, "");
        String selfOrgName = orgIdToNameMap.getOrDefault(orgId, "");
        String counterOrgNumber = orgIdToNumberMap.getOrDefault(counterOrgId, String.valueOf(counterOrgId));
        String counterOrgName = orgIdToNameMap.getOrDefault(counterOrgId, "");

        // 单个对方组织，返回单行核对结果
        return buildCheckResult(selfOrgNumber, selfOrgName, counterOrgNumber, counterOrgName,
                forwardBalance, reverseBalance, toleranceMap);
    }

    /**
     * Same comparison as check, but the counter organizations are discovered rather than given.
     * Every client with a nonzero internal_company defines one, and the method returns one row per
     * counter organization found on either side.
     */
    @Override
    public List<Map<String, Object>> checkAuto(long orgId, long bookTypeId,
                                               DynamicObject periodDyn, long accountTableId,
                                               List<String> accountNumbers, List<String> tolerances) {
        long periodId = periodDyn.getLong("id");
        Map<Long, AcctInfo> acctInfoMap = resolveAcctInfoMap(accountNumbers, periodDyn.getDate("enddate"));
        if (acctInfoMap.isEmpty()) {
            return Collections.emptyList();
        }

        Map<Long, FlexFieldInfo> acctFlexMap = toFlexMap(acctInfoMap);

        // 预加载内部公司上下文
        long startTime = System.currentTimeMillis();
        // Loaded once and shared by the forward and reverse queries: value source to client master
        // id to internal company organization id.
        Map<String, Map<Long, Long>> intercompanyContext = queryIntercompanyContext(acctFlexMap);
        // Defaults to true when the parameter is absent; true pushes the client ids into the
        // balance query filter, false fetches every flex value and relies on the checks inside the
        // row loops.
        boolean useFlexFilter = BillParamUtil.getBooleanValue("P9H6JC5EVP1",
                "fi.bd.querybalance.enableflexfilter", true);

        // 正向查询：本组织 -> 所有对方组织，累加到 Map<对方组织ID, 合计余额>
        Map<Long, BigDecimal> forwardMap =
                collapseToOrg(queryForwardDetailAuto(orgId, bookTypeId, periodId, accountTableId,
                        acctInfoMap, accountNumbers, intercompanyContext, useFlexFilter));
        LOGGER.info("Forward query completed in {} ms", (System.currentTimeMillis() - startTime));

        // 反向查询：所有对方组织 -> 本组织，累加到 Map<对方组织ID, 合计余额>
        buildReverseQueryContext(acctFlexMap, orgId);
        // The reverse side keys each sum by the organization that owns the balance row, so it can
        // be matched with forwardMap, which is keyed by internal company.
        Map<Long, BigDecimal> reverseMap =
                collapseToOrg(queryReverseDetailAuto(intercompanyContext, bookTypeId, periodId, accountTableId,
                        acctInfoMap, accountNumbers, orgId, useFlexFilter));

        // 解析容差参数
        Map<String, BigDecimal> toleranceMap = parseTolerance(tolerances);

        // 批量查询组织信息
        Set<Long> allOrgIds = new HashSet<>();
        // The union covers counter organizations that appear on only one side, so those rows also
        // get numbers and names.
        allOrgIds.add(orgId);
        allOrgIds.addAll(forwardMap.keySet());
        allOrgIds.addAll(reverseMap.keySet());
        Map<Long, String> orgIdToNumberMap = new HashMap<>();
        Map<Long, String> orgIdToNameMap = new HashMap<>();
        queryOrgInfo(allOrgIds, orgIdToNumberMap, orgIdToNameMap);

        // Organization number comparison and tolerance lookup both use these strings, so an empty
        // fallback still yields a usable pair key.
        String selfOrgNumber = orgIdToNumberMap.getOrDefault(orgId, "");
        String selfOrgName = orgIdToNameMap.getOrDefault(orgId, "");

        // 构建结果
        return buildCheckResults(selfOrgNumber, selfOrgName, forwardMap, reverseMap,
                toleranceMap, orgIdToNumberMap, orgIdToNameMap);
    }

    /**
     * 解析并缓存科目核算项信息。
     * 一次查询所有请求科目的核算项信息，避免后续重复查询。
     */
    Map<Long, AcctInfo> resolveAcctInfoMap(List<String> accountNumbers, Date periodEndDate) {
        // A null or empty list returns before any query, so every entry point returns an empty
        // result without touching balances.
        if (accountNumbers == null || accountNumbers.isEmpty()) {
            return Collections.emptyMap();
        }
        // Keyed by account id; only accounts with at least one customer or supplier check item
        // that has a non-empty flex field end up here.
        Map<Long, AcctInfo> result = new HashMap<>();
        String fields = "id,number,name,"
                + "checkitementry.asstactitem.flexfield,checkitementry.asstactitem.valuesource";
        // The three filters are combined by AND: requested numbers, customer or supplier check
        // items, and the version whose start and end dates enclose the period end.
        QFilter numberFilter = new QFilter("number", "in", accountNumbers);
        QFilter vsFilter = new QFilter(CHECKITEM_VALUESOURCE, "in",
                new String[]{BD_CUSTOMER, BD_SUPPLIER});
        QFilter versionFilter = new QFilter("startdate", "<=", periodEndDate)
                .and(new QFilter("enddate", ">=", periodEndDate));
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "ICTIntercompanyBalanceCheckServiceImpl#resolveAcctInfoMap",
                "bd_accountview", fields, new QFilter[]{numberFilter, vsFilter, versionFilter}, null)) {
            // The query returns one row per matching check item entry, so an account can appear
            // more than once.
            for (Row row : ds) {
                long acctId = row.getLong("id");
                String flexfield = row.getString(CHECKITEM_FLEXFIELD);
                String valuesource = row.getString(CHECKITEM_VALUESOURCE);
                // Rows without a flex field name are skipped, since no balance column could be
                // read for them.
                if (flexfield == null || flexfield.isEmpty()) {
                    continue;
                }
                String acctNumber = row.getString("number");
                String acctName = row.getString("name");
                // When an account has several customer or supplier check items, putIfAbsent keeps
                // whichever row arrives first, so each account is reconciled on one flex field
                // only.
                result.putIfAbsent(acctId, new AcctInfo(acctNumber, acctName,
                        new FlexFieldInfo(flexfield, valuesource)));
            }
        }
        return result;
    }

    /**
     * Returns exactly two rows whenever any account resolves: orgId's per-account balances towards
     * counterOrgId, then counterOrgId's balances towards orgId, with the self and counter columns
     * swapped in the second row.
     */
    @Override
    public List<Map<String, Object>> queryBalanceDetail(long orgId, long counterOrgId,
                                                        long bookTypeId,
                                                        DynamicObject periodDyn, long accountTableId,
                                                        List<String> accountNumbers) {
        long periodId = periodDyn.getLong("id");
        Map<Long, AcctInfo> acctInfoMap = resolveAcctInfoMap(accountNumbers, periodDyn.getDate("enddate"));
        if (acctInfoMap.isEmpty()) {
            return Collections.emptyList();
        }

        // Builds the same account to flex map that toFlexMap produces, which buildCounterClientIds
        // needs to learn the value sources.
        Map<Long, FlexFieldInfo> acctFlexMap = new HashMap<>(acctInfoMap.size());
        acctInfoMap.forEach((id, info) -> acctFlexMap.put(id, info.flexFieldInfo));

        // 本组织所有科目的余额（合并查询）
        Map<String, BigDecimal> selfBalanceMap =
                queryForwardBalanceByAcct(orgId, bookTypeId, periodId, accountTableId,
                        acctInfoMap, counterOrgId, accountNumbers);

        // 对方组织所有科目的余额（合并查询）
        Map<String, Set<Long>> entityToClientIds = buildCounterClientIds(acctFlexMap, orgId);
        // Per-account reverse balances; an account with no matching rows has no entry here, so it
        // is absent from the second row's balances list.
        Map<String, BigDecimal> counterBalanceMap =
                queryReverseBalanceByAcct(counterOrgId, bookTypeId, periodId, accountTableId,
                        acctInfoMap, entityToClientIds, accountNumbers);

        // 批量查询组织number
        Set<Long> allOrgIds = new HashSet<>(2);
        allOrgIds.add(orgId);
        allOrgIds.add(counterOrgId);
        Map<Long, String> orgIdToNumberMap = new HashMap<>(2);
        Map<Long, String> orgIdToNameMap = new HashMap<>(2);
        queryOrgInfo(allOrgIds, orgIdToNumberMap, orgIdToNameMap);
        String selfOrgNumber = orgIdToNumberMap.getOrDefault(orgId, "");
        String selfOrgName = orgIdToNameMap.getOrDefault(orgId, "");
        String counterOrgNumber = orgIdToNumberMap.getOrDefault(counterOrgId, String.valueOf(counterOrgId));
        String counterOrgName = orgIdToNameMap.getOrDefault(counterOrgId, "");

        // The second row swaps the self and counter columns so that each row reads as "owner of
        // the balances towards the other".
        List<Map<String, Object>> result = new ArrayList<>(2);
        result.add(buildDetailRow(selfOrgNumber, selfOrgName, counterOrgNumber, counterOrgName, selfBalanceMap));
        result.add(buildDetailRow(counterOrgNumber, counterOrgName, selfOrgNumber, selfOrgName, counterBalanceMap));
        return result;
    }

    /**
     * Detail counterpart of checkAuto. It returns one forward row per counter organization found
     * in orgId's books and one reverse row per organization whose books hold clients linked to
     * orgId. The two sets of rows are not merged.
     */
    @Override
    public List<Map<String, Object>> queryBalanceDetailAuto(long orgId, long bookTypeId,
                                                            DynamicObject periodDyn, long accountTableId,
                                                            List<String> accountNumbers) {
        long periodId = periodDyn.getLong("id");
        Map<Long, AcctInfo> acctInfoMap = resolveAcctInfoMap(accountNumbers, periodDyn.getDate("enddate"));
        if (acctInfoMap.isEmpty()) {
            return Collections.emptyList();
        }

        Map<Long, FlexFieldInfo> acctFlexMap = new HashMap<>(acctInfoMap.size());
        acctInfoMap.forEach((id, info) -> acctFlexMap.put(id, info.flexFieldInfo));

        // 预加载内部公司上下文
        long startTime = System.currentTimeMillis();
        // The same context feeds both directions, so the master data is read once per value source
        // instead of once per counter organization.
        Map<String, Map<Long, Long>> intercompanyContext = queryIntercompanyContext(acctFlexMap);
        boolean useFlexFilter = BillParamUtil.getBooleanValue("P9H6JC5EVP1",
                "fi.bd.querybalance.enableflexfilter", true);

        // 本组织所有科目、所有对方组织的余额（使用上下文方法）
        Map<Long, Map<String, BigDecimal>> selfDetailMap =
                queryForwardDetailAuto(orgId, bookTypeId, periodId, accountTableId,
                        acctInfoMap, accountNumbers, intercompanyContext, useFlexFilter);
        LOGGER.info("queryForwardDetailAuto cost: {}", (System.currentTimeMillis() - startTime));

        // 反向查询：所有对方组织对本组织的余额（使用上下文优化）
        startTime = System.currentTimeMillis();
        Map<Long, Map<String, BigDecimal>> counterDetailMap =
                queryReverseDetailAuto(intercompanyContext, bookTypeId, periodId, accountTableId,
                        acctInfoMap, accountNumbers, orgId, useFlexFilter);
        LOGGER.info("queryReverseDetailAuto cost: {}", (System.currentTimeMillis() - startTime));

        // 批量查询组织number
        startTime = System.currentTimeMillis();
        // These are live key-set views of the detail maps; they are only read and copied, never
        // modified.
        Set<Long> selfCounterOrgIds = selfDetailMap.keySet();
        Set<Long> reverseCounterOrgIds = counterDetailMap.keySet();

        // 收集所有需要查NAME的org ID
        Set<Long> allOrgIds = new HashSet<>(selfCounterOrgIds);
        allOrgIds.addAll(reverseCounterOrgIds);
        // orgId is added explicitly because neither detail map is guaranteed to contain it as a
        // key.
        allOrgIds.add(orgId);

        Map<Long, String> orgIdToNumberMap = new HashMap<>();
        Map<Long, String> orgIdToNameMap = new HashMap<>();
        queryOrgInfo(allOrgIds, orgIdToNumberMap, orgIdToNameMap);

        String selfOrgNumber = orgIdToNumberMap.getOrDefault(orgId, "");
        String selfOrgName = orgIdToNameMap.getOrDefault(orgId, "");

        // 构建结果：跳过self对self（防御性检查）
        List<Map<String, Object>> result = new ArrayList<>(selfCounterOrgIds.size() + reverseCounterOrgIds.size());

        // 正向：本组织 -> 每个对方组织
        for (Map.Entry<Long, Map<String, BigDecimal>> entry : selfDetailMap.entrySet()) {
            long counterOrgId = entry.getKey();
            // A client linked to orgId itself would put balances in orgId's own books under orgId,
            // so such entries are dropped.
            if (counterOrgId == orgId) {
                continue; // 防御性检查：排除自身
            }
            String counterOrgNumber = orgIdToNumberMap.getOrDefault(counterOrgId, String.valueOf(counterOrgId));
            String counterOrgName = orgIdToNameMap.getOrDefault(counterOrgId, "");
            result.add(buildDetailRow(selfOrgNumber, selfOrgName,
                    counterOrgNumber, counterOrgName, entry.getValue()));
        }

        // 反向：每个对方组织 -> 本组织
        for (Map.Entry<Long, Map<String, BigDecimal>> entry : counterDetailMap.entrySet()) {
            // Keys here are the owners of the balance rows; queryReverseDetailAuto already removes
            // orgId from the queried organizations, so this is only a second guard.
            long counterOrgId = entry.getKey();
            if (counterOrgId == orgId) {
                continue; // 防御性检查：排除自身
            }
            String counterOrgNumber = orgIdToNumberMap.getOrDefault(counterOrgId, String.valueOf(counterOrgId));
            String counterOrgName = orgIdToNameMap.getOrDefault(counterOrgId, "");
            // Reverse rows put the counter organization in the self columns because the balances
            // belong to its books.
            result.add(buildDetailRow(counterOrgNumber, counterOrgName,
                    selfOrgNumber, selfOrgName, entry.getValue()));
        }
        LOGGER.info("buildDetailRow cost: {}", (System.currentTimeMillis() - startTime));

        return result;
    }

    /**
     * Reports, for each organization in orgIds, its balances towards every organization its
     * clients are linked to. It uses one balance query per flex group that covers all given
     * organizations, and returns one row per (owner, counter) pair, excluding pairs where an
     * organization points at itself.
     */
    @Override
    public List<Map<String, Object>> querySelfBalance(Long[] orgIds, long bookTypeId, DynamicObject periodDyn,
                                                      long accountTableId, List<String> accountNumbers) {
        long periodId = periodDyn.getLong("id");
        Map<Long, AcctInfo> acctInfoMap = resolveAcctInfoMap(accountNumbers, periodDyn.getDate("enddate"));
        if (acctInfoMap.isEmpty()) {
            return Collections.emptyList();
        }

        Map<Long, FlexFieldInfo> acctFlexMap = new HashMap<>(acctInfoMap.size());
        acctInfoMap.forEach((id, info) -> acctFlexMap.put(id, info.flexFieldInfo));

        // 预加载内部公司上下文
        Map<String, Map<Long, Long>> intercompanyContext = queryIntercompanyContext(acctFlexMap);

        boolean useFlexFilter = BillParamUtil.getBooleanValue("P9H6JC5EVP1",
                "fi.bd.querybalance.enableflexfilter", true);

        // 批量查询所有内部公司余额，按 (orgId, counterOrgId) 聚合
        Map<Long, Map<Long, Map<String, BigDecimal>>> orgCounterDetailMap = new HashMap<>();
        // Accounts sharing the same flex field and value source are queried together, so the
        // number of balance queries equals the number of distinct check item definitions.
        Map<FlexFieldInfo, Map<Long, AcctInfo>> flexToAcctInfos = groupAcctInfoByFlex(acctInfoMap);

        for (Map.Entry<FlexFieldInfo, Map<Long, AcctInfo>> entry : flexToAcctInfos.entrySet()) {
            FlexFieldInfo flexInfo = entry.getKey();
            Map<Long, AcctInfo> infoByAcctId = entry.getValue();
            // A null map means no client of this value source has a nonzero internal_company;
            // every row in that group is then skipped by the checks below.
            Map<Long, Long> internalCompany = intercompanyContext.get(flexInfo.valueSource);
            Set<Long> allClientIds = (internalCompany != null) ? new HashSet<>(internalCompany.keySet())
                    : Collections.emptySet();

            // The triple holds the balance entity type, the flex filters, and the extra column
            // names appended to the selector.
            Triple<MainEntityType, List<QFilter>, List<String>> entityTriple =
                    buildFlexEntityTriple(flexInfo.flexField, allClientIds, useFlexFilter);
            String selector = "org,endfor,account," + Joiner.on(",").join(entityTriple.getRight());

            QueryParam queryParam = new QueryParam();
            queryParam.setAccountFilter(new QFilter("number", "in", accountNumbers));
            queryParam.setSpecialAccount(true);
            queryParam.setOnlyLeafAcctBal(true);
            queryParam.setBalEntityType(entityTriple.getLeft());
            queryParam.setCustomFilter(entityTriple.getMiddle());

            // Passing all orgIds in one call returns rows for every organization together; the org
            // column tells them apart.
            try (DataSet ds = BalanceQueryExecutor.getInstance().getBalance(
                    selector, orgIds, bookTypeId, accountTableId, periodId, periodId, queryParam)) {
                for (Row row : ds) {
                    Long flexVal = row.getLong(flexInfo.flexField);
                    // With the filter off, the outer test already demands a linked client, and
                    // with it on, the inner test does; either way a row is counted only when its
                    // flex value maps to an internal company.
                    if (useFlexFilter || (internalCompany != null && internalCompany.get(flexVal) != null)) {
                        if (internalCompany != null && internalCompany.get(flexVal) != null) {
                            // The owning organization of the row becomes the self side, and the
                            // client's internal company becomes the counter side.
                            long orgId = row.getLong("org");
                            long acctId = row.getLong("account");
                            // Accounts outside this flex group may still come back, because the
                            // account filter uses every requested number; those rows are skipped
                            // here.
                            AcctInfo acctInfo = infoByAcctId.get(acctId);
                            if (acctInfo == null) {
                                continue;
                            }
                            BigDecimal endfor = row.getBigDecimal(FIELD_ENDFOR);
                            if (endfor == null) {
                                endfor = BigDecimal.ZERO;
                            }
                            Long counterOrgId = internalCompany.get(flexVal);
                            // The map is nested owner id, then counter id, then account number.
                            // For example, owner 100 with a client linked to 200 adds endfor to
                            // [100][200][acctNumber].
                            orgCounterDetailMap
                                    .computeIfAbsent(orgId, k -> new HashMap<>())
                                    .computeIfAbsent(counterOrgId, k -> new HashMap<>())
                                    .merge(acctInfo.acctNumber, endfor, BigDecimal::add);
                        }
                    }
                }
            }
        }

        // 批量查询所有组织信息
        Set<Long> allOrgIds = new HashSet<>(orgIds.length);
        // Requested organizations are included even if they produced no rows, though only
        // organizations with rows get output rows.
        for (Long orgId : orgIds) {
            allOrgIds.add(orgId);
        }
        for (Map<Long, Map<String, BigDecimal>> counterMap : orgCounterDetailMap.values()) {
            allOrgIds.addAll(counterMap.keySet());
        }
        Map<Long, String> orgIdToNumberMap = new HashMap<>(allOrgIds.size());
        Map<Long, String> orgIdToNameMap = new HashMap<>(allOrgIds.size());
        queryOrgInfo(allOrgIds, orgIdToNumberMap, orgIdToNameMap);

        // 构建结果：遍历 orgCounterDetailMap，展开为行
        List<Map<String, Object>> result = new ArrayList<>(orgCounterDetailMap.size());
        for (Map.Entry<Long, Map<Long, Map<String, BigDecimal>>> orgEntry : orgCounterDetailMap.entrySet()) {
            long selfOrgId = orgEntry.getKey();
            String selfOrgNumber = orgIdToNumberMap.getOrDefault(selfOrgId, String.valueOf(selfOrgId));
            String selfOrgName = orgIdToNameMap.getOrDefault(selfOrgId, "");

            for (Map.Entry<Long, Map<String, BigDecimal>> counterEntry : orgEntry.getValue().entrySet()) {
                long counterOrgId = counterEntry.getKey();
                // Self-pairs come from clients linked to the organization that owns them and are
                // not intercompany, so they are left out.
                if (counterOrgId == selfOrgId) {
                    continue;
                }
                String counterOrgNumber = orgIdToNumberMap.getOrDefault(counterOrgId, String.valueOf(counterOrgId));
                String counterOrgName = orgIdToNameMap.getOrDefault(counterOrgId, "");
                result.add(buildDetailRow(selfOrgNumber, selfOrgName, counterOrgNumber, counterOrgName,
                        counterEntry.getValue()));
            }
        }

        return result;
    }

    // ======================== 内部辅助方法 ========================

    /**
     * 批量查询正向余额：本组织 -> 对方公司的往来余额。
     * 使用科目过滤一次查询代替逐科目查询，减少查询次数。
     */
    Map<String, BigDecimal> queryForwardBalanceByAcct(long orgId, long bookTypeId,
                                                      long periodId, long accountTableId,
                                                      Map<Long, AcctInfo> acctInfoMap, long counterOrgId,
                                                      List<String> accountNumbers) {
        // Accumulates per account number across all flex groups; an account contributes only
        // through its own group.
        Map<String, BigDecimal> balanceMap = new HashMap<>();
        // Accounts are grouped so that each distinct flex field and value source needs one client
        // lookup and one balance query.
        Map<FlexFieldInfo, Map<Long, AcctInfo>> flexToAcctInfos = groupAcctInfoByFlex(acctInfoMap);

        for (Map.Entry<FlexFieldInfo, Map<Long, AcctInfo>> entry : flexToAcctInfos.entrySet()) {
            FlexFieldInfo flexInfo = entry.getKey();
            Map<Long, AcctInfo> infoByAcctId = entry.getValue();
            // The lookup collects the master ids of clients linked to counterOrgId; with none,
            // this group has no intercompany rows and its queries are skipped.
            Set<Long> targetClientIds = queryClientsByInternalCompany(flexInfo.valueSource, counterOrgId);
            if (targetClientIds.isEmpty()) {
                continue;
            }

            // false makes the balance query return every flex value, so the contains check on each
            // row is what restricts it to counterOrgId's clients.
            Triple<MainEntityType, List<QFilter>, List<String>> entityTriple =
                    buildFlexEntityTriple(flexInfo.flexField, targetClientIds, false);
            String selector = "org,endfor,account," + Joiner.on(",").join(entityTriple.getRight());

            QueryParam queryParam = new QueryParam();
            queryParam.setAccountFilter(new QFilter("number", "in", accountNumbers));
            queryParam.setSpecialAccount(true);
            queryParam.setOnlyLeafAcctBal(true);
            queryParam.setBalEntityType(entityTriple.getLeft());
            queryParam.setCustomFilter(new ArrayList<>(entityTriple.getMiddle()));

            Long[] orgIdArray = new Long[]{orgId};
            try (DataSet ds = BalanceQueryExecutor.getInstance().getBalance(
                    selector, orgIdArray, bookTypeId, accountTableId, periodId, periodId, queryParam)) {
                for (Row row : ds) {
                    // The flex value is read as a plain object and converted by toLong, which
                    // accepts either a Long or any value whose text parses as a long.
                    Object flexVal = row.get(flexInfo.flexField);
                    if (flexVal != null && targetClientIds.contains(toLong(flexVal))) {
                        long acctId = row.getLong("account");
                        AcctInfo acctInfo = infoByAcctId.get(acctId);
                        if (acctInfo == null) {
                            continue;
                        }
                        BigDecimal endfor = row.getBigDecimal(FIELD_ENDFOR);
                        if (endfor == null) {
                            endfor = BigDecimal.ZERO;
                        }
                        // Balances are summed per account number, so two rows for the same account
                        // and different clients add up. For example, 300 and 200 give 500.
                        balanceMap.merge(acctInfo.acctNumber, endfor, BigDecimal::add);
                    }
                }
            }
        }
        return balanceMap;
    }

    /**
     * 批量查询反向余额：对方组织 -> 本组织。
     * 使用 entityToClientIds（以本组织为内部公司的客商ID）过滤对方组织的余额。
     */
    Map<String, BigDecimal> queryReverseBalanceByAcct(long counterOrgId, long bookTypeId,
                                                      long periodId, long accountTableId,
                                                      Map<Long, AcctInfo> acctInfoMap,
                                                      Map<String, Set<Long>> entityToClientIds,
                                                      List<String> accountNumbers) {
        // An empty map means no client links back to the self organization, so no balance query is
        // issued at all.
        if (entityToClientIds.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, BigDecimal> balanceMap = new HashMap<>();
        Map<FlexFieldInfo, Map<Long, AcctInfo>> flexToAcctInfos = groupAcctInfoByFlex(acctInfoMap);
        Long[] counterOrgIdArray = new Long[]{counterOrgId};

        for (Map.Entry<FlexFieldInfo, Map<Long, AcctInfo>> entry : flexToAcctInfos.entrySet()) {
            FlexFieldInfo flexInfo = entry.getKey();
            // Value sources without any client linked to the self organization have no entry, and
            // their accounts are skipped.
            Set<Long> clientIds = entityToClientIds.get(flexInfo.valueSource);
            if (clientIds == null || clientIds.isEmpty()) {
                continue;
            }
            Map<Long, AcctInfo> infoByAcctId = entry.getValue();
            // false again loads every flex value; the client id check in the loop does the
            // filtering.
            Triple<MainEntityType, List<QFilter>, List<String>> entityTriple =
                    buildFlexEntityTriple(flexInfo.flexField, clientIds, false);
            String selector = "org,endfor,account," + Joiner.on(",").join(entityTriple.getRight());

            QueryParam queryParam = new QueryParam();
            queryParam.setAccountFilter(new QFilter("number", "in", accountNumbers));
            queryParam.setSpecialAccount(true);
            queryParam.setOnlyLeafAcctBal(true);
            queryParam.setBalEntityType(entityTriple.getLeft());
            queryParam.setCustomFilter(new ArrayList<>(entityTriple.getMiddle()));

            try (DataSet ds = BalanceQueryExecutor.getInstance().getBalance(
                    selector, counterOrgIdArray, bookTypeId, accountTableId, periodId, periodId, queryParam)) {
                for (Row row : ds) {
                    Object flexVal = row.get(flexInfo.flexField);
                    // Only rows whose flex value is a client linked to the self organization count
                    // towards the reverse side.
                    if (flexVal != null && clientIds.contains(toLong(flexVal))) {
                        long acctId = row.getLong("account");
                        AcctInfo acctInfo = infoByAcctId.get(acctId);
                        if (acctInfo == null) {
                            continue;
                        }
                        BigDecimal endfor = row.getBigDecimal(FIELD_ENDFOR);
                        if (endfor == null) {
                            endfor = BigDecimal.ZERO;
                        }
                        balanceMap.merge(acctInfo.acctNumber, endfor, BigDecimal::add);
                    }
                }
            }
        }
        return balanceMap;
    }

    /**
     * 批量查询正向明细（使用预加载的内部公司上下文）：本组织 -> 所有对方组织。
     * 使用内部公司上下文中的 clientId 集合来过滤查询，一次查询覆盖所有内部公司。
     *
     * @return Map&lt;对方组织ID, Map&lt;科目编码, endfor&gt;&gt;
     */
    Map<Long, Map<String, BigDecimal>> queryForwardDetailAuto(long orgId, long bookTypeId,
                                                              long periodId, long accountTableId,
                                                              Map<Long, AcctInfo> acctInfoMap,
                                                              List<String> accountNumbers,
                                                              Map<String, Map<Long, Long>> intercompanyContext,
                                                              boolean useFlexFilter) {
        // Keyed by the counter organization that the flex value's client is linked to, then by
        // account number.
        Map<Long, Map<String, BigDecimal>> detailMap = new HashMap<>();
        Map<FlexFieldInfo, Map<Long, AcctInfo>> flexToAcctInfos = groupAcctInfoByFlex(acctInfoMap);

        for (Map.Entry<FlexFieldInfo, Map<Long, AcctInfo>> entry : flexToAcctInfos.entrySet()) {
            FlexFieldInfo flexInfo = entry.getKey();
            Map<Long, AcctInfo> infoByAcctId = entry.getValue();
            // Clients are looked up by the value source of this group, so customer and supplier
            // ids are never mixed.
            Map<Long, Long> internalCompany = intercompanyContext.get(flexInfo.valueSource);
            Set<Long> allClientIds = (internalCompany != null)
                    ? new HashSet<>(internalCompany.keySet()) : Collections.emptySet();

            // With useFlexFilter true, every client id that has a nonzero internal_company is
            // pushed into the query; those links may point to any organization.
            Triple<MainEntityType, List<QFilter>, List<String>> entityTriple =
                    buildFlexEntityTriple(flexInfo.flexField, allClientIds, useFlexFilter);
            String selector = "org,endfor,account," + Joiner.on(",").join(entityTriple.getRight());

            QueryParam queryParam = new QueryParam();
            queryParam.setAccountFilter(new QFilter("number", "in", accountNumbers));
            queryParam.setSpecialAccount(true);
            queryParam.setOnlyLeafAcctBal(true);
            queryParam.setBalEntityType(entityTriple.getLeft());
            queryParam.setCustomFilter(entityTriple.getMiddle());

            Long[] orgIdArray = new Long[]{orgId};
            try (DataSet ds = BalanceQueryExecutor.getInstance().getBalance(
                    selector, orgIdArray, bookTypeId, accountTableId, periodId, periodId, queryParam)) {
                for (Row row : ds) {
                    Long flexVal = row.getLong(flexInfo.flexField);
                    // As in querySelfBalance, a row counts only when its client maps to an
                    // internal company, whatever the flag says.
                    if (useFlexFilter || (internalCompany != null && internalCompany.get(flexVal) != null)) {
                        if (internalCompany != null && internalCompany.get(flexVal) != null) {
                            long acctId = row.getLong("account");
                            AcctInfo acctInfo = infoByAcctId.get(acctId);
                            if (acctInfo == null) {
                                continue;
                            }
                            BigDecimal endfor = row.getBigDecimal(FIELD_ENDFOR);
                            if (endfor == null) {
                                endfor = BigDecimal.ZERO;
                            }
                            // The counter organization comes from the client, not from the row;
                            // for example, client 501 linked to 200 adds its endfor under key 200.
                            Long counterOrgId = internalCompany.get(flexVal);
                            detailMap
                                    .computeIfAbsent(counterOrgId, k -> new HashMap<>())
                                    .merge(acctInfo.acctNumber, endfor, BigDecimal::add);
                        }
                    }
                }
            }
        }
        return detailMap;
    }

    /**
     * 批量查询反向明细（使用预加载的内部公司上下文）：所有对方组织 -> 本组织。
     * 一次查询所有对方组织，按 org 维度聚合返回，避免为每个对方组织单独查询。
     *
     * @return Map&lt;对方组织ID, Map&lt;科目编码, endfor&gt;&gt;
     */
    Map<Long, Map<String, BigDecimal>> queryReverseDetailAuto(Map<String, Map<Long, Long>> intercompanyContext,
                                                              long bookTypeId, long periodId,
                                                              long accountTableId,
                                                              Map<Long, AcctInfo> acctInfoMap,
                                                              List<String> accountNumbers,
                                                              long orgId, boolean useFlexFilter) {
        // Keyed by the organization whose books hold the balance, because these balances are read
        // from the counter organizations' own ledgers.
        Map<Long, Map<String, BigDecimal>> detailMap = new HashMap<>();
        Map<FlexFieldInfo, Map<Long, AcctInfo>> flexToAcctInfos = groupAcctInfoByFlex(acctInfoMap);

        // 收集所有对方组织ID（排除 self）
        Set<Long> counterOrgIds = new HashSet<>();
        // Every organization any client links to is a potential counter organization; removing the
        // self organization keeps its own books out of the reverse query.
        intercompanyContext.forEach((key, value) -> counterOrgIds.addAll(value.values()));
        counterOrgIds.remove(orgId);

        for (Map.Entry<FlexFieldInfo, Map<Long, AcctInfo>> entry : flexToAcctInfos.entrySet()) {
            FlexFieldInfo flexInfo = entry.getKey();
            // The context maps client to organization; below it is inverted to the clients linked
            // to the self organization.
            Map<Long, Long> internalCompany = intercompanyContext.get(flexInfo.valueSource);
            if (internalCompany == null || internalCompany.isEmpty()) {
                continue;
            }

            // 构建本组织作为 internal_company 的那些 clientId
            Set<Long> clientIds = new HashSet<>();
            internalCompany.forEach((k, v) -> {
                // Unboxing makes this a numeric comparison of the linked organization id with the
                // self organization id.
                if (v == orgId) {
                    clientIds.add(k);
                }
            });
            // No client of this value source links to the self organization, so none of its
            // balances count towards it; an empty set would otherwise ask for all flex values.
            if (clientIds.isEmpty()) {
                continue;
            }
            Map<Long, AcctInfo> infoByAcctId = entry.getValue();

            // With useFlexFilter true, these client ids go into the query filter and the row loop
            // accepts every returned row.
            Triple<MainEntityType, List<QFilter>, List<String>> entityTriple =
                    buildFlexEntityTriple(flexInfo.flexField, clientIds, useFlexFilter);
            String selector = "org,endfor,account," + Joiner.on(",").join(entityTriple.getRight());

            QueryParam queryParam = new QueryParam();
            queryParam.setAccountFilter(new QFilter("number", "in", accountNumbers));
            queryParam.setSpecialAccount(true);
            queryParam.setOnlyLeafAcctBal(true);
            queryParam.setBalEntityType(entityTriple.getLeft());
            queryParam.setCustomFilter(entityTriple.getMiddle());

            // 余额查询：一次查询所有对方组织，
            // 未启用核算项过滤时在代码中按 flexItem 过滤以本组织为内部公司的记录
            try (DataSet ds = BalanceQueryExecutor.getInstance().getBalance(
                    selector, counterOrgIds.toArray(new Long[0]), bookTypeId, accountTableId, periodId, periodId, queryParam)) {
                // Rows come from all counter organizations at once; each is attributed by its own
                // org column.
                for (Row row : ds) {
                    Long flexVal = row.getLong(flexInfo.flexField);
                    // With the filter off, rows are kept only if the flex value is a client linked
                    // to the self organization.
                    if (useFlexFilter || (flexVal != null && clientIds.contains(flexVal))) {
                        long acctId = row.getLong("account");
                        AcctInfo acctInfo = infoByAcctId.get(acctId);
                        if (acctInfo == null) {
                            continue;
                        }
                        // 按对方组织聚合
                        long counterOrgId = row.getLong("org");
                        // A null closing balance counts as zero so that merge never sees a null.
                        BigDecimal endfor = row.getBigDecimal(FIELD_ENDFOR);
                        if (endfor == null) {
                            endfor = BigDecimal.ZERO;
                        }
                        // For example, organization 200 holding 800 on account 1122 against a
                        // client linked to the self organization yields [200][1122] = 800.
                        detailMap
                                .computeIfAbsent(counterOrgId, k -> new HashMap<>())
                                .merge(acctInfo.acctNumber, endfor, BigDecimal::add);
                    }
                }
            }
        }
        return detailMap;
    }

    /**
     * 构建科目明细行：Map&lt;科目编码, endfor&gt; -&gt; Map格式。
     */
    Map<String, Object> buildDetailRow(String selfOrgNumber, String selfOrgName,
                                       String counterOrgNumber, String counterOrgName,
                                       Map<String, BigDecimal> balanceMap) {
        // One entry per account number; the order follows the HashMap iteration of balanceMap, so
        // callers should not rely on account order.
        List<Map<String, Object>> balances = new ArrayList<>(balanceMap.size());
        balanceMap.forEach((acctNumber, endfor) -> {
            Map<String, Object> balanceEntry = new LinkedHashMap<>(3);
            balanceEntry.put("acctNumber", acctNumber);
            balanceEntry.put("endfor", endfor);
            balances.add(balanceEntry);
        });

        // LinkedHashMap keeps the output keys in insertion order: selfOrg, selfOrgName,
        // counterOrg, counterOrgName, balances.
        Map<String, Object> row = new LinkedHashMap<>(5);
        row.put("selfOrg", selfOrgNumber);
        row.put("selfOrgName", selfOrgName);
        row.put("counterOrg", counterOrgNumber);
        row.put("counterOrgName", counterOrgName);
        row.put("balances", balances);
        return row;
    }

    /**
     * Grouping relies on FlexFieldInfo's value equality, so two accounts with the same flex field
     * and value source land in one group.
     */
    private Map<FlexFieldInfo, Map<Long, AcctInfo>> groupAcctInfoByFlex(Map<Long, AcctInfo> acctInfoMap) {
        Map<FlexFieldInfo, Map<Long, AcctInfo>> result = new HashMap<>();
        for (Map.Entry<Long, AcctInfo> entry : acctInfoMap.entrySet()) {
            result.computeIfAbsent(entry.getValue().flexFieldInfo, k -> new HashMap<>()).put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Returns the value source mapped to the master ids of clients linked to selfOrgId. Value
     * sources with no such client are absent from the map, not mapped to an empty set.
     */
    Map<String, Set<Long>> buildCounterClientIds(Map<Long, FlexFieldInfo> acctFlexMap, long selfOrgId) {
        Set<String> valueSources = acctFlexMap.values().stream()
                .map(f -> f.valueSource)
                .collect(Collectors.toSet());

        Map<String, Set<Long>> entityToClientIds = new HashMap<>();
        for (String valueSource : valueSources) {
            QFilter internalCompanyFilter = new QFilter(INTERNAL_COMPANY, "=", selfOrgId);
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    "ICTIntercompanyBalanceCheckServiceImpl#buildCounterClientIds_" + valueSource,
                    valueSource, FIELD_MASTERID, new QFilter[]{internalCompanyFilter}, null)) {
                for (Row row : ds) {
                    long masterId = row.getLong(FIELD_MASTERID);
                    // Zero master ids are skipped, so a zero can never match a flex value.
                    if (masterId != 0L) {
                        entityToClientIds.computeIfAbsent(valueSource, k -> new HashSet<>()).add(masterId);
                    }
                }
            }
        }
        return entityToClientIds;
    }

    /**
     * Wraps a single comparison in a one-element list. The diff is the absolute sum because the
     * two sides are expected to carry opposite signs. For example, forward 1000 and reverse -995
     * give a diff of 5, which is balanced only if the pair's tolerance is at least 5.
     */
    List<Map<String, Object>> buildCheckResult(String selfOrgNumber, String selfOrgName,
                                                String counterOrgNumber, String counterOrgName,
                                                BigDecimal forwardBalance, BigDecimal reverseBalance,
                                                Map<String, BigDecimal> toleranceMap) {
        BigDecimal diff = forwardBalance.add(reverseBalance).abs();
        boolean balanced = isBalanced(diff, selfOrgNumber, counterOrgNumber, toleranceMap);

        Map<String, Object> row = new LinkedHashMap<>(6);
        row.put("selfOrg", selfOrgNumber);
        row.put("selfOrgName", selfOrgName);
        row.put("counterOrg", counterOrgNumber);
        row.put("counterOrgName", counterOrgName);
        row.put("balanced", balanced);
        row.put("diff", diff);

        return Collections.singletonList(row);
    }

    /**
     * Merges the per-counter-organization sums into one row per organization pair. Forward entries
     * are written first, and reverse-only pairs are added afterwards. The LinkedHashMap keeps that
     * order in the returned list.
     */
    List<Map<String, Object>> buildCheckResults(String selfOrgNumber, String selfOrgName,
                                                Map<Long, BigDecimal> forwardMap,
                                                Map<Long, BigDecimal> reverseMap,
                                                Map<String, BigDecimal> toleranceMap,
                                                Map<Long, String> orgIdToNumberMap,
                                                Map<Long, String> orgIdToNameMap) {
        // 收集所有组织的 key（正向与反向并集）
        Map<String, Map<String, Object>> resultMap = new LinkedHashMap<>(orgIdToNumberMap.size());

        for (Map.Entry<Long, BigDecimal> entry : forwardMap.entrySet()) {
            long counterOrgId = entry.getKey();
            String counterOrgNumber = orgIdToNumberMap.getOrDefault(counterOrgId, String.valueOf(counterOrgId));
            String counterOrgName = orgIdToNameMap.getOrDefault(counterOrgId, "");
            // Rows are deduplicated by the sorted organization-number pair, so a forward and a
            // reverse entry for the same counter organization produce one row.
            String pairKey = buildPairKey(selfOrgNumber, counterOrgNumber);

            BigDecimal fwd = entry.getValue() != null ? entry.getValue() : BigDecimal.ZERO;
            // A counter organization missing from reverseMap counts as zero, so the diff is simply
            // the absolute forward sum.
            BigDecimal rev = reverseMap.getOrDefault(counterOrgId, BigDecimal.ZERO);
            BigDecimal diff = fwd.add(rev).abs();
            boolean balanced = isBalanced(diff, selfOrgNumber, counterOrgNumber, toleranceMap);

            Map<String, Object> row = new LinkedHashMap<>(6);
            row.put("selfOrg", selfOrgNumber);
            row.put("selfOrgName", selfOrgName);
            row.put("counterOrg", counterOrgNumber);
            row.put("counterOrgName", counterOrgName);
            row.put("balanced", balanced);
            row.put("diff", diff);
            resultMap.put(pairKey, row);
        }

        // 只处理 forwardMap 中不存在的pair（仅反向数据）
        for (Map.Entry<Long, BigDecimal> entry : reverseMap.entrySet()) {
            // Only counter organizations that never appeared in forwardMap reach the row-building
            // code below.
            long counterOrgId = entry.getKey();
            String counterOrgNumber = orgIdToNumberMap.getOrDefault(counterOrgId, String.valueOf(counterOrgId));
            String counterOrgName = orgIdToNameMap.getOrDefault(counterOrgId, "");
            String pairKey = buildPairKey(selfOrgNumber, counterOrgNumber);

            if (resultMap.containsKey(pairKey)) {
                continue;
            }

            BigDecimal rev = entry.getValue() != null ? entry.getValue() : BigDecimal.ZERO;
            // With no forward side, the diff is the absolute reverse sum. For example, -200 gives
            // 200.
            BigDecimal diff = rev.abs();
            boolean balanced = isBalanced(diff, selfOrgNumber, counterOrgNumber, toleranceMap);

            Map<String, Object> row = new LinkedHashMap<>(6);
            // Reverse-only rows swap the columns so that the self columns name the organization
            // holding the balance.
            row.put("selfOrg", counterOrgNumber);
            row.put("selfOrgName", counterOrgName);
            row.put("counterOrg", selfOrgNumber);
            row.put("counterOrgName", selfOrgName);
            row.put("balanced", balanced);
            row.put("diff", diff);
            resultMap.put(pairKey, row);
        }

        // The values come out in insertion order: forward rows first, then reverse-only rows.
        return new ArrayList<>(resultMap.values());
    }

    /**
     * 预加载内部公司上下文。
     * 一次查询所有涉及实体的内部公司关系，返回 Map&lt;valueSource, Map&lt;clientId, internalCompanyId&gt;&gt;。
     */
    Map<String, Map<Long, Long>> queryIntercompanyContext(Map<Long, FlexFieldInfo> acctFlexMap) {
        // One master-data query runs per distinct value source, usually at most two, since only
        // customer and supplier check items are resolved.
        Set<String> valueSources = acctFlexMap.values().stream()
                .map(f -> f.valueSource)
                .collect(Collectors.toSet());

        Map<String, Map<Long, Long>> result = new HashMap<>();
        for (String valueSource : valueSources) {
            // Only clients with a positive internal_company enter the context, so every value in
            // it is a real organization id.
            QFilter notZero = new QFilter(INTERNAL_COMPANY, ">", 0L);
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    "ICTIntercompanyBalanceCheckServiceImpl#buildReverseQueryContext_" + valueSource,
                    valueSource, FIELD_MASTERID + "," + INTERNAL_COMPANY,
                    new QFilter[]{notZero}, null, -1)) {
                for (Row row : ds) {
                    long masterId = row.getLong(FIELD_MASTERID);
                    long internalCompany = row.getLong(INTERNAL_COMPANY);
                    // If several rows share a master id, the last one read wins.
                    result.computeIfAbsent(valueSource, k -> new HashMap<>()).put(masterId, internalCompany);
                }
            }
        }
        return result;
    }

    /**
     * Reads the same links as queryIntercompanyContext but splits them in two. Clients linked to
     * selfOrgId are collected per value source, skipping zero master ids. Every other linked
     * organization id goes into counterOrgIds.
     */
    ReverseQueryContext buildReverseQueryContext(Map<Long, FlexFieldInfo> acctFlexMap, long selfOrgId) {
        Set<String> valueSources = acctFlexMap.values().stream()
                .map(f -> f.valueSource)
                .collect(Collectors.toSet());

        Map<String, Set<Long>> entityToClientIds = new HashMap<>();
        Set<Long> counterOrgIds = new HashSet<>();

        for (String valueSource : valueSources) {
            QFilter notZero = new QFilter(INTERNAL_COMPANY, ">", 0L);
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    "ICTIntercompanyBalanceCheckServiceImpl#buildReverseQueryContext_" + valueSource,
                    valueSource, FIELD_MASTERID + "," + INTERNAL_COMPANY,
                    new QFilter[]{notZero}, null)) {
                for (Row row : ds) {
                    long masterId = row.getLong(FIELD_MASTERID);
                    long internalCompany = row.getLong(INTERNAL_COMPANY);
                    // Clients linked to the self organization identify the reverse side; links to
                    // any other organization only record that organization as a counter party.
                    if (internalCompany == selfOrgId) {
                        if (masterId != 0L) {
                            entityToClientIds.computeIfAbsent(valueSource, k -> new HashSet<>()).add(masterId);
                        }
                    } else {
                        counterOrgIds.add(internalCompany);
                    }
                }
            }
        }
        return new ReverseQueryContext(entityToClientIds, counterOrgIds);
    }

    /**
     * 解析容差参数。格式："orgA,orgB,容差金额"
     */
    Map<String, BigDecimal> parseTolerance(List<String> tolerances) {
        // No tolerances means any nonzero diff is unbalanced.
        if (tolerances == null || tolerances.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, BigDecimal> result = new HashMap<>(tolerances.size());
        for (String t : tolerances) {
            // The -1 limit keeps trailing empty fields, so "A,B," gives three parts with an empty
            // amount and is skipped, not misread.
            String[] parts = t.split(",", -1);
            // Entries that do not have exactly three fields are ignored. For example, "A,B,5,6"
            // splits into four parts.
            if (parts.length != 3) {
                continue;
            }
            String orgA = parts[0].trim();
            String orgB = parts[1].trim();
            String amountStr = parts[2].trim();
            // Blank fields after trimming are ignored, so " , B, 5" adds nothing.
            if (orgA.isEmpty() || orgB.isEmpty() || amountStr.isEmpty()) {
                continue;
            }
            try {
                // Tolerance and lookup share buildPairKey, so "B01, A01, 10" is stored under
                // "A01-B01" with 10; a later entry for the same pair replaces an earlier one.
                result.put(buildPairKey(orgA, orgB), new BigDecimal(amountStr));
            } catch (NumberFormatException ignored) {
                // 忽略无效容差格式
            }
        }
        return result;
    }

    /**
     * 构建核算项多属性实体三元组。
     *
     * @param useFlexFilter true：按clientId过滤；false：不过滤（查全部）
     */
    protected Triple<MainEntityType, List<QFilter>, List<String>> buildFlexEntityTriple(
            String flexField, Set<Long> clientIds, boolean useFlexFilter) {
        // A single-entry map, keyed by the flex field, as handed to
        // FlexUtils.buildDynamicORMAssistOnBalance.
        Map<String, Set<Object>> flexFilter = new HashMap<>(1);
        // The ids are passed only when filtering is on and the set is non-empty; an empty set asks
        // for all values, so an empty client set never filters rows out at this stage.
        if (useFlexFilter && clientIds != null && !clientIds.isEmpty()) {
            // 按clientId过滤
            Set<Object> clientIdObjects = new HashSet<>(clientIds);
            flexFilter.put(flexField, clientIdObjects);
        } else {
            // 不过滤，查全部clientId（传入空集合）
            flexFilter.put(flexField, Collections.emptySet());
        }
        // Left is the balance entity type, middle the custom filters, and right the extra columns
        // that callers append to the "org,endfor,account" selector.
        return FlexUtils.buildDynamicORMAssistOnBalance(flexFilter);
    }

    /**
     * Strips each AcctInfo down to its flex field info, keyed by the same account id.
     */
    private Map<Long, FlexFieldInfo> toFlexMap(Map<Long, AcctInfo> acctInfoMap) {
        Map<Long, FlexFieldInfo> result = new HashMap<>(acctInfoMap.size());
        acctInfoMap.forEach((id, info) -> result.put(id, info.flexFieldInfo));
        return result;
    }

    /**
     * An empty map sums to BigDecimal.ZERO, so a side without rows contributes zero.
     */
    private BigDecimal sumValues(Map<String, BigDecimal> map) {
        return map.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Sums the per-account balances of each organization. For example, {200: {1122: 300, 2202:
     * -50}} becomes {200: 250}.
     */
    private Map<Long, BigDecimal> collapseToOrg(Map<Long, Map<String, BigDecimal>> detailMap) {
        Map<Long, BigDecimal> result = new HashMap<>(detailMap.size());
        detailMap.forEach((orgId, acctMap) -> result.put(orgId, acctMap.values().stream()
                .reduce(BigDecimal.ZERO, BigDecimal::add)));
        return result;
    }

    private Map<Long, Long> queryClientInternalCompany(String entityName, Set<Long> clientIds) {
        if (clientIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Long> result = new HashMap<>(clientIds.size());
        QFilter idFilter = new QFilter("id", "in", clientIds);
        QFilter notZero = new QFilter(INTERNAL_COMPANY, "!=", 0L);
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "ICTIntercompanyBalanceCheckServiceImpl#queryClientInternalCompany_" + entityName,
                entityName, "id," + INTERNAL_COMPANY,
                new QFilter[]{idFilter, notZero}, null)) {
            for (Row row : ds) {
                result.put(row.getLong("id"), row.getLong(INTERNAL_COMPANY));
            }
        }
        return result;
    }

    private Map<Long, Long> queryClientInternalCompany(String entityName) {
        Map<Long, Long> result = new HashMap<>();
        QFilter notZero = new QFilter(INTERNAL_COMPANY, ">", 0L);
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "ICTIntercompanyBalanceCheckServiceImpl#queryClientInternalCompany_" + entityName,
                entityName, FIELD_MASTERID + "," + INTERNAL_COMPANY,
                new QFilter[]{notZero}, null)) {
            for (Row row : ds) {
                result.put(row.getLong(FIELD_MASTERID), row.getLong(INTERNAL_COMPANY));
            }
        }
        return result;
    }

    /**
     * 查询指定internal_company组织(targetOrgId)在指定表(valueSource)下的所有客户/供应商ID列表。
     * 用于正向查询：从本组织视角探查与counterOrgId的往来记录。
     *
     * @param valueSource   供应商或客户业务实体（bd_customer / bd_supplier）
     * @param targetOrgId   目标组织ID（internal_company = targetOrgId）
     * @return 该组织下所有的clientId集合
     */
    private Set<Long> queryClientsByInternalCompany(String valueSource, long targetOrgId) {
        // Collects the master ids of clients in valueSource whose internal_company equals
        // targetOrgId; an organization with no linked clients gives an empty set.
        Set<Long> clientIds = new HashSet<>();
        QFilter filter = new QFilter(INTERNAL_COMPANY, "=", targetOrgId);
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "ICTIntercompanyBalanceCheckServiceImpl#queryClientsByInternalCompany_" + valueSource,
                valueSource, FIELD_MASTERID,
                new QFilter[]{filter}, null)) {
            for (Row row : ds) {
                long masterId = row.getLong(FIELD_MASTERID);
                // Zero master ids are dropped so they can never match a flex value.
                if (masterId != 0L) {
                    clientIds.add(masterId);
                }
            }
        }
        return clientIds;
    }

    /**
     * Fills the caller's two maps from one bos_org query. Ids not found get no entry, which leaves
     * callers on their getOrDefault fallbacks.
     */
    private void queryOrgInfo(Set<Long> orgIds, Map<Long, String> numberMap, Map<Long, String> nameMap) {
        // An empty id set returns before querying and leaves both maps untouched.
        if (orgIds.isEmpty()) {
            return;
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "ICTIntercompanyBalanceCheckServiceImpl#queryOrgInfo",
                "bos_org", "id,number,name",
                new QFilter[]{new QFilter("id", "in", orgIds)}, null, -1)) {
            for (Row row : ds) {
                long id = row.getLong("id");
                numberMap.put(id, row.getString("number"));
                nameMap.put(id, row.getString("name"));
            }
        }
    }

    private boolean isBalanced(BigDecimal diff, String orgA, String orgB, Map<String, BigDecimal> toleranceMap) {
        // compareTo ignores scale, so 0.00 counts as zero; an exact zero diff is balanced even
        // when no tolerance is configured.
        if (diff.compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }
        BigDecimal tolerance = toleranceMap.get(buildPairKey(orgA, orgB));
        // Any other diff needs a tolerance for this pair, and the diff may equal but not exceed
        // it. For example, a diff of 10 with a tolerance of 10 is balanced.
        return tolerance != null && diff.compareTo(tolerance) <= 0;
    }

    /**
     * Orders the two numbers lexicographically so the key is the same in either direction. For
     * example, ("B01","A01") and ("A01","B01") both give "A01-B01".
     */
    private String buildPairKey(String orgA, String orgB) {
        return orgA.compareTo(orgB) <= 0 ? orgA + "-" + orgB : orgB + "-" + orgA;
    }

    /** 将核算项值转换为 Long */
    private long toLong(Object val) {
        // A Long is returned as is; any other type goes through its text, so a non-numeric value
        // throws NumberFormatException.
        if (val instanceof Long) {
            return (Long) val;
        }
        return Long.parseLong(val.toString());
    }

    /** 反向查询上下文：各实体的客户ID映射 + 对方组织ID集合 */
    static class ReverseQueryContext {
        /**
         * Value source mapped to the master ids of clients linked to the self organization.
         */
        final Map<String, Set<Long>> entityToClientIds;
        /**
         * Ids of organizations that other clients are linked to, excluding the self organization.
         */
        final Set<Long> counterOrgIds;

        ReverseQueryContext(Map<String, Set<Long>> entityToClientIds, Set<Long> counterOrgIds) {
            this.entityToClientIds = entityToClientIds;
            this.counterOrgIds = counterOrgIds;
        }
    }

    /** 核算项信息：包含核算项字段名和来源实体 */
    static class FlexFieldInfo {
        /**
         * Name of the balance column holding the client id for this check item.
         */
        final String flexField;    // 核算项字段名
        final String valueSource;  // 来源实体，如 bd_customer / bd_supplier

        FlexFieldInfo(String flexField, String valueSource) {
            this.flexField = flexField;
            this.valueSource = valueSource;
        }

        /**
         * Value equality on both fields lets groupAcctInfoByFlex put accounts sharing a check item
         * definition into one HashMap bucket.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof FlexFieldInfo)) {
                return false;
            }
            FlexFieldInfo that = (FlexFieldInfo) o;
            return flexField.equals(that.flexField) && valueSource.equals(that.valueSource);
        }

        @Override
        public int hashCode() {
            // Combines both fields like the usual 31-multiplier scheme, consistent with equals.
            return flexField.hashCode() * 31 + valueSource.hashCode();
        }

        @Override
        public String toString() {
            return flexField + "(" + valueSource + ")";
        }
    }

    /** 科目核算项信息，缓存以避免重复查询 */
    static class AcctInfo {
        /**
         * The account number is the key under which balances are summed and reported.
         */
        final String acctNumber;
        final String acctName;
        final FlexFieldInfo flexFieldInfo;

        AcctInfo(String acctNumber, String acctName, FlexFieldInfo flexFieldInfo) {
            this.acctNumber = acctNumber;
            this.acctName = acctName;
            this.flexFieldInfo = flexFieldInfo;
        }
    }
}
