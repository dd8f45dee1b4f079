/*
 * Each test starts by running the sample script into the in-memory database, which the stub's URL
 * keeps open for the whole JVM. It then calls one service method on a fresh service instance and
 * compares the rows' toString text or single fields. Tests that need other data change rows first
 * through execute, on a connection of its own. The after-each hook removes the flex filter
 * property, so a later test reads the default again.
 */
package kd.fi.ict.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import host.ServiceHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.service.IntercompanyBalanceCheckService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The five calls on stubs/data.sql: 100 (A01) and 200 (B01) balance, 100 and 300 (C01) differ by
 * 50, and 200 and 300 are seen only from 300's books.
 */
class IntercompanyBalanceCheckServiceImplTest {

    private static final String FLEX_FILTER = "fi.bd.querybalance.enableflexfilter";
    private static final List<String> ACCOUNTS = List.of("1122", "2202");

    /**
     * JUnit Jupiter builds a new test instance per test method, so each test gets its own service.
     */
    private final IntercompanyBalanceCheckService service = new IntercompanyBalanceCheckServiceImpl();
    /**
     * The period id must match the period column that execute's inserts write, or those rows fall
     * outside the queried range.
     */
    private final DynamicObject period = ServiceHost.period("202612", "2026-12-31");

    @BeforeEach
    void loadSample() throws Exception {
        ServiceHost.loadScript("stubs/data.sql");
    }

    @AfterEach
    void clearFlexFilter() {
        System.clearProperty(FLEX_FILTER);
    }

    /**
     * With null tolerances, the pair 100 and 200 still comes back as one row with diff 0.00,
     * because their balances already match.
     */
    @Test
    void checkComparesOnePair() {
        assertEquals("[{selfOrg=A01, selfOrgName=Org A, counterOrg=B01, counterOrgName=Org B, balanced=true, diff=0.00}]",
                service.check(100, 200, 1, period, 1, ACCOUNTS, null).toString());
    }

    @Test
    void checkAutoFindsCounterOrgsOnBothSidesAndSwapsReverseOnlyRows() {
        // The C01 row starts from 300 because 300's balance on 200 exists only in 300's books. Its
        // diff is 300.00, which is 300's 1122 balance of 300 against nothing on 200's side.
        assertEquals("[{selfOrg=B01, selfOrgName=Org B, counterOrg=A01, counterOrgName=Org A, balanced=true, diff=0.00},"
                        + " {selfOrg=C01, selfOrgName=Org C, counterOrg=B01, counterOrgName=Org B, balanced=false, diff=300.00}]",
                service.checkAuto(200, 1, period, 1, ACCOUNTS, null).toString());
    }

    @Test
    void queryBalanceDetailGivesBothSides() {
        // The forward row is 100's 1122 balance of 1000.00, and the reverse row is 200's 2202
        // balance of -1000.00.
        assertEquals("[{selfOrg=A01, selfOrgName=Org A, counterOrg=B01, counterOrgName=Org B, balances=[{acctNumber=1122, endfor=1000.00}]},"
                        + " {selfOrg=B01, selfOrgName=Org B, counterOrg=A01, counterOrgName=Org A, balances=[{acctNumber=2202, endfor=-1000.00}]}]",
                service.queryBalanceDetail(100, 200, 1, period, 1, ACCOUNTS).toString());
    }

    @Test
    void queryBalanceDetailAutoGivesForwardThenReverseRows() {
        // The two forward rows, for B01 and then C01, come before the two reverse rows.
        assertEquals("[{selfOrg=A01, selfOrgName=Org A, counterOrg=B01, counterOrgName=Org B, balances=[{acctNumber=1122, endfor=1000.00}]},"
                        + " {selfOrg=A01, selfOrgName=Org A, counterOrg=C01, counterOrgName=Org C, balances=[{acctNumber=1122, endfor=500.00}]},"
                        + " {selfOrg=B01, selfOrgName=Org B, counterOrg=A01, counterOrgName=Org A, balances=[{acctNumber=2202, endfor=-1000.00}]},"
                        + " {selfOrg=C01, selfOrgName=Org C, counterOrg=A01, counterOrgName=Org A, balances=[{acctNumber=2202, endfor=-450.00}]}]",
                service.queryBalanceDetailAuto(100, 1, period, 1, ACCOUNTS).toString());
    }

