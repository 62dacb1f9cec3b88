/*
 * Writes accounts-payable verification results back to purchase documents: when payable entries
 * are verified, or a verification is undone, quantities and amounts are added to or subtracted
 * from purchase inbound and receipt entries, linked purchase order entries and linked purchase
 * contract entries. Each public entry point first folds the incoming dispose maps into one model
 * per business entry through buildVerifyModel. That step also loads each entry's source links and
 * its joined-price quantities from the inbound or receipt bill. The add...RWParam methods then
 * turn each model into positional JDBC parameter arrays, and all updates run in one transaction
 * that is rolled back on any exception. Purchase order rows first pass through queryEntryIds,
 * which keeps only entries whose settlement org matches the verifying org and converts the base
 * quantity into the order unit.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.scmc.im.consts.APVerifyAsstEntryModel;
import kd.scmc.im.consts.APVerifyEntryModel;
import kd.scmc.im.enums.PrecisionAccountEnum;

/**
 * Holds no instance state; every method is static and works only on the lists and maps it builds
 * or receives.
 */
public class APVerifyHelper {

    protected final static Log logger = LogFactory.getLog(APVerifyHelper.class);

    // 处理核销视图改变的业务数据
    public static void processAPVerifyResult(List<Map<String, Object>> disposeList) {

        // Null or empty input returns before any table is touched. Later steps read only the first
        // dispose map for the free-review flag and for the purself check.
        if (disposeList == null || disposeList.isEmpty()) {
            return;
        }

        // 免审采退核销不更新核销数量
        boolean mscommon = CommonVerifyHelper.isMscommon(disposeList.get(0));
        // The threshold decides, in buildVerifyModel, whether the inbound bill query also filters
        // by bill id. It is passed on again to the base-quantity checks after each batch.
        int inThresHoldSize = APVerifyCheckHelper.getInThresHoldSize();

        // true makes setRwJoinPirceQty cap the joined-price quantities by the entry's remaining
        // quantity rather than by the quantity already joined.
        boolean isVerify = true;

        // 构建应付核销明细,key-应付明细内码
        Map<Long, APVerifyEntryModel> verifyEntryModelMap = buildVerifyModel(disposeList, isVerify, inThresHoldSize);

        // 采购入库单反写列表
        List<Object[]> purInBillParamList = new ArrayList<>();
        // 采购收货单反写列表
        List<Object[]> purReceBillParamList = new ArrayList<>();
        // 采购订单反写列表 key组织
        Map<Long, List<Object[]>> paramListOrgMap = new HashMap<>(verifyEntryModelMap.size());
        // 采购合同反写数量金额列表
        List<Object[]> purContractParamList = new ArrayList<>(verifyEntryModelMap.size());

        // One model can feed several lists: an inbound or receipt row chosen by its entity, a
        // purchase order row when it links an order entry, and a contract row when it links an
        // order entry or a contract entry.
        for (APVerifyEntryModel verifyEntryModel : verifyEntryModelMap.values()) {
            // 采购入库单反写列表
            addPurInBillRWParam(verifyEntryModel, purInBillParamList, mscommon);
            // 采购收货单反写列表
            addPurReceBillRWParam(verifyEntryModel, purReceBillParamList, mscommon);
            // 采购订单反写金额
            addPurBillRWParam(verifyEntryModel, paramListOrgMap);

            // 采购合同反写数量金额列表
            addPurContractRWParam(verifyEntryModel, purContractParamList);

        }

        // 转换采购合同反写参数
        List<Object[]> conmWbParam = TrackContractHelper.trackContractInfo(purContractParamList,
                "conm_purcontract");

        // 执行反写
        try (TXHandle txHandle = TX.required()) {
            // Any exception marks the whole transaction for rollback and is rethrown, so the
            // inbound, receipt, order and contract updates either all stay or all go.
            try {
                // 采购入库单反写开始
                if (!purInBillParamList.isEmpty()) {
                    // Binds the array built by addPurInBillRWParam. Indexes 0-7 hold verify qty,
                    // verify base qty, joined-price qty and joined-price base qty, each twice: one
                    // copy is subtracted from the open column and one is added to the done column.
                    // Index 8 is the entry id and index 9 the bill id. Example: verifying 3 moves
                    // funverifyqty from 10 to 7 and fverifyqty from 0 to 3.
                    String sql = " update t_im_purinbillentry_r set "
                            + " funverifyqty = funverifyqty-?, fverifyqty = fverifyqty+?, "
                            + "  funverifybaseqty = funverifybaseqty-?, fverifybaseqty = fverifybaseqty+?, "
                            + " fremainjoinpriceqty = fremainjoinpriceqty-?, fjoinpriceqty = fjoinpriceqty+?, "
                            + " fremainjoinpricebaseqty = fremainjoinpricebaseqty-?, fjoinpricebaseqty = fjoinpricebaseqty+? "
                            + " where fentryid=? and fid = ?";

                    // fid为分库键,按fid设置分片提示
                    List<Long> ids = new ArrayList<>(purInBillParamList.size());
                    // Entry ids are collected in the same order as the bill ids, so the
                    // base-quantity check receives matching pairs.
                    List<Long> entryId = new ArrayList<>(purInBillParamList.size());
                    for (Object[] ob : purInBillParamList) {
                        ids.add((Long) ob[9]);
                        entryId.add((Long) ob[8]);
                    }
                    // The hint narrows the shard lookup to the bill ids of this batch and lives
                    // only for the statement inside this block.
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_im_purinbill",
                            new HintCondition[] { new HintCondition("fid", FilterType.in_range, ids) });) {
                        DB.executeBatch(new DBRoute("scm"), sql, purInBillParamList);
                    }
                    // 校验回写后的基本数量
                    APVerifyCheckHelper.checkBillBaseqty(ids, entryId, "im_purinbill", inThresHoldSize);
                }
                // 采购入库单反写结束

                // 采购收货单反写开始
                if (!purReceBillParamList.isEmpty()) {
                    // Same ten-value layout and sign pattern as the inbound update, applied to
                    // receipt bill entries with the receipt bill ids as the sharding hint.
                    String sql = "update t_im_purrecbillentry_r set "
                            + " funverifyqty = funverifyqty-?, fverifyqty = fverifyqty+?, "
                            + "  funverifybaseqty = funverifybaseqty-?, fverifybaseqty = fverifybaseqty+?, "
                            + " fremainjoinpriceqty = fremainjoinpriceqty-?, fjoinpriceqty = fjoinpriceqty+?, "
                            + " fremainjoinpricebaseqty = fremainjoinpricebaseqty-?, fjoinpricebaseqty = fjoinpricebaseqty+? "
                            + " where fentryid=? and fid =?";

                    // fid为分库键,按fid设置分片提示
                    List<Long> ids = new ArrayList<>(purReceBillParamList.size());
                    List<Long> entryId = new ArrayList<>(purReceBillParamList.size());
                    for (Object[] ob : purReceBillParamList) {
                        ids.add((Long) ob[9]);
                        entryId.add((Long) ob[8]);
                    }
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_im_purrecbill",
                            new HintCondition[] { new HintCondition("fid", FilterType.in_range, ids) });) {
                        DB.executeBatch(new DBRoute("scm"), sql, purReceBillParamList);
                    }
                    // 校验回写后的基本数量
                    APVerifyCheckHelper.checkBillBaseqty(ids, entryId, "im_purreceivebill", inThresHoldSize);
                }
                // 采购收货单反写结束

                // 采购订单反写应付金额/数量开始
                if (!paramListOrgMap.isEmpty()) {
                    // Only arrays whose purchase order entry has a settlement org equal to the
                    // verifying org come back. In each of them, index 0 has been replaced by the
                    // quantity in the order's unit.
                    List<Object[]> paramListPass = queryEntryIds(paramListOrgMap);
                    if (paramListPass.size() > 0) {

                        paramListPass.sort((o1, o2) -> {
                            if ((o1[2] instanceof Long) && (o2[2] instanceof Long)) {
                                return ((Long) o1[2]).compareTo((Long) o2[2]);
                            }
                            return 0;
                        });

                        // When the first dispose map's verifyrelation is purself, the order
                        // entries are left alone, while the inbound and receipt updates above have
                        // still run.
                        if (!"purself".equals(disposeList.get(0).get("verifyrelation"))) {
                            // 采购订单反写
                            String sql = "update t_pm_purorderbillentry_r set "
                                    + "fpayablepriceqty = fpayablepriceqty+?,fpayablebaseqty = fpayablebaseqty+?, "
                                    + "fpayableamount= fpayableamount+? where fentryid=? and fid = ?";

                            // Binds the arrays from addPurBillRWParam in their order: quantity,
                            // base quantity, amount, order entry id, order id.
                            DB.executeBatch(new DBRoute("scm"), sql, paramListPass);
                        }
                    }
                }
                // 采购订单反写应付金额/数量结束

                // 采购合同反写应付金额数量开始
                if (conmWbParam != null && conmWbParam.size() > 0) {
                    // These rows come from TrackContractHelper, not straight from
                    // addPurContractRWParam. They must bind as quantity, base quantity, amount and
                    // contract entry id. A null or empty result skips the contract update.
                    String sql = "update t_conm_purcontractentry_r set "
                            + "fpayablepriceqty = fpayablepriceqty+?,fpayablebaseqty = fpayablebaseqty+?,fpayableamount= fpayableamount+?  "
                            + "where fentryid=?";
                    DB.executeBatch(new DBRoute("scm"), sql, conmWbParam);
                }
                // 采购合同反写应付金额数量结束
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Filters the purchase order arrays by settlement org and fixes their order-unit quantity.
     * Index 3 of each array is the order entry id. One query on pm_purorderbill reads every
     * entry's settlement org, units and unit precision. An array survives only if its map key, the
     * verifying org set by addPurBillRWParam, equals that entry's settlement org. Each survivor
     * then gets index 0 recomputed from index 1.
     */
    private static List<Object[]> queryEntryIds(Map<Long, List<Object[]>> paramListOrgMap) {
        if (logger.isDebugEnabled()) {
            logger.debug("APVerifyHelper的queryEntryIds传入参数为" + SerializationUtils.toJsonString(paramListOrgMap));
        }
        List<Long> entryIdList = new ArrayList<>(paramListOrgMap.size());
        for (List<Object[]> purBillParams : paramListOrgMap.values()) {
            for (Object[] purBillParam : purBillParams) {
                Long entryId = (Long) purBillParam[3];
                entryIdList.add(entryId);
            }
        }
        // Entry ids from all org groups go into a single IN filter, so one query serves every org.
        QFilter entryIdFilter = new QFilter("billentry.id", "in", entryIdList);
        if (logger.isDebugEnabled()) {
            logger.debug("APVerifyHelper的queryEntryIds查询采购订单过滤条件为:" + entryIdFilter);
        }
        Map<Long, List<Long>> settleOrgIdAndEntryIdMap = new HashMap<>(16);
        Map<Long, Map<String, Object>> entryIdAndMaterialUnitMap = new HashMap<>(16);
        List selectorsList = Arrays.asList(
                new String[] { "id", "billentry.id entryid", "billentry.material.masterid masterid",
                        "billentry.unit unit", "billentry.baseunit baseunit", "billentry.unit.precisionaccount precisionaccount",
                        "billentry.unit.precision precision",
                        "billentry.entrysettleorg entrysettleorg" });
        String selectFields = String.join(",", selectorsList);
        try (DataSet ds = QueryServiceHelper.queryDataSet("getpurorderbillmainentryid",
                "pm_purorderbill", selectFields,
                new QFilter[] { entryIdFilter }, "");) {
            // 结算组织相同才更新应付字段
            for (Row data : ds) {
                // Each row is first grouped under its own settlement org. Only after that do rows
                // that need no unit conversion skip the unit map.
                Long entryId = data.getLong("entryid");
                Long entrySettleOrgId = data.getLong("entrysettleorg");
                List<Long> fEntryIds = settleOrgIdAndEntryIdMap.get(entrySettleOrgId);
                if (fEntryIds == null) {
                    fEntryIds = new ArrayList<>();
                    settleOrgIdAndEntryIdMap.put(entrySettleOrgId, fEntryIds);
                }
                fEntryIds.add(entryId);

                // 以下属性是应付数量字段和核销数量取值不一致的情况下转换
                Long unit = data.getLong("unit");
                Long baseunit = data.getLong("baseunit");
                // Missing or equal units leave no unit-map entry. For such an entry, the loop
                // below makes the order quantity equal the verified base quantity.
                if (unit == null || baseunit == null) {
                    continue;
                }
                if (unit.equals(baseunit)) {
                    continue;
                }
                // The unit's precision account is read as text, parsed to an int and mapped
                // through PrecisionAccountEnum. The result is the rounding value used by the
                // division below.
                String precisionAccount = (String) data.get("precisionaccount");
                Map<String, Object> materialAndUnitMap = new HashMap<>();
                materialAndUnitMap.put("masterid", data.getLong("masterid"));
                materialAndUnitMap.put("unit", unit);
                materialAndUnitMap.put("baseunit", baseunit);
                materialAndUnitMap.put("precisionaccount",
                        PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
                materialAndUnitMap.put("precision", data.getInteger("precision"));
                entryIdAndMaterialUnitMap.put(entryId, materialAndUnitMap);
            }
        }
        entryIdList = null;
        if (logger.isDebugEnabled()) {
            logger.debug("APVerifyHelper的queryEntryIds结算组织映射: entrySettleOrgMapping:"
                    + SerializationUtils.toJsonString(settleOrgIdAndEntryIdMap));
        }

        List<Object[]> paramListPass = new ArrayList<>();
        // 按组织筛选参数
        for (Map.Entry<Long, List<Object[]>> entry : paramListOrgMap.entrySet()) {
            Long orgId = entry.getKey();
            List<Object[]> paramList = entry.getValue();
            Iterator<Object[]> paramListIterator = paramList.iterator();
            // This is null when no queried order entry settles to this org, and then every array
            // of the org is dropped. Example: arrays keyed by org 100 whose order entry settles to
            // org 200 are not written back.
            List<Long> entryIds = settleOrgIdAndEntryIdMap.get(orgId);
            while (paramListIterator.hasNext()) {
                Object[] param = paramListIterator.next();
                Object o = param[3];
                if (entryIds == null || !entryIds.contains(o)) {
                    continue;
                }
                // 只添加结算组织和财务组织相同的参数
                paramListPass.add(param);
            }
        }

        settleOrgIdAndEntryIdMap = null;
        paramListOrgMap = null;

        if (logger.isDebugEnabled()) {
            logger.debug("APVerifyHelper的queryEntryIds相同结算组织的核销参数 " + SerializationUtils.toJsonString(paramListPass));
        }

        for (Object[] param : paramListPass) {

            Long entryId = (Long) param[3];
            // 含有元素：masterid、unit、baseunit、precisionaccount、precision
            Map<String, Object> materialAndUnitInfo = entryIdAndMaterialUnitMap.get(entryId);
            // With no conversion data, the order quantity is simply the verified base quantity at
            // index 1.
            if (materialAndUnitInfo == null) {
                param[0] = param[1];
                continue;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("APVerifyHelper的queryEntryIds单位换算当前行物料单位信息"
                        + SerializationUtils.toJsonString(materialAndUnitInfo));
                logger.debug(
                        "APVerifyHelper的queryEntryIds单位换算前参数" + SerializationUtils.toJsonString(param));
            }

            Long masterid = (Long) materialAndUnitInfo.get("masterid");
            Long unitId = (Long) materialAndUnitInfo.get("unit");
            Long baseunitId = (Long) materialAndUnitInfo.get("baseunit");
            Integer precisionaccount = (Integer) materialAndUnitInfo.get("precisionaccount");
            Integer precision = (Integer) materialAndUnitInfo.get("precision");
            BigDecimal baseQty = (BigDecimal) param[1];
            // Asks for the material's conversion from the base unit to the order unit, given as a
            // numerator and a denominator.
            DynamicObject muConv = BaseDataServiceHelper.getMUConv(masterid, baseunitId, unitId);

            // Computes quantity = base × numerator ÷ denominator, at the unit's precision and with
            // its rounding. Example: base 24, numerator 1, denominator 12, precision 2 gives 2.00.
            // A null conversion or a zero numerator leaves index 0 as the auxiliary quantity total
            // set by addPurBillRWParam.
            if (muConv != null && muConv.getInt("numerator") != 0) {
                param[0] = baseQty.multiply(new BigDecimal(muConv.getInt("numerator"))).divide(
                        new BigDecimal(muConv.getInt("denominator")), precision, precisionaccount);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("APVerifyHelper的queryEntryIds单位换算后参数"
                        + SerializationUtils.toJsonString(param));
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("APVerifyHelper的queryEntryIds返回参数"
                    + SerializationUtils.toJsonString(paramListPass));
        }
        return paramListPass;
    }

    // 处理核销视图撤销的业务数据
    public static void processAPUnVerifyResult(List<Map<String, Object>> disposeList) {

        if (disposeList == null || disposeList.isEmpty()) {
            return;
        }
        // 免审采退核销不更新核销数量
        boolean mscommon = CommonVerifyHelper.isMscommon(disposeList.get(0));
        // false makes setRwJoinPirceQty cap the joined-price quantities by the quantity already
        // joined instead of the remaining quantity. No threshold is passed here, so
        // buildVerifyModel uses its 2000 default.
        boolean isVerify = false;
        // 构建应付核销明细,key-应付明细内码
        Map<Long, APVerifyEntryModel> verifyEntryModelMap = buildVerifyModel(disposeList, isVerify);

        // 采购入库单反写列表
        List<Object[]> purInBillParamList = new ArrayList<>();
        // 采购收货单反写列表
        List<Object[]> purReceBillParamList = new ArrayList<>();
        // 采购订单反写列表 key组织
        Map<Long, List<Object[]>> paramListOrgMap = new HashMap<>(verifyEntryModelMap.size());
        // 采购合同反写数量金额列表
        List<Object[]> purContractParamList = new ArrayList<>(verifyEntryModelMap.size());

        for (APVerifyEntryModel verifyEntryModel : verifyEntryModelMap.values()) {
            // 采购入库单反写列表
            addPurInBillRWParam(verifyEntryModel, purInBillParamList, mscommon);
            // 采购收货单反写列表
            addPurReceBillRWParam(verifyEntryModel, purReceBillParamList, mscommon);
            // 采购订单反写金额
            addPurBillRWParam(verifyEntryModel, paramListOrgMap);
            // 采购合同反写数量金额列表
            addPurContractRWParam(verifyEntryModel, purContractParamList);
        }
        // 转换采购合同反写参数
        List<Object[]> conmWbParam = TrackContractHelper.trackContractInfo(purContractParamList,
                "conm_purcontract");
        // 执行反写
        try (TXHandle txHandle = TX.required()) {
            try {
                // 采购入库单反写开始
                if (!purInBillParamList.isEmpty()) {
                    // Same parameter arrays as the verify path, with every + and - swapped. A
                    // verify followed by its undo with equal quantities therefore returns each
                    // column to its starting value.
                    String sql = "update t_im_purinbillentry_r set "
                            + " funverifyqty = funverifyqty+?,"
                            + "fverifyqty = fverifyqty-?, "
                            + " funverifybaseqty = funverifybaseqty+?,"
                            + "fverifybaseqty = fverifybaseqty-?, "
                            + " fremainjoinpriceqty = fremainjoinpriceqty+?, "
                            + "fjoinpriceqty = fjoinpriceqty-?, "
                            + " fremainjoinpricebaseqty = fremainjoinpricebaseqty+?, "
                            + "fjoinpricebaseqty = fjoinpricebaseqty-? "
                            + " where fentryid=? and fid = ?";

                    // fid为分库键,按fid设置分片提示
                    List<Long> ids = new ArrayList<>(purInBillParamList.size());
                    // Unlike the verify path, no entry ids are collected and no base-quantity
                    // check runs after this batch.
                    for (Object[] ob : purInBillParamList) {
                        ids.add((Long) ob[9]);
                    }
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_im_purinbill",
                            new HintCondition[] { new HintCondition("fid", FilterType.in_range, ids) });) {
                        DB.executeBatch(new DBRoute("scm"), sql, purInBillParamList);
                    }
                }
                // 采购入库单反写结束

                // 采购收货单反写开始
                if (!purReceBillParamList.isEmpty()) {
                    String sql = "update t_im_purrecbillentry_r set "
                            + " funverifyqty = funverifyqty+?,"
                            + "fverifyqty = fverifyqty-?, "
                            + " funverifybaseqty = funverifybaseqty+?,"
                            + "fverifybaseqty = fverifybaseqty-?, "
                            + " fremainjoinpriceqty = fremainjoinpriceqty+?, "
                            + "fjoinpriceqty = fjoinpriceqty-?, "
                            + " fremainjoinpricebaseqty = fremainjoinpricebaseqty+?, "
                            + "fjoinpricebaseqty = fjoinpricebaseqty-? "
                            + " where fentryid=? and fid = ?";
                    // fid为分库键,按fid设置分片提示
                    List<Long> ids = new ArrayList<>(purReceBillParamList.size());
                    for (Object[] ob : purReceBillParamList) {
                        ids.add((Long) ob[9]);
                    }
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_im_purrecbill",
                            new HintCondition[] { new HintCondition("fid", FilterType.in_range, ids) });) {
                        DB.executeBatch(new DBRoute("scm"), sql, purReceBillParamList);
                    }
                }
                // 采购收货单反写结束

                // 采购订单反写应付金额/数量开始
                if (!paramListOrgMap.isEmpty()) {
                    List<Object[]> paramListPass = queryEntryIds(paramListOrgMap);
                    if (paramListPass.size() > 0) {

                        // Orders the batch by purchase order entry id, which sits at index 3,
                        // before writing.
                        paramListPass.sort((o1, o2) -> {
                            if ((o1[3] instanceof Long) && (o2[3] instanceof Long)) {
                                return ((Long) o1[3]).compareTo((Long) o2[3]);
                            }
                            return 0;
                        });

                        // The purself rule matches the verify path: the first dispose map decides
                        // whether order entries are touched at all.
                        if (!"purself".equals(disposeList.get(0).get("verifyrelation"))) {
                            String sql = "update t_pm_purorderbillentry_r set "
                                    + "fpayablepriceqty = fpayablepriceqty-?,fpayablebaseqty = fpayablebaseqty-?, "
                                    + "fpayableamount= fpayableamount-? where fentryid=?  and fid = ?";

                            DB.executeBatch(new DBRoute("scm"), sql, paramListPass);
                        }
                    }
                }
                // 采购订单反写应付金额/数量结束

                // 采购合同反写应付金额数量开始
                if (conmWbParam != null && conmWbParam.size() > 0) {
                    // Subtracts what the verify path added, using the same converted contract rows
                    // in the same binding order.
                    String sqlConm = "update t_conm_purcontractentry_r set "
                            + "fpayablepriceqty = fpayablepriceqty-?,fpayablebaseqty = fpayablebaseqty-?,fpayableamount= fpayableamount-?  "
                            + "where fentryid=?";
                    DB.executeBatch(new DBRoute("scm"), sqlConm, conmWbParam);
                }
                // 采购合同反写应付金额数量结束
            } catch (Exception ex) {
                // Rolls back every batch of this undo together and rethrows the original exception
                // to the caller.
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Uses 2000 bill ids as the threshold beyond which the inbound query stops filtering by bill
     * id.
     */
    private static Map<Long, APVerifyEntryModel> buildVerifyModel(List<Map<String, Object>> disposeList,
            Boolean isVerify) {
        return buildVerifyModel(disposeList, isVerify, 2000);
    }

    // 构建应付核销明细,key-应付明细内码
    private static Map<Long, APVerifyEntryModel> buildVerifyModel(List<Map<String, Object>> disposeList,
            Boolean isVerify, int inThresHold) {
        // 构建应付核销明细,key-应付明细内码
        Map<Long, APVerifyEntryModel> verifyEntryModelMap = new HashMap<>(disposeList.size());
        // 按业务单据类型分别收集分录内码和单据内码
        Set<Long> inForPo = new HashSet<>();
        // The ForPo sets hold business entry ids (the dispose entrypk values) and the EntityIds
        // sets hold bill ids, split by bill type. The two pairs drive the AP-link lookups and the
        // bill queries below.
        Set<Long> reForPo = new HashSet<>();

        Set<Long> inEntityIds = new HashSet<>();
        Set<Long> reEntityIds = new HashSet<>();

        // First pass: every dispose map becomes a model, and models for the same entry are merged.
        // The second pass, after this loop, fills in bill data queried in bulk.
        for (Map<String, Object> dispose : disposeList) {
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "构建核销模型入参dispose: Key:" + StringUtils.join(dispose.keySet().toArray(), ",") + " Value:"
                                + StringUtils.join(dispose.values().toArray(), ","));
            }

            APVerifyEntryModel entryModel = getVerifyEntryModel(dispose);
            if (logger.isDebugEnabled()) {
                logger.debug("构建核销模型: entryModel:" + entryModel.toString());
            }
            // 应付单明细主键
            Long entryModelPk = entryModel.getEntryPk();
            // 相同应付明细多笔核销累计
            APVerifyEntryModel unVerifyEntryModel = verifyEntryModelMap.get(entryModelPk);
            // Several dispose maps for the same entry collapse into one model. Quantities and
            // amount add up, and the earlier auxiliary entries join the new model's list; the new
            // model then replaces the earlier one. Example: two maps for entry 7 with qty 3 and 4
            // give one model with qty 7.
            if (unVerifyEntryModel != null) {
                entryModel.setVerifyQty(entryModel.getVerifyQty().add(unVerifyEntryModel.getVerifyQty()));
                entryModel
                        .setVerifyBaseQty(entryModel.getVerifyBaseQty().add(unVerifyEntryModel.getVerifyBaseQty()));
                entryModel.setVerifyAmt(entryModel.getVerifyAmt().add(unVerifyEntryModel.getVerifyAmt()));

                List<APVerifyAsstEntryModel> unVerifyEntryModelAsstEntry = unVerifyEntryModel.getAsstEntrys();
                if (!unVerifyEntryModelAsstEntry.isEmpty()) {
                    entryModel.getAsstEntrys().addAll(unVerifyEntryModelAsstEntry);
                }
            }

            // Recomputed after every merge, so the totals cover all auxiliary entries gathered so
            // far. These totals, not verify qty, feed the order and contract write-back.
            setAsstAllQty(entryModel);

            verifyEntryModelMap.put(entryModelPk, entryModel);
            // Models of any other entity stay in the map but get no bill data, and they yield no
            // inbound or receipt rows later.
            if ("im_purinbill".equals(entryModel.getEntity())) {
                inForPo.add(entryModelPk);
                inEntityIds.add(entryModel.getEntityId());
            } else if ("im_purreceivebill".equals(entryModel.getEntity())) {
                reForPo.add(entryModelPk);
                reEntityIds.add(entryModel.getEntityId());
            }
        }

        // Maps each business entry id to the AP detail entry ids linked to it. setRwJoinPirceQty
        // uses it to flag auxiliary entries that already have such a link.
        Map<Long, List<Long>> purInApEntryMap = getApEntryList("im_purinbill", inForPo, inEntityIds);

        Map<Long, List<Long>> purrceApEntryMap = getApEntryList("im_purreceivebill", reForPo, reEntityIds);

        // 入库单数量超过阈值时不按单据内码过滤,查询后再按分录内码筛选
        boolean isOverInThreshold = inEntityIds.size() > inThresHold;

        // 采购入库单开始
        if (!inForPo.isEmpty()) {
            QFilter inForPoQF = new QFilter("billentry.id", "in", inForPo);
            if (!isOverInThreshold) {
                inForPoQF = inForPoQF.and(new QFilter("id", "in", inEntityIds));
            }
            DynamicObjectCollection inForPoBills = new DynamicObjectCollection();
            // The sharding hint still uses the inbound bill ids even when the bill-id filter is
            // dropped.
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_im_purinbill",
                    new HintCondition[] { new HintCondition("fid", FilterType.in_range, inEntityIds) });) {
                // Reads, for each entry, its bill id, order link, material master, unit precision
                // and rounding, the four joined-price quantities and the contract link. The
                // material is aliased to billentry.material, the name setRwJoinPirceQty reads.
                inForPoBills = QueryServiceHelper.query("im_purinbill",
                        "id,billentry.id,billentry.mainbillentity,billentry.mainbillid,"
                                + "billentry.mainbillentryid,billentry.material.masterid as billentry.material,"
                                + "billentry.unit.precision,billentry.unit.precisionaccount,"
                                + "billentry.remainjoinpriceqty,billentry.remainjoinpricebaseqty,"
                                + "billentry.joinpriceqty,billentry.joinpricebaseqty,"
                                + "billentry.conbillentity,billentry.conbillid,billentry.conbillentryid",
                        inForPoQF.toArray());
            }
            if (inForPoBills == null || inForPoBills.isEmpty()) {
                // 采购入库单没有取到数据
            } else {
                for (DynamicObject inForPoBill : inForPoBills) {
                    if (isOverInThreshold && !inForPo.contains(inForPoBill.getLong("billentry.id"))) {
                        continue;
                    }
                    addEntryModelInfo(isVerify, verifyEntryModelMap, inForPoBill, purInApEntryMap);
                }
            }
        }
        // 采购入库单结束

        // 采购收货单开始
        if (!reForPo.isEmpty()) {
            // Receipt bills are always filtered by both entry id and bill id; the threshold
            // applies only to inbound bills.
            QFilter reForPoQF = new QFilter("billentry.id", "in", reForPo);
            reForPoQF = reForPoQF.and(new QFilter("id", "in", reEntityIds));
            DynamicObjectCollection reForPoBills = new DynamicObjectCollection();
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_im_purreceivebill",
                    new HintCondition[] { new HintCondition("fid", FilterType.in_range, reEntityIds) });) {
                reForPoBills = QueryServiceHelper.query("im_purreceivebill",
                        "id,billentry.id,billentry.mainbillentity,billentry.mainbillid,"
                                + "billentry.mainbillentryid,billentry.material.masterid as billentry.material,"
                                + "billentry.unit.precision,billentry.unit.precisionaccount,"
                                + "billentry.remainjoinpriceqty,billentry.remainjoinpricebaseqty,"
                                + "billentry.joinpriceqty,billentry.joinpricebaseqty,"
                                + "billentry.conbillentity,billentry.conbillid,billentry.conbillentryid",
                        reForPoQF.toArray());
            }
            if (reForPoBills == null || reForPoBills.isEmpty()) {
                // 采购收货单没有取到数据
            } else {
                for (DynamicObject inForPoBill : reForPoBills) {
                    addEntryModelInfo(isVerify, verifyEntryModelMap, inForPoBill, purrceApEntryMap);
                }
            }
        }
        // 采购收货单结束
        return verifyEntryModelMap;
    }

    /**
     * Sums quantity and base quantity over the model's auxiliary entries. Example: auxiliary
     * quantities 2 and 5 give 7. An empty list gives zero for both.
     */
    private static void setAsstAllQty(APVerifyEntryModel entryModel) {
        BigDecimal asstAllPriceQty = BigDecimal.ZERO;
        BigDecimal asstAllPriceBaseQty = BigDecimal.ZERO;

        for (APVerifyAsstEntryModel asstEntry : entryModel.getAsstEntrys()) {
            BigDecimal asstVerifyQty = asstEntry.getAsstVerifyQty();
            asstAllPriceQty = asstAllPriceQty.add(asstVerifyQty);
            asstAllPriceBaseQty = asstAllPriceBaseQty.add(asstEntry.getAsstVerifyBaseQty());
        }
        entryModel.setAsstAllPriceQty(asstAllPriceQty);
        entryModel.setAsstAllPriceBaseQty(asstAllPriceBaseQty);
    }

    /**
     * Copies one queried bill row onto the model keyed by the row's entry id, and rows without a
     * model are ignored. The queried bill id overwrites the one from the dispose map. Joined-price
     * quantities are set before the order and contract links.
     */
    private static void addEntryModelInfo(Boolean isVerify, Map<Long, APVerifyEntryModel> verifyEntryModelMap,
            DynamicObject inForPoBillEntry, Map<Long, List<Long>> apEntryMap) {
        // 应付核销模型取值
        Long entryId = inForPoBillEntry.getLong("billentry.id");
        APVerifyEntryModel apVerifyEntryModel = verifyEntryModelMap.get(entryId);

        List<Long> apEntrylist = apEntryMap.get(entryId);

        if (apVerifyEntryModel == null) {
            return;
        }
        Long entityId = inForPoBillEntry.getLong("id");
        apVerifyEntryModel.setEntityId(entityId);

        String mainbillentity = inForPoBillEntry.getString("billentry.mainbillentity");
        Long mainbillentryid = inForPoBillEntry.getLong("billentry.mainbillentryid");
        Long mainbillid = inForPoBillEntry.getLong("billentry.mainbillid");

        setRwJoinPirceQty(isVerify, inForPoBillEntry, apVerifyEntryModel, apEntrylist);

        // Only a purchase order source with a nonzero entry id is recorded. Any other source
        // leaves the order link unset, so addPurBillRWParam later adds nothing for this model.
        if (0 != mainbillentryid && "pm_purorderbill".equals(mainbillentity)) {
            apVerifyEntryModel.setMainbillid(mainbillid);
            apVerifyEntryModel.setMainBillEntryid(mainbillentryid);
        }

        // 采购合同
        String conbillentity = inForPoBillEntry.getString("billentry.conbillentity");
        Long conbillid = inForPoBillEntry.getLong("billentry.conbillid");
        Long conbillentryid = inForPoBillEntry.getLong("billentry.conbillentryid");
        // A contract link is stored only when the entity is conm_purcontract and both the contract
        // id and the contract entry id are nonzero.
        if (0 != conbillid && 0 != conbillentryid && "conm_purcontract".equals(conbillentity)) {
            apVerifyEntryModel.setConbillentity(conbillentity);
            apVerifyEntryModel.setConbillid(conbillid);
            apVerifyEntryModel.setConbillentryid(conbillentryid);
        }
    }

    /**
     * Works out how much quantity this verification moves into, or out of, the bill entry's
     * joined-price columns. The result is stored on the model for addPurInBillRWParam and
     * addPurReceBillRWParam.
     */
    private static void setRwJoinPirceQty(Boolean isVerify, DynamicObject inForPoBillEntry,
            APVerifyEntryModel apVerifyEntryModel, List<Long> apEntrylist) {
        String verifyRelation = apVerifyEntryModel.getVerifyRelation();
        // purself models return here with their joined-price quantities never set by this method.
        if ("purself".equals(verifyRelation)) {
            return;
        }
        // 辅助分录全部对应已生成的应付明细时不更新计入价格数量
        boolean isAllBotpGenArEntry = true;
        List<APVerifyAsstEntryModel> asstEntrys = apVerifyEntryModel.getAsstEntrys();
        // Each auxiliary entry whose key appears among the AP detail entries linked to this bill
        // entry is flagged as generated. A single unflagged entry, or no link list at all, means
        // the quantities must be computed.
        if (apEntrylist != null && !apEntrylist.isEmpty()) {
            for (APVerifyAsstEntryModel asstEntry : asstEntrys) {
                Long asstEntryPk = asstEntry.getAsstEntryPk();
                if (apEntrylist.contains(asstEntryPk)) {
                    asstEntry.setBotpGen(true);
                } else {
                    isAllBotpGenArEntry = false;
                }
            }
        } else {
            isAllBotpGenArEntry = false;
        }

        // When every auxiliary entry is flagged, the method returns and leaves the model's
        // joined-price quantities untouched.
        if (isAllBotpGenArEntry) {
            return;
        }

        BigDecimal needJoinPriceQty = BigDecimal.ZERO;
        BigDecimal needJoinPriceBaseQty = BigDecimal.ZERO;
        BigDecimal verifyQty = apVerifyEntryModel.getVerifyQty();
        Long measureunit = apVerifyEntryModel.getMeasureunit();
        Long materialid = inForPoBillEntry.getLong("billentry.material");
        Integer precision = inForPoBillEntry.getInt("billentry.unit.precision");
        Integer precisionaccount = inForPoBillEntry.getInt("billentry.unit.precisionaccount");

        // Passed to getUnitRateConv for every auxiliary entry of this model; it is created afresh
        // on each call.
        Map<String, String> cacheMap = new HashMap<>();

        for (APVerifyAsstEntryModel asstEntry : asstEntrys) {
            if (asstEntry.isBotpGen()) {
                continue;
            }
            Long asstmeasureunit = asstEntry.getAsstmeasureunit();
            BigDecimal asstVerifyQty = asstEntry.getAsstVerifyQty();
            // A quantity in a different auxiliary unit is divided by the conversion rate into the
            // payable's unit, using the bill unit's precision and rounding. Example: rate 12 and
            // an auxiliary quantity of 36 give 3 at precision 0. A null, 0 or 1 rate, or a zero
            // verify qty, keeps the quantity as it is, and base quantities are never converted.
            if (measureunit != null && asstmeasureunit != null && !measureunit.equals(asstmeasureunit)) {
                BigDecimal unit2ndRate = BillUnitAndQtytHelper.getUnitRateConv(materialid, measureunit,
                        asstmeasureunit, cacheMap);
                if (unit2ndRate != null && BigDecimal.ZERO.compareTo(unit2ndRate) != 0
                        && BigDecimal.ONE.compareTo(unit2ndRate) != 0) {
                    if (BigDecimal.ZERO.compareTo(verifyQty) != 0) {
                        asstVerifyQty = asstVerifyQty.divide(unit2ndRate, precision,
                                PrecisionAccountEnum.getEnumByVal(precisionaccount));
                    }
                }
            }
            needJoinPriceQty = needJoinPriceQty.add(asstVerifyQty);
            needJoinPriceBaseQty = needJoinPriceBaseQty.add(asstEntry.getAsstVerifyBaseQty());
        }

        // Verify caps against the remaining quantities and undo caps against the joined ones. The
        // cap replaces the need only when both quantity and base quantity fall short in absolute
        // value. Example: remaining 5 / base 50 against a need of 8 / 80 gives 5 and 50, while
        // remaining 5 / base 100 gives 8 and 80.
        if (isVerify) {
            BigDecimal remainJoinPriceBaseQty = inForPoBillEntry
                    .getBigDecimal("billentry.remainjoinpricebaseqty");
            BigDecimal remainJoinPriceQty = inForPoBillEntry.getBigDecimal("billentry.remainjoinpriceqty");
            // 剩余计价数量与基本数量均不足时以剩余数量为准
            if (remainJoinPriceBaseQty.abs().compareTo(needJoinPriceBaseQty.abs()) < 0
                    && remainJoinPriceQty.abs().compareTo(needJoinPriceQty.abs()) < 0) {
                apVerifyEntryModel.setJoinPriceQty(remainJoinPriceQty);
                apVerifyEntryModel.setJoinPriceBaseQty(remainJoinPriceBaseQty);
            } else {
                apVerifyEntryModel.setJoinPriceQty(needJoinPriceQty);
                apVerifyEntryModel.setJoinPriceBaseQty(needJoinPriceBaseQty);
            }
        } else {
            BigDecimal joinPriceQty = inForPoBillEntry.getBigDecimal("billentry.joinpriceqty");
            BigDecimal joinPriceBaseQty = inForPoBillEntry.getBigDecimal("billentry.joinpricebaseqty");
            if (joinPriceBaseQty.abs().compareTo(needJoinPriceBaseQty.abs()) < 0
                    && joinPriceQty.abs().compareTo(needJoinPriceQty.abs()) < 0) {
                apVerifyEntryModel.setJoinPriceQty(joinPriceQty);
                apVerifyEntryModel.setJoinPriceBaseQty(joinPriceBaseQty);
            } else {
                apVerifyEntryModel.setJoinPriceQty(needJoinPriceQty);
                apVerifyEntryModel.setJoinPriceBaseQty(needJoinPriceBaseQty);
            }
        }
    }

    /**
     * Builds one model from a dispose map by key. Optional values call their setter only when
     * present, so absent keys leave the model's own values. The asstdata entry is cast to a list
     * of maps, and each map becomes one auxiliary entry.
     */
    private static APVerifyEntryModel getVerifyEntryModel(Map<String, Object> dispose) {
        APVerifyEntryModel entryModel = new APVerifyEntryModel();
        entryModel.setEntity((String) dispose.get("entity"));
        entryModel.setEntityId((Long) dispose.get("pk"));
        entryModel.setEntryPk((Long) dispose.get("entrypk"));
        entryModel.setOrgid((Long) dispose.get("orgid"));
        entryModel.setVerifyRelation((String) dispose.get("verifyrelation"));
        entryModel.setVerifyType((String) dispose.get("verifytype"));
        Object verifyamt = dispose.get("verifyamt");
        Object measureunit = dispose.get("measureunit");
        if (measureunit != null) {
            entryModel.setMeasureunit((Long) measureunit);
        }
        if (verifyamt != null) {
            entryModel.setVerifyAmt((BigDecimal) verifyamt);
        }

        Object verifyqty = dispose.get("verifyqty");
        if (verifyqty != null) {
            entryModel.setVerifyQty((BigDecimal) verifyqty);
        }

        Object verifybaseqty = dispose.get("verifybaseqty");
        if (verifybaseqty != null) {
            entryModel.setVerifyBaseQty((BigDecimal) verifybaseqty);
        }

        Object isbotp = dispose.get("isbotp");
        if (isbotp != null) {
            entryModel.setBotp((Boolean) isbotp);
        }
        Object iswrittenoffverify = dispose.get("iswrittenoffverify");
        if (iswrittenoffverify != null) {
            entryModel.setIswrittenoffverify((Boolean) iswrittenoffverify);
        }
        List<Map<String, Object>> asstDataList = (List<Map<String, Object>>) dispose.get("asstdata");
        if (asstDataList != null && !asstDataList.isEmpty()) {
            for (Map<String, Object> asstData : asstDataList) {
                APVerifyAsstEntryModel asstEntry = new APVerifyAsstEntryModel();
                asstEntry.setAsstEntity((String) asstData.get("asstentity"));
                asstEntry.setAsstEntryPk((Long) asstData.get("asstentrypk"));
                asstEntry.setAsstmeasureunit((Long) asstData.get("asstmeasureunit"));
                Object asstverifyqty = asstData.get("asstverifyqty");
                if (asstverifyqty != null) {
                    asstEntry.setAsstVerifyQty((BigDecimal) asstverifyqty);
                }
                Object asstverifybaseqty = asstData.get("asstverifybaseqty");
                if (asstverifybaseqty != null) {
                    asstEntry.setAsstVerifyBaseQty((BigDecimal) asstverifybaseqty);
                }

                entryModel.getAsstEntrys().add(asstEntry);
            }
        }
        return entryModel;
    }

    /**
     * Adds one purchase order array when the model links an order entry, and nothing otherwise.
     * The array is {auxiliary qty total, auxiliary base total, verify amount, order entry id,
     * order id}. It is grouped under the verifying org so queryEntryIds can match it against the
     * order entry's settlement org and rewrite index 0.
     */
    private static void addPurBillRWParam(APVerifyEntryModel verifyEntryModel,
            Map<Long, List<Object[]>> paramListOrgMap) {
        // 关联采购订单
        Long mainBillEntryid = verifyEntryModel.getMainBillEntryid();
        Long mainBillId = verifyEntryModel.getMainbillid();
        if (mainBillEntryid == null || mainBillEntryid == 0) {
            return;
        }
        BigDecimal verifyQty = verifyEntryModel.getAsstAllPriceQty();
        BigDecimal verifyBaseQty = verifyEntryModel.getAsstAllPriceBaseQty();
        BigDecimal verifyAmt = verifyEntryModel.getVerifyAmt();
        Long orgid = verifyEntryModel.getOrgid();

        Object[] qtyParam = new Object[] { verifyQty, verifyBaseQty, verifyAmt, mainBillEntryid,
                mainBillId };
        List<Object[]> purBillQtyParamList = paramListOrgMap.get(orgid);
        if (purBillQtyParamList == null) {
            purBillQtyParamList = new ArrayList<>();
            paramListOrgMap.put(orgid, purBillQtyParamList);
        }
        purBillQtyParamList.add(qtyParam);

        if (logger.isDebugEnabled()) {
            logger.debug("添加采购订单反写参数: outForOrderParam:"
                    + SerializationUtils.toJsonString(purBillQtyParamList));
        }

    }

    /**
     * Adds a receipt bill array when the model's entity is the receipt bill. The free-review flag
     * zeroes only the verify quantities, so the joined-price columns still move.
     */
    private static void addPurReceBillRWParam(APVerifyEntryModel verifyEntryModel, List<Object[]> paramList,
            boolean mscommon) {
        String entity = verifyEntryModel.getEntity();
        if (!"im_purreceivebill".equals(entity)) {
            return;
        }

        long entryPk = verifyEntryModel.getEntryPk();
        long entityId = verifyEntryModel.getEntityId();
        BigDecimal verifyQty = verifyEntryModel.getVerifyQty();
        BigDecimal verifyBaseQty = verifyEntryModel.getVerifyBaseQty();

        // 免审采退下不累加核销数量,参数置0
        if (mscommon) {
            verifyQty = BigDecimal.ZERO;
            verifyBaseQty = BigDecimal.ZERO;
        }
        BigDecimal joinPriceQty = verifyEntryModel.getJoinPriceQty();
        BigDecimal joinPriceBaseQty = verifyEntryModel.getJoinPriceBaseQty();

        // Each quantity appears twice because the SQL takes it from one column and adds it to the
        // paired column. The last two values bind the entry id and the bill id.
        Object[] param = new Object[] { verifyQty, verifyQty, verifyBaseQty, verifyBaseQty, joinPriceQty,
                joinPriceQty, joinPriceBaseQty, joinPriceBaseQty, entryPk, entityId };
        paramList.add(param);
    }

    /**
     * notUpdVerify is the same free-review flag the callers pass as mscommon. The array has the
     * same ten-value layout as the receipt array, built for inbound bill models.
     */
    private static void addPurInBillRWParam(APVerifyEntryModel verifyEntryModel, List<Object[]> paramList,
            boolean notUpdVerify) {
        String entity = verifyEntryModel.getEntity();
        if (!"im_purinbill".equals(entity)) {
            return;
        }

        long entryPk = verifyEntryModel.getEntryPk();
        long entityId = verifyEntryModel.getEntityId();
        BigDecimal verifyQty = verifyEntryModel.getVerifyQty();
        BigDecimal verifyBaseQty = verifyEntryModel.getVerifyBaseQty();

        // 免审采退下不累加核销数量,参数置0
        if (notUpdVerify) {
            verifyQty = BigDecimal.ZERO;
            verifyBaseQty = BigDecimal.ZERO;
        }
        BigDecimal joinPriceQty = verifyEntryModel.getJoinPriceQty();
        BigDecimal joinPriceBaseQty = verifyEntryModel.getJoinPriceBaseQty();

        Object[] param = new Object[] { verifyQty, verifyQty, verifyBaseQty, verifyBaseQty, joinPriceQty,
                joinPriceQty, joinPriceBaseQty, joinPriceBaseQty, entryPk, entityId };
        paramList.add(param);
    }

    // 查询业务单据分录对应的应付单明细
    private static Map<Long, List<Long>> getApEntryList(String billType, Collection<Long> entryIds,
            Collection<Long> entityIds) {
        // Asks CommonVerifyHelper for the ap_finapbill detailentry rows linked to the given bill
        // entries. Callers read the result as business entry id mapped to a list of AP detail
        // entry ids.
        return CommonVerifyHelper.getSpecEntryList(billType, entityIds, entryIds, "ap_finapbill", "detailentry");
    }

    /**
     * Adds a contract array when the model links either a purchase order entry or a contract
     * entry; a model with neither adds nothing. Like the order array, it carries the auxiliary
     * totals rather than verify qty. TrackContractHelper turns these arrays into the rows bound by
     * the contract SQL.
     */
    private static void addPurContractRWParam(APVerifyEntryModel verifyEntryModel, List<Object[]> purContractParamList) {
        // 判断是否关联采购订单或采购合同
        Long mainBillEntryid = verifyEntryModel.getMainBillEntryid();
        Long conbillEntryid = verifyEntryModel.getConbillentryid();
        if ((mainBillEntryid == null || mainBillEntryid == 0) && (conbillEntryid == null || conbillEntryid == 0)) {
            return;
        }
        Long measureunit = verifyEntryModel.getMeasureunit();
        BigDecimal verifyQty = verifyEntryModel.getAsstAllPriceQty();
        BigDecimal verifyBaseQty = verifyEntryModel.getAsstAllPriceBaseQty();
        BigDecimal verifyAmt = verifyEntryModel.getVerifyAmt();
        Long orgid = verifyEntryModel.getOrgid();
        Long mainbillid = verifyEntryModel.getMainbillid();
        Long conbillid = verifyEntryModel.getConbillid();

        // 参数顺序: 核销数量,核销基本数量,计量单位,核销金额,组织,订单分录,订单,合同,合同分录
        Object[] qtyParam = new Object[] { verifyQty, verifyBaseQty, measureunit, verifyAmt, orgid, mainBillEntryid,
                mainbillid, conbillid, conbillEntryid };

        purContractParamList.add(qtyParam);
    }
}
