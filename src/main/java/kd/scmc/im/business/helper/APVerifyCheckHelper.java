/*
 * Checks, in batches of entry ids, whether any bill entry has been written back beyond its
 * quantity, and reads a batch-size threshold from the inventory parameter table. checkBillBaseqty
 * splits the entry ids with partition and runs one exists query per slice through check. It stops
 * at the first slice that matches by throwing a business exception. getInThresHoldSize stands
 * alone and returns the stored im_inthresholdsize value, or 2000 when that value is missing or
 * cannot be parsed.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/*
 反写核销数量校验辅助类
 */
public class APVerifyCheckHelper {

    protected static final Log logger = LogFactory.getLog(APVerifyCheckHelper.class);

    public static int getInThresHoldSize() {
        // Reads the one parameter row keyed im_inthresholdsize; when no row exists, control falls
        // through to the final return of 2000.
        DynamicObject value = QueryServiceHelper.queryOne("im_invdbparam", "key, value", new QFilter("key", "=", "im_inthresholdsize").toArray());
        if (value != null) {
            String inThresholdSize = value.getString("value");
            try {
                return Integer.parseInt(inThresholdSize);
            } catch (Exception e) {
                // A stored value that Integer.parseInt rejects, such as "abc", is logged and
                // replaced by the same 2000 default used when the row is missing.
                logger.error("获取in阈值失败，原因：{}", e.getMessage());
                return 2000;
            }
        }
        return 2000;
    }

    /**
     *  按批校验单据分录是否反写超额：未核销基本数量与已核销基本数量符号相反时视为超额，抛出异常。
     *
     * @param ids 单据ids
     * @param entryIds 单据分录ids
     * @param billEntity 单据标识
     * @param batchSize 每批分录数量
     */
    public static void checkBillBaseqty(List<Long> ids, List<Long> entryIds, String billEntity, int batchSize) {
        // With batchSize 2000 and 4500 entry ids, partition yields slices of 2000, 2000 and 500,
        // so three queries run; a null or empty entryIds yields no slices and the check passes
        // without querying.
        List<List<Long>> partitions =  partition(entryIds, batchSize);
        for (List<Long> partition : partitions) {
            check(ids, partition, billEntity);
        }
    }

    private static void check(List<Long> ids, List<Long> entryIds, String billEntity) {
        // Every batch filters on the full ids list; only the entry ids are narrowed per slice.
        QFilter qFilter = new QFilter("id", "in", ids);
        qFilter.and("billentry.id", "in", entryIds);

        // 蓝字
        QFilter qFilterBlue = new QFilter("billentry.unverifybaseqty", "<", BigDecimal.ZERO);
        qFilterBlue.and("billentry.verifybaseqty", ">", BigDecimal.ZERO);

        // 红字
        QFilter qFilterRed = new QFilter("billentry.unverifybaseqty", ">", BigDecimal.ZERO);
        qFilterRed.and("billentry.verifybaseqty", "<", BigDecimal.ZERO);
        // An entry counts as over-written-back when its unverified and verified base quantities
        // have opposite signs: negative unverified with positive verified for blue bills, the
        // reverse for red bills.
        QFilter all = qFilterBlue.or(qFilterRed);
        // 合并过滤条件
        qFilter.and(all);
        // 存在即反写超额
        boolean isHasErrorBill = QueryServiceHelper.exists(billEntity, qFilter.toArray());
        // The exception ends the loop in checkBillBaseqty, so later slices are never queried.
        if (isHasErrorBill) {
            throw new KDBizException(ResManager.loadKDString("反写超额，不允许执行。", "APVerifyHelper_0", "scmc-im-business", new Object[0]));
        }
    }


    private static <T> List<List<T>> partition(List<T> source, int size) {
        List<List<T>> result = new ArrayList<>(16);
        if (source == null || source.isEmpty()) {
            return result;
        }
        for (int index = 0; index < source.size(); index += size) {
            int end = Math.min(index + size, source.size());
            // Each slice is copied into its own ArrayList rather than kept as a subList view
            // backed by source.
            result.add(new ArrayList<>(source.subList(index, end)));
        }
        return result;
    }
}
