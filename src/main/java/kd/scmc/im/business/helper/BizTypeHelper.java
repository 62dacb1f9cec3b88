/*
 * Reads business-type data for bills: a category-to-material-type list, the audited and enabled
 * business types bound to a form, and the default business type taken from a bill type's parameter
 * record. Parameter records come from BillTypeParameterHelper, and business types are read through
 * BusinessDataServiceHelper's cache. Methods that find no match return null or an empty list
 * instead of throwing.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.consts.BizTypeConst;
import kd.bd.sbd.enums.BizCategoryEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.enums.StatusEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @desc 业务类型分录相关的工具类
 */
public class BizTypeHelper {

    /**
     * 根据
     * 【业务大类】值获取到对应的物料类型条件
     */
    @SdkDeprecated
    public static List<String> getMaterialQFilterByBizCategory(String bizCategory) {
        // Only FY and ZC add a value. Every other category, whether listed in the empty branches
        // or unknown, returns an empty list; for example "FY" gives ["7"] and "BZ" gives [].
        List<String> materialTypes = new ArrayList<>();
        if (BizCategoryEnum.BZ.getValue().equals(bizCategory) || BizCategoryEnum.WW.getValue().equals(bizCategory)) {
        } else if (BizCategoryEnum.FY.getValue().equals(bizCategory)) {
            materialTypes.add("7");
        } else if (BizCategoryEnum.ZC.getValue().equals(bizCategory)) {
            materialTypes.add("8");
        } else if (BizCategoryEnum.VMI.getValue().equals(bizCategory)
                || BizCategoryEnum.ZY.getValue().equals(bizCategory)
                || BizCategoryEnum.FX.getValue().equals(bizCategory)
                || BizCategoryEnum.JS.getValue().equals(bizCategory)
                || BizCategoryEnum.ST.getValue().equals(bizCategory)) {
        }
        return materialTypes;
    }


    /**
     * 根据 entityid 主模板获取到对应的业务类型
     *
     * @return
     */
    @SdkDeprecated
    public static List<DynamicObject> getBizTypeByEntityID(String formId) {
        // The three filters together keep only business types bound to this form whose status is
        // audited and whose enable flag is "1".
        QFilter qFilter1 = new QFilter("billentity.billform", "=", formId);
        QFilter qFilter3 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        QFilter qFilter4 = new QFilter("enable", "=", "1");
        // The cache result is cast to LinkedHashMap so the "number" ordering is kept in the
        // returned list.
        LinkedHashMap<Object, DynamicObject> newBizType = (LinkedHashMap<Object, DynamicObject>) BusinessDataServiceHelper.loadFromCache("bd_biztype",
                BizTypeConst.getAllSelector(), new QFilter[]{qFilter1, qFilter3, qFilter4}, "number");
        // 转成 DynamicObject 数组，在转成List返回
        Collection<DynamicObject> values = newBizType.values();
        DynamicObject[] bizTypes = values.toArray(new DynamicObject[values.size()]);
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove elements.
        return Arrays.asList(bizTypes);
    }

    /**
     * 根据单据类型参数和业务类型获取单据缺省类型
     */
    @SdkDeprecated
    public static DynamicObject getBillType(String formId, List<DynamicObject> bizTypes, DynamicObject billType) {
        // Stays null when no bill type is given, when the parameter has no biztype, or when that
        // biztype is not among bizTypes.
        DynamicObject dy = null;
        if (billType != null) {
            DynamicObject typeParam = BillTypeParameterHelper.getBillTypeParameter(formId, (Long) billType.getPkValue());
            DynamicObject paramBizType = typeParam == null ? null : typeParam.getDynamicObject("biztype");
            if (paramBizType != null) {
                for (int i = 0; i < bizTypes.size(); ++i) {
                    // Keys are compared as strings, so the comparison does not depend on the key's
                    // boxed type; e.g. Long 100 matches "100".
                    String pk = String.valueOf(bizTypes.get(i).getPkValue());
                    String paramPk = String.valueOf(paramBizType.getPkValue());
                    if (paramPk.equals(pk)) {
                        dy = paramBizType;
                    }
                }
            }
        }
        return dy;
    }


