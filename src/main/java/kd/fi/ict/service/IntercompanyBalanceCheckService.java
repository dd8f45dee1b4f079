package kd.fi.ict.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 内部公司余额核对服务。
 * <p>
 * Each call reads only accounts whose check item comes from bd_customer or bd_supplier, in the
 * account version valid on the period's end date, and returns an empty list when none resolves.
 */
public interface IntercompanyBalanceCheckService {

    /**
     * Compares orgId's balances on clients linked to counterOrgId with counterOrgId's balances on
     * clients linked to orgId, and returns one row: selfOrg, selfOrgName, counterOrg,
     * counterOrgName, balanced, diff.
     */
    List<Map<String, Object>> check(long orgId, long counterOrgId, long bookTypeId,
                                    DynamicObject periodDyn, long accountTableId,
                                    List<String> accountNumbers, List<String> tolerances);

    /**
     * Same comparison as check, with one row per counter organization found on either side.
     */
    List<Map<String, Object>> checkAuto(long orgId, long bookTypeId,
                                        DynamicObject periodDyn, long accountTableId,
                                        List<String> accountNumbers, List<String> tolerances);

    /**
     * 余额明细：两行，本方对对方的各科目余额，然后对方对本方的各科目余额。
     */
    List<Map<String, Object>> queryBalanceDetail(long orgId, long counterOrgId, long bookTypeId,
                                                 DynamicObject periodDyn, long accountTableId,
                                                 List<String> accountNumbers);

    /**
     * Detail counterpart of checkAuto: one forward row per counter organization in orgId's books,
     * and one reverse row per organization whose books hold clients linked to orgId.
     */
    List<Map<String, Object>> queryBalanceDetailAuto(long orgId, long bookTypeId,
                                                     DynamicObject periodDyn, long accountTableId,
                                                     List<String> accountNumbers);

    /**
     * 多个组织对各对方组织的余额：one row per (owner, counter) pair, self-pairs left out.
     */
    List<Map<String, Object>> querySelfBalance(Long[] orgIds, long bookTypeId, DynamicObject periodDyn,
                                               long accountTableId, List<String> accountNumbers);
}