    @Test
    void querySelfBalanceGivesEveryPairButSelfPairs() throws Exception {
        // 100 holds a balance on customer 1, which stands for 100 itself.
        execute("INSERT INTO gl_balance (org, booktype, accounttable, period, account, endfor, f0001) VALUES (?, 1, 1, 202612, 11, ?, ?)",
                100, 80, 1);
        assertEquals("[{selfOrg=A01, selfOrgName=Org A, counterOrg=B01, counterOrgName=Org B, balances=[{acctNumber=1122, endfor=1000.00}]},"
                        + " {selfOrg=A01, selfOrgName=Org A, counterOrg=C01, counterOrgName=Org C, balances=[{acctNumber=1122, endfor=500.00}]},"
                        + " {selfOrg=B01, selfOrgName=Org B, counterOrg=A01, counterOrgName=Org A, balances=[{acctNumber=2202, endfor=-1000.00}]},"
                        + " {selfOrg=C01, selfOrgName=Org C, counterOrg=A01, counterOrgName=Org A, balances=[{acctNumber=2202, endfor=-450.00}]},"
                        + " {selfOrg=C01, selfOrgName=Org C, counterOrg=B01, counterOrgName=Org B, balances=[{acctNumber=1122, endfor=300.00}]}]",
                service.querySelfBalance(new Long[]{100L, 200L, 300L}, 1, period, 1, ACCOUNTS).toString());
    }

    @Test
    void tolerancesApplyInEitherOrderUpToTheirAmount() {
        // With no tolerance, 100 and 300 differ by 50, since 500 on 1122 against -450 on 2202 does
        // not cancel.
        assertEquals(false, checkAToC(List.of()).get("balanced"));
        // The entry names the organizations in reverse order and still applies. The reported diff
        // stays 50.00 even though the row counts as balanced.
        Map<String, Object> row = checkAToC(List.of("C01,A01,50"));
        assertEquals(true, row.get("balanced"));
        assertEquals("50.00", row.get("diff").toString());
        // An amount of 49.99 is below the 50 gap, so the pair stays unbalanced.
        assertEquals(false, checkAToC(List.of("A01,C01,49.99")).get("balanced"));
        // None of these entries applies: one has two parts, one has an amount that is not a
        // number, one has a blank organization number, and one has four parts.
        assertEquals(false, checkAToC(List.of("A01,C01", "A01,C01,x", " ,C01,50", "A01,C01,50,1")).get("balanced"));
    }

    @Test
    void noResolvedAccountGivesNoRows() {
        // Account 1221 resolves to no account the service reads, so every call returns an empty
        // list, just as a null or empty account list does.
        List<String> otherSource = List.of("1221");
        assertEquals(List.of(), service.check(100, 200, 1, period, 1, null, null));
        assertEquals(List.of(), service.checkAuto(100, 1, period, 1, Collections.emptyList(), null));
        assertEquals(List.of(), service.check(100, 200, 1, period, 1, otherSource, null));
        assertEquals(List.of(), service.checkAuto(100, 1, period, 1, otherSource, null));
        assertEquals(List.of(), service.queryBalanceDetail(100, 200, 1, period, 1, otherSource));
        assertEquals(List.of(), service.queryBalanceDetailAuto(100, 1, period, 1, otherSource));
        assertEquals(List.of(), service.querySelfBalance(new Long[]{100L, 200L}, 1, period, 1, otherSource));
    }

    @Test
    void flexFilterSettingDoesNotChangeRows() throws Exception {
        // No customer stands for 100 any more, and 200 holds 500 on customer 3, which stands for 300.
        execute("DELETE FROM bd_customer WHERE internal_company = ?", 100);
        execute("INSERT INTO gl_balance (org, booktype, accounttable, period, account, endfor, f0001) VALUES (?, 1, 1, 202612, 11, ?, ?)",
                200, 500, 3);
        String checkAuto = service.checkAuto(100, 1, period, 1, ACCOUNTS, null).toString();
        String detailAuto = service.queryBalanceDetailAuto(100, 1, period, 1, ACCOUNTS).toString();
        String selfBalance = service.querySelfBalance(new Long[]{100L, 200L, 300L}, 1, period, 1, ACCOUNTS).toString();
        assertTrue(checkAuto.contains("counterOrg=B01, counterOrgName=Org B, balanced=true, diff=0.00"), checkAuto);

        System.setProperty(FLEX_FILTER, "false");
        assertEquals(checkAuto, service.checkAuto(100, 1, period, 1, ACCOUNTS, null).toString());
        assertEquals(detailAuto, service.queryBalanceDetailAuto(100, 1, period, 1, ACCOUNTS).toString());
        assertEquals(selfBalance, service.querySelfBalance(new Long[]{100L, 200L, 300L}, 1, period, 1, ACCOUNTS).toString());
    }

    private Map<String, Object> checkAToC(List<String> tolerances) {
        // check returns a single row, so get(0) takes it; an empty result would throw
        // IndexOutOfBoundsException here.
        return service.check(100, 300, 1, period, 1, ACCOUNTS, tolerances).get(0);
    }

    private static void execute(String sql, Object... params) throws Exception {
        // The statement runs on its own connection in JDBC's default auto-commit mode, so the
        // change is committed before the service opens its own connections.
        try (Connection connection = QueryServiceHelper.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes start at 1.
                statement.setObject(i + 1, params[i]);
            }
            statement.executeUpdate();
        }
    }
}