    /**
     * 根据单据类型参数和单据类型获取业务类型
     */
    @SdkDeprecated
    public static DynamicObject getBizTypeByBillType(String formId, DynamicObject billType) {
        // billType must be non-null, because its key is cast to Long before the lookup.
        DynamicObject typeParam = BillTypeParameterHelper.getBillTypeParameter(formId, (Long) billType.getPkValue());
        final DynamicObjectCollection paramBizTypes = typeParam == null ? null : typeParam.getDynamicObjectCollection("entryentity");
        if (paramBizTypes == null || paramBizTypes.size() == 0) {
            return null;
        }

        final Set<Object> bizNumSet = new HashSet<>(paramBizTypes.size());
        // Rows are removed from the loaded parameter collection itself, so the later loop and the
        // size check see only the rows that were kept.
        for (Iterator<DynamicObject> iterator = paramBizTypes.iterator(); iterator.hasNext(); ) {
            DynamicObject next = iterator.next();
            final DynamicObject biztypenumber = next.getDynamicObject("biztypenumber");
            if (biztypenumber == null) {
                iterator.remove();
                continue;
            }
            final Object number = biztypenumber.get("number");
            // Rows whose business-type number is "380" or "370" are dropped before any lookup.
            if ("380".equals(number) || "370".equals(number)) {// 不返回编号为 380、370 的业务类型
                iterator.remove();
                continue;
            }
            bizNumSet.add(biztypenumber.getPkValue());
        }
        // Every row may have been removed above, and this case also returns null.
        if (paramBizTypes.size() == 0) {
            return null;
        }

        // Loads all kept business types in a single cache call, keyed by their primary key.
        Map<Object, DynamicObject> bizTypeMap = BusinessDataServiceHelper.loadFromCache(bizNumSet.toArray(), "bd_biztype");
        if (bizTypeMap == null) {
            return null;
        }

        DynamicObject biz;
        for (DynamicObject paramBizType : paramBizTypes) {
            if (paramBizType == null) {
                continue;
            }
            biz = paramBizType.getDynamicObject("biztypenumber");
            // The parameter row's reference is replaced by the cached record, so the enable check
            // uses the business-type data.
            biz = bizTypeMap.get(biz.getPkValue());

            if (biz == null) {
                continue;
            }

            if (!"1".equals(biz.get("enable"))) {// 返回可用的业务类型
                continue;
            }

            // The first enabled row flagged isdefault wins; later default rows are never reached.
            if (paramBizType.getBoolean("isdefault")) {// 返回默认的业务类型
                return biz;
            }
        }

        return null;
    }

    /**
     *  根据单据的缺省类型，获取单据的所有业务类型
     * @param billType 单据的缺省类型Id
     * @param formId   单据标识
     */
    @SdkDeprecated
    public static List<Object> getBizTypeIds(Object billType, String formId){
        // billType must be a Long key, because it is cast directly before the parameter lookup.
        DynamicObject typeParam = BillTypeParameterHelper.getBillTypeParameter(formId, (Long) billType);
        final DynamicObjectCollection paramBizTypes = typeParam == null ? null : typeParam.getDynamicObjectCollection("entryentity");
        List<Object> bizTypes = new ArrayList<>(16);
        if (paramBizTypes == null || paramBizTypes.size() == 0) {
            return bizTypes;
        }
        for (DynamicObject paramBizType : paramBizTypes) {
            // Rows with a null or zero business-type id are skipped, and duplicates are kept in
            // row order.
            if (paramBizType.get("biztypenumber_id") != null && paramBizType.getLong("biztypenumber_id") != 0) {
                bizTypes.add(paramBizType.getLong("biztypenumber_id"));
            }
        }
        return bizTypes;
    }


}
