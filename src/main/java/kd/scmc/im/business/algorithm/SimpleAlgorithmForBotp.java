/*
 * Adapts the inherited simple quantity and amount algorithm to a bill data package held in memory.
 * Header values are read and written directly on the bill object, and row values on its
 * "billentry" collection by row index. Each constructor stores the bill before calling
 * initPrecision. reCalFields runs calByQty on every row, and reCalInitFields hands off to the
 * inherited amount-driven recalculation.
 */
package kd.scmc.im.business.algorithm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 基于单据数据包（表体 billentry）的简单算法类。<br>
 */
public class SimpleAlgorithmForBotp extends AbstractSimpleAlgorithm {

    protected static Log log = LogFactory.getLog(SimpleAlgorithmForBotp.class);
    /**
     * The bill is the only state, and every getter and setter below goes through it.
     */
    private DynamicObject bill = null;

    @SdkDeprecated
    public SimpleAlgorithmForBotp(DynamicObject bill) {
        this.bill = bill;
        initPrecision();
    }

    @SdkDeprecated
    public SimpleAlgorithmForBotp(DynamicObject bill, String currencyKey) {
        this.bill = bill;
        initPrecision(currencyKey);
    }

	/**
	 * 已过期。
	 */
	@SdkDeprecated // 已过期
    public void reCalFields() {

        int entrySize = getEntrySize();
        // Rows are recalculated one at a time by index, from 0 to the current row count, so an
        // empty billentry makes this a no-op.
        for (int i = 0; i < entrySize; i++) {
            calByQty(i);
        }
    }

    @Override
    public void setValue(String key, Object value) {
        bill.set(key, value);
    }

    @Override
    public void setValue(String key, Object value, int i) {
        // The entry collection is looked up again on each call, so rows added or removed after
        // construction are still seen by index.
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        entrys.get(i).set(key, value);
    }

    @Override
    public Object getValue(String key) {
        return bill.get(key);
    }

    @Override
    public Object getValue(String key, int i) {
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        return entrys.get(i).get(key);
    }

    @Override
    protected int getEntrySize() {

        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        return entrys.size();
    }

    @Override
    protected String getEntityName() {
        return bill.getDataEntityType().getName();
    }

    /**
     * 根据录入的金额重新计算字段。
     */
    public void reCalInitFields() {
        reCalFieldsByInputAmount();
    }
}
