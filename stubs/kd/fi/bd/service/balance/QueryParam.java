/*
 * Stand-in for the platform's balance query parameters.
 */
package kd.fi.bd.service.balance;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryParam {

    private QFilter accountFilter;
    private boolean specialAccount;
    private boolean onlyLeafAcctBal;
    private MainEntityType balEntityType;
    private List<QFilter> customFilter;

    public QFilter getAccountFilter() {
        return accountFilter;
    }

    public void setAccountFilter(QFilter accountFilter) {
        this.accountFilter = accountFilter;
    }

    /** Kept only: accounts have no levels in the stand-in, so it narrows nothing. */
    public void setSpecialAccount(boolean specialAccount) {
        this.specialAccount = specialAccount;
    }

    /** Kept only: accounts have no levels in the stand-in, so it narrows nothing. */
    public void setOnlyLeafAcctBal(boolean onlyLeafAcctBal) {
        this.onlyLeafAcctBal = onlyLeafAcctBal;
    }

    public MainEntityType getBalEntityType() {
        return balEntityType;
    }

    public void setBalEntityType(MainEntityType balEntityType) {
        this.balEntityType = balEntityType;
    }

    public List<QFilter> getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(List<QFilter> customFilter) {
        this.customFilter = customFilter;
    }
}
