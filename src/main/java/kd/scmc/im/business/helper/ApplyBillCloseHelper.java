/*
 * Supports closing and reopening transfer application bills by recomputing the transfer-applied
 * quantities on their upstream sales orders. It also lists transfer application or material
 * requisition entry ids by row status. rebuildSaleOrders reloads the applications and maps each
 * source sales-order entry to its remaining transfer-out base quantity. It then loads those orders
 * and subtracts that amount on close or adds it on reopen, deriving the non-base quantity from the
 * entry's qty/baseqty ratio. The orders are changed only in memory and returned; this code does
 * not save them.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 申请单关闭/反关闭辅助类
 */
public class ApplyBillCloseHelper {

    private static final String TRANSAPPLYBASEQTY = "transapplybaseqty";
    private static final String TRANSAPPLYQTY = "transapplyqty";
    private static final String SM_SALORDER = "sm_salorder";
    /**
     * The rowbillstatus value that marks an application row as closed.
     */
    private static final String CLOSE_STATUS = "D";
    private static final String ROWBILL_STATUS = "rowbillstatus";
    private static final String DELIVERBASEQTYUP = "deliverbaseqtyup";

    /**
     * 调拨申请单关闭或反关闭时，重新构建上游销售订单动态对象，修改已调拨申请数量。
     *
     * @param dataEntities 当前申请单
     * @param isUnClose 是否为反关闭，true
     * @return 上游销售订单动态对象
     */
    public static DynamicObject[] rebuildSaleOrders(DynamicObject[] dataEntities, boolean isUnClose) {
        // 申请单ID集合
        Set<Object> pks = new HashSet<>(dataEntities.length);
        // Only the primary keys of the passed objects are used; the bills are reloaded below with
        // just the needed fields, so unsaved changes on the inputs play no part.
        for (DynamicObject dataEntity : dataEntities) {
            Object pkValue = dataEntity.getPkValue();
            if (pkValue != null) {
                pks.add(pkValue);
            }
        }
        if (pks.size() == 0) {
            return new DynamicObject[0];
        }
        // 申请单
        dataEntities = BusinessDataServiceHelper.load("im_transapply", "id,billentry.rowbillstatus,billentry.srcbillentity,billentry.srcbillid,billentry.srcbillentryid,billentry.remaintransoutbaseqty", new QFilter("id", "in", pks).toArray());
        // 销售订单id集合
        Set<Object> srcBillIds = new HashSet<>(dataEntities.length);
        // 上游单据分录ID与剩余调拨基本数量的映射关系
        Map<Object, BigDecimal> returnBaseQty = new HashMap<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entries) {
                // 当前申请单分录关闭状态
                Object rowBillStatus = entry.get(ROWBILL_STATUS);
                // 上游单据类型
                Object srcBillEntity = entry.get("srcbillentity");
                // 关闭时只处理未关闭的分录；反关闭时只处理已关闭的分录。且上游单据类型为销售订单
                if ((!isUnClose && CLOSE_STATUS.equals(rowBillStatus)) || (isUnClose && !CLOSE_STATUS.equals(rowBillStatus)) || !SM_SALORDER.equals(srcBillEntity)) {
                    // Closing skips rows already in status D, reopening skips rows not in D, and
                    // rows whose source is not a sales order are skipped in both cases.
                    continue;
                }
                Object srcBillId = entry.get("srcbillid");
                if (srcBillId == null || (Long) srcBillId == 0L) {
                    continue;
                }
                // The order id is kept before the entry id is checked, so an order may be loaded
                // and returned even when none of its entries receives an amount.
                srcBillIds.add(srcBillId);
                Object srcBillEntryId = entry.get("srcbillentryid");
                if(srcBillEntryId == null || (Long) srcBillEntryId == 0L){
                    continue;
                }
                // 剩余调拨基本数量
                BigDecimal remainTransOutBaseQty = entry.getBigDecimal("remaintransoutbaseqty");
                // If two application rows point at the same sales-order entry, the later put
                // replaces the earlier, so only one remaining quantity is applied to it.
                returnBaseQty.put(srcBillEntryId, remainTransOutBaseQty);
            }
        }
        if (srcBillIds.isEmpty()) {
            return new DynamicObject[0];
        }

        QFilter filter = new QFilter("id", "in", srcBillIds);
        DynamicObject[] salOrders = BusinessDataServiceHelper.load(SM_SALORDER, "billno,billentry.transapplyqty,billentry.transapplybaseqty,billentry.qty,billentry.baseqty,billentry.deliverbaseqtyup,billentry.deliverqtyup", filter.toArray());
        for (DynamicObject salOrder : salOrders) {
            DynamicObjectCollection entries = salOrder.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entries) {
                Object entryPk = entry.getPkValue();
                BigDecimal remainTransOutBaseQty = returnBaseQty.get(entryPk);
                // Entries with no mapped amount, or a zero amount, keep their quantities.
                if (remainTransOutBaseQty == null || BigDecimal.ZERO.compareTo(remainTransOutBaseQty) == 0) {
                    continue;
                }
                // 已调拨申请基本数量
                BigDecimal transApplyBaseQty = entry.getBigDecimal(TRANSAPPLYBASEQTY);
                // 反关闭时加上剩余调拨基本数量，关闭时减去剩余调拨基本数量
                transApplyBaseQty = isUnClose ? transApplyBaseQty.add(remainTransOutBaseQty) : transApplyBaseQty.subtract(remainTransOutBaseQty);

                BigDecimal deliverBaseQtyUp = entry.getBigDecimal(DELIVERBASEQTYUP);
                // Example: deliverbaseqtyup 100 and transapplybaseqty 70; reopening with 40 gives
                // 110 > 100 and throws. The same check also runs on close, after the subtraction.
                if (transApplyBaseQty.compareTo(deliverBaseQtyUp) > 0) {
                    throw new KDBizException(ResManager.loadKDString("上游销售订单的已调拨申请数量大于发货上限数量，不能反关闭。", "ApplyBillCloseHelper_1", "scmc-im-business", new Object[0]));
                }

                entry.set(TRANSAPPLYBASEQTY, transApplyBaseQty);
                // 已调拨申请数量=已调拨申请基本数量 x （数量 / 基本数量）
                BigDecimal qty = entry.getBigDecimal("qty");
                BigDecimal baseQty = entry.getBigDecimal("baseqty");
                // A zero baseqty would make the ratio divide by zero, so transapplyqty is skipped;
                // transapplybaseqty has already been set above.
                if (BigDecimal.ZERO.compareTo(baseQty) == 0) {
                    continue;
                }
                // 存在精度问题，小数点保留10位，四舍五入
                BigDecimal transApplyQty = transApplyBaseQty.multiply(qty.divide(baseQty, 10, 4));
                entry.set(TRANSAPPLYQTY, transApplyQty);
            }
        }
        return salOrders;
    }




    /**
     * 获取指定行状态的调拨申请单分录id集合
     * @return 调拨申请单分录id集合
     */
    public static Set<Long> getTansApplyEntryIds(Set<Long> srcIds, String rowBillStatus){
        // The condition on an entry field makes the query return one row per matching entry, and
        // each row's billentry.id is collected.
        QFilter qFilter = new QFilter("id", "in", srcIds);
        qFilter.and("billentry.rowbillstatus", "=", rowBillStatus);
        DynamicObjectCollection queryCollection = QueryServiceHelper.query("im_transapply",
                "billentry.id,billentry.rowbillstatus", qFilter.toArray());
        Set<Long> entryIds = new HashSet<>(queryCollection.size());
        for (DynamicObject sourceObj : queryCollection) {
            entryIds.add(sourceObj.getLong( "billentry.id"));
        }
        return entryIds;
    }

    /**
     * Same pattern for material requisitions, but these filter on billentry.rowstatus instead of
     * rowbillstatus.
     */
    public static Set<Long> getMaterialReqBillEntryIds(Set<Long> sourceIds, String rowStatus) {
        QFilter qFilter = new QFilter("id", "in", sourceIds);
        qFilter.and("billentry.rowstatus", "=", rowStatus);
        DynamicObjectCollection queryCollection = QueryServiceHelper.query("im_materialreqbill",
                "id,billentry.id,billentry.rowstatus", qFilter.toArray());
        Set<Long> entryIds = new HashSet<>();
        for (DynamicObject sourceObj : queryCollection) {
            entryIds.add(sourceObj.getLong( "billentry.id"));
        }
        return entryIds;
    }
}
