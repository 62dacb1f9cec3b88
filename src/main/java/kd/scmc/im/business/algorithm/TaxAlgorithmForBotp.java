/*
 * Runs the inherited tax algorithm against a bill data package held in memory, with header fields
 * on the bill and row fields on its "billentry" collection. Each public recalculation method walks
 * every row by index and picks a per-row calculation. Two of them choose by the row's ispresent
 * flag: rows with the flag set are always recalculated from quantity, and the rest from amount, or
 * from amount and tax. reCalAmountFields recomputes only the amount fields of each row.
 */
package kd.scmc.im.business.algorithm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 基于单据数据包（表体 billentry）的税算法类。<br>
 */
public class TaxAlgorithmForBotp extends AbstractTaxAlgorithm {

    protected static Log log = LogFactory.getLog(TaxAlgorithmForBotp.class);
    /**
     * Shared by all recalculation loops and accessors; the constructor sets it before
     * initPrecision runs.
     */
    private DynamicObject bill  = null;

    @SdkDeprecated
    public TaxAlgorithmForBotp(DynamicObject bill) {
        this.bill = bill;
        initPrecision();
    }

	/**
	 * 已过期。
	 */
	@SdkDeprecated // 已过期
    public void reCalFields() {

        int entrySize = getEntrySize();
        for (int i = 0; i < entrySize; i++) {
            calByQty(i);
        }
    }

    /**
     * Recalculates every row, choosing the calculation per row. For example, a bill with rows
     * [ispresent=false, ispresent=true] gets calByAmount(0) and then calByQty(1).
     */
    public void reCalByAmount() {

        int entrySize = getEntrySize();
        for (int i = 0; i < entrySize; i++) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            // A row with ispresent true is never driven by amount; it always falls back to
            // quantity.
            boolean isPpresent = entrys.get(i).getBoolean("ispresent");
            if (!isPpresent) {
                calByAmount(i);
            } else {
                calByQty(i);
            }
        }
    }

    /**
     * Same split as reCalByAmount, but non-ispresent rows are driven by amount and tax together;
     * the collection is fetched once before the loop.
     */
    public void reCalByAmountAndTax() {

        int entrySize = getEntrySize();
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        for (int i = 0; i < entrySize; i++) {
            boolean isPpresent = entrys.get(i).getBoolean("ispresent");
            if (!isPpresent) {
                calByAmountAndTax(i);
            } else {
                calByQty(i);
            }
        }
    }

    /**
     * Recomputes only the amount-related fields of each row and does not look at ispresent.
     */
    public void reCalAmountFields() {

        int entrySize = getEntrySize();
        for (int i = 0; i < entrySize; i++) {
            calEntryAmountFiledsValue(i);
        }
    }

    @Override
    public void setValue(String key, Object value) {
        bill.set(key, value);
    }

    @Override
    public void setValue(String key, Object value, int i) {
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
    
}
