/*
 * Keeps the invoice business type of purchase inbound bills consistent with the deduction figures
 * that depend on it. invoiceBizSelect limits the picker to enabled types of the current app's
 * cloud, and handleInvoiceBizNull fills an empty type from the supplier's invoice category or from
 * a default. The change handlers and the BOTP/submit handlers recompute each entry's after-tax
 * deductible rate. handleAlgorithmSubmit then derives the cumulative deductible amount and the
 * non-deductible amount in local currency. Every rate and amount handler is gated by
 * isPurInBillType, so other bills pass through unchanged.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票业务类型处理逻辑
 */
@SdkDeprecated
public class InvoiceBizHelper {
    /**
     * 默认发票类型
     */
    private static final Long DEFAULT_INVOICE_BIZ = 1533341968170710016L;

    /**
     * 形式发票
     */
    private static final Long PROFORMA_INVOICE_BIZ = 1571047306646894592L;

    /**
     * 设置发票类型过滤条件
     * @param view
     * @param showParameter
     */
    public static void invoiceBizSelect(IFormView view, ListShowParameter showParameter) {
        String appId = view.getFormShowParameter().getAppId();
        // Only enabled types are listed. When the app id is absent or unknown to the metadata
        // cache, this is the whole filter; otherwise the types must also be linked to the app's
        // cloud number.
        QFilter qFilter = new QFilter("enable", "=", "1");
        if (appId != null) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
            if (appInfo != null) {
                String bizCloudNumber = appInfo.getCloudNum();
                qFilter.and("mulbiz.fbasedataid.number", "=", bizCloudNumber);
            }
        }
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 处理空发票类型的公共方法
     * 如果原发票类型为空，则按供应商发票类型匹配，匹配不到设置为默认发票类型
     * @param bill
     */
    public static void handleInvoiceBizNull(DynamicObject bill, String appId) {
        DynamicObject invoiceBiz = bill.getDynamicObject("invoicebiztype");
        if (invoiceBiz == null) {
            // 默认发票类型
            DynamicObject defInvoice = BusinessDataServiceHelper.loadSingle("bd_invoicebiztype", new QFilter("id", "=", DEFAULT_INVOICE_BIZ).toArray());

            DynamicObject supplier = bill.getDynamicObject("supplier");
            if (supplier != null) {
                // 供应商上维护的发票类型
                DynamicObject invoiceType = (DynamicObject)supplier.get("invoicecategory");
                if (invoiceType != null) {
                    Long invoiceTypeId = invoiceType.getLong("id");
                    // 匹配和供应商上维护的发票类型一样的开票业务
                    DynamicObject newInvoiceBiz = (DynamicObject)DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "CommonHelperService",
                            "getInvoiceBizType", new Object[] { invoiceTypeId, appId });
                    if (newInvoiceBiz != null) {
                        bill.set("invoicebiztype", newInvoiceBiz);
                    } else {  // 未匹配到，则设置默认值
                        bill.set("invoicebiztype", defInvoice);
                    }
                } else {
                    // 没有发票类型数据，则设置默认值
                    bill.set("invoicebiztype", defInvoice);
                }
            } else {
                bill.set("invoicebiztype", defInvoice);
            }
        }
    }

    /**
     * 发票类型改变时，重新设置税后已抵扣比例
     *
     * @param model
     * @param invoiceBiz
     */
    public static void invoiceBizChange(IDataModel model, DynamicObject invoiceBiz) {
        boolean purInBillType = isPurInBillType(model.getDataEntity());
        if (purInBillType) {
            int rowCount = model.getEntryRowCount("billentry");
            for (int i = 0; i < rowCount; i++) {
                if (invoiceBiz != null) {
                    Long invoiceBizId = invoiceBiz.getLong("id");
                    Object taxPayerType = model.getValue("taxpayertype", i);
                    // Only a taxpayer type of "1" combined with the default or proforma invoice
                    // business type keeps a deductible rate, copied from the row's tax rate (a tax
                    // rate of 13 gives 13). Every other combination, and an empty invoice type,
                    // sets the rate to zero.
                    if ("1".equals(taxPayerType) && (DEFAULT_INVOICE_BIZ.equals(invoiceBizId)
                            || PROFORMA_INVOICE_BIZ.equals(invoiceBizId))) {
                        Object taxRate = model.getValue("taxrate", i);
                        model.setValue("deductiblerate", taxRate, i);
                    } else {
                        model.setValue("deductiblerate", BigDecimal.ZERO, i);
                    }
                } else {
                    model.setValue("deductiblerate", BigDecimal.ZERO, i);
                }
            }

        }
    }

    /**
     * 纳税人类型变更时，重新设置税后已抵扣比例
     *
     * @param model
     * @param rowIndex
     */
    public static void taxPayerChange(IDataModel model, int rowIndex) {
        DynamicObject bill = model.getDataEntity();
        boolean purInBillType = isPurInBillType(bill);
        if (purInBillType) {
            // Unlike invoiceBizChange, the invoice type is read from the bill itself, and only the
            // changed row is recalculated.
            DynamicObject invoiceBiz = bill.getDynamicObject("invoicebiztype");
            if (invoiceBiz != null) {
                Long invoiceBizId = invoiceBiz.getLong("id");
                Object taxPayerType = model.getValue("taxpayertype", rowIndex);
                if ("1".equals(taxPayerType) && (DEFAULT_INVOICE_BIZ.equals(invoiceBizId)
                        || PROFORMA_INVOICE_BIZ.equals(invoiceBizId))) {
                    Object taxRate = model.getValue("taxrate", rowIndex);
                    model.setValue("deductiblerate", taxRate, rowIndex);
                } else {
                    model.setValue("deductiblerate", BigDecimal.ZERO, rowIndex);
                }
            } else {
                model.setValue("deductiblerate", BigDecimal.ZERO, rowIndex);
            }
        }
    }

    /**
     * BOTP拉单时的已抵扣比例规则处理
     *
     * @param bill
     */
    public static void handleDeductibleRateBotp(DynamicObject bill) {
        boolean purInBillType = isPurInBillType(bill);
        if (purInBillType) {
            DynamicObject invoiceBiz = bill.getDynamicObject("invoicebiztype");
            // With no invoice type the entries are left as they are, whereas the model handlers
            // above reset their rates to zero.
            if (invoiceBiz != null) {
                Long invoiceBizId = invoiceBiz.getLong("id");
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : entrys) {
                    Object taxPayerType = entry.get("taxpayertype");
                    if ("1".equals(taxPayerType) && (DEFAULT_INVOICE_BIZ.equals(invoiceBizId)
                            || PROFORMA_INVOICE_BIZ.equals(invoiceBizId))) {
                        Object taxRate = entry.get("taxrate");
                        entry.set("deductiblerate", taxRate);
                    } else {
                        entry.set("deductiblerate", BigDecimal.ZERO);
                    }
                }
            }
        }
    }

    /**
     * 入库单调用算法服务提交时的税后已抵扣比例金额处理
     *
     * @param bill
     */
    public static void handleAlgorithmSubmit(DynamicObject bill) {
        // 获取币别金额精度
        int curAmountPrecision = getAmountPrecision(bill, "currency");
        // Local-currency amounts are rounded at the precision of the currency field and settlement
        // amounts at that of settlecurrency. Each defaults to 2 when its field is empty.
        int settleAmountPrecision = getAmountPrecision(bill, "settlecurrency");

        // 处理税后已抵扣比例
        handleDeductibleRateBotp(bill);

        // 处理抵扣相关字段
        boolean purInBillType = isPurInBillType(bill);
        // The deductible rates refreshed just above feed the amounts computed here. The exchange
        // rate defaults to 1 when empty.
        if (purInBillType) {
            boolean isTax = bill.getBoolean("istax");
            BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
            if (null == exchangeRate) {
                exchangeRate = BigDecimal.ONE;
            }
            String quotation = bill.getString("quotation");

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                // 规则：累计抵扣金额(当前选币) = 价税合计 * （税后已抵扣比例÷100 ÷ (1+税率÷100))
                // 非税规则：累计抵扣金额(当前选币) = 金额 * (税后已抵扣比例÷100)
                BigDecimal amount = entry.getBigDecimal("amount");
                BigDecimal deductibleRate = entry.getBigDecimal("deductiblerate");
                // Percentages become fractions with two extra decimal places, so a rate of 13.00
                // (scale 2) becomes 0.1300 with no rounding loss.
                deductibleRate = deductibleRate.divide(BigDecimalConstants.ONEHUNDRED, deductibleRate.scale() + 2,
                        BigDecimal.ROUND_HALF_UP);
                BigDecimal curAmountAndTax = entry.getBigDecimal("curamountandtax");
                BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
                BigDecimal deductibleAmt;
                if (isTax) {
                    BigDecimal taxRate = entry.getBigDecimal("taxrate");
                    taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2,
                            BigDecimal.ROUND_HALF_UP);
                    // Worked example: amountandtax 113, deductible rate 13 and tax rate 13 give
                    // 113 × 0.13 ÷ 1.13 = 13.00 at a settlement precision of 2.
                    deductibleAmt = amountAndTax.multiply(deductibleRate).divide(taxRate.add(BigDecimalConstants.ONE),
                            settleAmountPrecision, BigDecimal.ROUND_HALF_UP);
                } else {
                    // Without tax, the rate applies directly to the pre-tax amount; for example
                    // 100 × 0.13 = 13.00.
                    deductibleAmt = amount.multiply(deductibleRate).setScale(settleAmountPrecision,
                            BigDecimal.ROUND_HALF_UP);
                }
                // 当前选币累计抵扣金额 转换到 本币
                if ("0".equals(quotation)) {
                    // Quotation "0" multiplies by the exchange rate, so 13.00 × 7 = 91.00.
                    // Quotation "1" divides by it unless it is zero. In any other case the
                    // settlement-currency figure is stored unchanged.
                    deductibleAmt = deductibleAmt.multiply(exchangeRate).setScale(curAmountPrecision,
                            RoundingMode.HALF_UP);
                } else if ("1".equals(quotation) && BigDecimal.ZERO.compareTo(exchangeRate) != 0) {
                    deductibleAmt = deductibleAmt.divide(exchangeRate, curAmountPrecision, RoundingMode.HALF_UP);
                }
                entry.set("curdeductibleamt", deductibleAmt);

                // 规则：不可抵扣金额 = 本位币价税合计 - 累计抵扣金额
                // 纳税人类型为空时，不可抵扣金额为0
                BigDecimal interCostAmt = curAmountAndTax.subtract(deductibleAmt).setScale(curAmountPrecision,
                        BigDecimal.ROUND_HALF_UP);
                // Continuing the example, a curamountandtax of 791 leaves 791 − 91.00 = 700.00 as
                // intercostamt. A blank taxpayer type forces zero instead.
                Object taxPayerType = entry.get("taxpayertype");
                if (StringUtils.isBlank(taxPayerType)) {
                    interCostAmt = BigDecimal.ZERO;
                }
                entry.set("intercostamt", interCostAmt);
            }
        }
    }

    private static int getAmountPrecision(DynamicObject bill, String currencyField) {
        // Two decimal places are used when the bill has no currency in the given field.
        int amountPrecision = 2;
        DynamicObject currency = bill.getDynamicObject(currencyField);
        if (currency != null) {
            amountPrecision = currency.getInt("amtprecision");
        }
        return amountPrecision;
    }

    /**
     * 判断是否为采购入库单
     *
     * @param bill
     * @return
     */
    public static boolean isPurInBillType(DynamicObject bill) {
        String entityName = bill.getDynamicObjectType().getName();
        // Only these three entity types qualify, and only when their bill type is set and its
        // number is not the farming bill type; every other bill returns false.
        if ("im_purinbill".equals(entityName) || "im_ospurinbill".equals(entityName) || "im_mdc_ominbill".equals(entityName)) {
            DynamicObject billType = bill.getDynamicObject("billtype");
            if (billType == null) {
                return false;
            } else {
                String billTypeNum = billType.getString("number");
                // 养殖类型的采购入库单就排除 不做任何处理
                if (!"im_PurInBill_FARM_BT_S".equals(billTypeNum)) {
                    return true;
                }
            }
        }
        return false;
    }
}
