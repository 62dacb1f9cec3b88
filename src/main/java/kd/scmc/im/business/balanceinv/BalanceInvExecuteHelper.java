/*
 * Static helpers for a balancing run. They cover licence and scheme lookups, run-number
 * generation, and turning QFilter objects into DataSet filter text. They also build advice result
 * entries from demand and supply rows, convert units with cached precisions, and write reservation
 * records. The result-entry builders read the scheme from BalanceInvContext, so they must run on a
 * thread whose context has the scheme set.
 */
package kd.scmc.im.business.balanceinv;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.MatchInfo;
import kd.scmc.im.business.balanceinv.pojo.UnMatchInfo;

/**
 * 平衡利库运算的公共方法
 */
public class BalanceInvExecuteHelper {

    public static final String SCHEME_ENTITY = "im_balanceinvscheme";

    public static final String ADVICE_ENTITY = "im_balanceinv_advice";

    private static final String RESERVE_RECORD = "msmod_reserve_record";

    /**
     * 是否启用总量预留
     */
    public static boolean isSumReserve() {
        return ReserveAggregateHelper.isAggregateInit();
    }

    /**
     * 利库建议有启用的自动预留方案时，匹配结果需预留
     */
    public static boolean getNeedReserve() {
        // The result is true when any reserve scheme for the advice entity has status A and
        // automatic reservation switched on.
        QFilter filter = new QFilter("require_bill", "=", ADVICE_ENTITY).and("status", "=", "A").and("autoreserve", "=",
                true);
        return QueryServiceHelper.exists("msmod_reserve_scheme", filter.toArray());
    }

    public static boolean isPropMustInput(IDataEntityProperty prop, Map<String, Boolean> cache) {
        // Results are cached by property name, and properties that are not fields count as not
        // mandatory.
        return cache.computeIfAbsent(prop.getName(), k -> prop instanceof FieldProp && ((FieldProp) prop).isMustInput());
    }

    /**
     * 过滤条件的表达式文本（与DataSet.filter的表达式同语法），多个条件以and连接
     */
    public static String getStringFilter(List<QFilter> filters) {
        List<String> parts = new ArrayList<>();
        for (QFilter filter : filters) {
            parts.add(toExpression(filter));
        }
        // An empty filter list gives an empty string.
        return String.join(" and ", parts);
    }

    private static String toExpression(QFilter filter) {
        StringBuilder expr = new StringBuilder("(").append(filter.getProperty()).append(' ');
        Object value = filter.getValue();
        // Collections and arrays become a parenthesised list, so id in with values 1 and 2 gives
        // (id in (1,2)). An empty list becomes (null).
        if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value);
            List<String> items = new ArrayList<>();
            for (Object item : values) {
                items.add(literal(item));
            }
            expr.append(filter.getCP()).append(" (").append(items.isEmpty() ? "null" : String.join(",", items)).append(')');
        } else {
            // A null scalar writes only the property and the operator.
            expr.append(filter.getCP()).append(value == null ? "" : " " + literal(value));
        }
        // Nested filters are appended with their own operator and wrapped recursively, for example
        // (a = 1 and (b = 2)).
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            expr.append(' ').append(nest.getOp()).append(' ').append(toExpression(nest.getFilter()));
        }
        return expr.append(')').toString();
    }

    private static String literal(Object value) {
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            // Booleans become 1 or 0. Other non-numbers are quoted with single quotes doubled, so
            // it's becomes 'it''s'.
            return (Boolean) value ? "1" : "0";
        }
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * 许可检查：无库存管理许可时拒绝运算
     */
    public static void checkLicense() {
        LicenseServiceHelper.LicenseCheckResult result = LicenseServiceHelper.checkByApp("im");
        if (!result.getHasLicense()) {
            // The licence check's own message is thrown as a business exception.
            throw new KDBizException(result.getMsg());
        }
    }

    /**
     * 运算编码：时间加全局序号
     */
    public static String genCalculateNum() {
        // The timestamp has second resolution, and the appended global id separates runs started
        // in the same second.
        return "BIC" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + DB.genGlobalLongId();
    }

    public static DistributeSessionlessCache getDistributeSessionlessCache() {
        return DistributeSessionlessCache.region("im_balanceinv");
    }

    /**
     * 平衡利库方案，不存在时为null
     */
    public static DynamicObject getBalanceSchemeInfo(Long schemeId) {
        // A null id returns null without a query.
        return schemeId == null ? null : BusinessDataServiceHelper.loadSingle(schemeId, SCHEME_ENTITY);
    }

    /**
     * 需求分录的物料（按需求模型的物料字段）
     */
    public static Set<Long> getDemandMaterialIdSet(String entityNum, BalanceInventoryScheme scheme, List<Long> entryIds) {
        Map<String, String> fieldMap = scheme.getDemandModel().getTarget2SourceFieldMap(entityNum);
        String materialField = fieldMap.get("entryentity.material");
        QFilter filter = new QFilter(fieldMap.get("entryentity.billentryid"), "in", entryIds);
        Set<Long> materialIds = new HashSet<>();
        // The column is aliased so the same key reads it for any entity, and duplicate materials
        // collapse in the set.
        for (DynamicObject row : QueryServiceHelper.query(entityNum, materialField + " as material", filter.toArray())) {
            materialIds.add(row.getLong("material"));
        }
        return materialIds;
    }

    /**
     * 未匹配明细的建议类型：需求分录全部未匹配为A（无供应），部分匹配为B（供应不足）
     */
    public static void getGroupedUnMatchInfoWithAdviseType(String entityNum, Map<Long, List<UnMatchInfo>> unMatchMap) {
        for (List<UnMatchInfo> unMatchInfos : unMatchMap.values()) {
            for (UnMatchInfo unMatchInfo : unMatchInfos) {
                DynamicObject entry = unMatchInfo.getMatchEntryInfo();
                // Unmatched 10 against an original demand of 10 or less marks the entry as fully
                // unmatched, while 4 of 10 marks it as partially matched.
                boolean noSupply = unMatchInfo.getUnMatchQty().compareTo(entry.getBigDecimal("previousbaseqty")) >= 0;
                entry.set("advisetype", noSupply ? "A" : "B");
            }
        }
    }

    public static DynamicObject addNoSupplyMatchResultEntry(DynamicObject demand, BigDecimal originDemandBaseQty,
            BigDecimal demandQty, int demandOrder) {
        // No supply is passed, so only demand-mapped fields are copied and the whole demand
        // quantity counts as unmatched.
        DynamicObject entry = newResultEntry(demand, null);
        entry.set("previousbaseqty", originDemandBaseQty);
        entry.set("demandbaseqty", demandQty);
        entry.set("matchbaseqty", BigDecimal.ZERO);
        entry.set("unmatchbaseqty", demandQty);
        entry.set("demandorder", demandOrder);
        return entry;
    }

    public static UnMatchInfo buildUnMatchInfo(DynamicObject demand, BigDecimal demandQty) {
        return new UnMatchInfo(demand.getLong("entryentity.billentryid"), demandQty);
    }

    public static DynamicObject addMatchResultEntry(DynamicObject demand, DynamicObject supply, MatchInfo matchInfo,
            int demandOrder) {
        DynamicObject entry = newResultEntry(demand, supply);
        entry.set("previousbaseqty", matchInfo.getOriginDemandBaseQty());
        entry.set("demandbaseqty", matchInfo.getDemandBaseQty());
        entry.set("matchqty", matchInfo.getMatchQty());
        entry.set("matchbaseqty", matchInfo.getMatchBaseQty());
        entry.set("matchqty2nd", matchInfo.getMatchQty2nd());
        entry.set("demandorder", demandOrder);
        return entry;
    }

    /**
     * 利库建议分录，按方案的结果字段对应取需求单、供应单的值（建议单没有的字段不取）
     */
    private static DynamicObject newResultEntry(DynamicObject demand, DynamicObject supply) {
        // A new entry of the advice entity's entryentity type is built, and it is not added to any
        // collection here.
        DynamicObject entry = new DynamicObject(
                EntityMetadataCache.getDataEntityType(ADVICE_ENTITY).getAllEntities().get("entryentity"));
        BalanceInventoryScheme scheme = BalanceInvContext.get().getScheme();
        // Supply fields are copied after demand fields, so a target mapped from both ends with the
        // supply value.
        copy(demand, entry, scheme.getDemandMatchResultFieldMap());
        if (supply != null) {
            copy(supply, entry, scheme.getSupplyMatchResultFieldMap());
        }
        return entry;
    }

    private static void copy(DynamicObject from, DynamicObject to, Map<String, String> fieldMap) {
        for (Map.Entry<String, String> field : fieldMap.entrySet()) {
            // Fields missing on either side are skipped rather than causing an error.
            if (to.containsProperty(field.getValue()) && from.containsProperty(field.getKey())) {
                to.set(field.getValue(), from.get(field.getKey()));
            }
        }
    }

    /**
     * 字段值；基础资料与整数取其Long值
     */
    public static Object getValue(DynamicObject obj, String field) {
        Object value = obj.get(field);
        if (value instanceof DynamicObject) {
            // Base-data references reduce to their primary key, and Integer or Short widen to
            // Long, so Integer 5 and Long 5 both return 5L.
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short) {
            return ((Number) value).longValue();
        }
        return value;
    }

    /**
     * 按物料的单位换算由基本数量算数量，按单位精度四舍五入；无换算时数量同基本数量
     */
    public static BigDecimal calculateQtyByBaseQty(BigDecimal baseQty, long materialId, long unitId, long baseUnitId,
            Map<Long, Integer> precisionCache) {
        BigDecimal qty = baseQty;
        if (unitId != baseUnitId) {
            DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, unitId, baseUnitId);
            if (conv != null) {
                // The base quantity is multiplied by denominator and divided by numerator: base 12
                // with denominator 1 and numerator 12 gives 1. The intermediate value keeps 10
                // places before unit precision applies, and a missing conversion record leaves the
                // base quantity unchanged.
                qty = baseQty.multiply(conv.getBigDecimal("denominator")).divide(conv.getBigDecimal("numerator"), 10,
                        RoundingMode.HALF_UP);
            }
        }
        return qty.setScale(getUnitPrecision(unitId, precisionCache), RoundingMode.HALF_UP);
    }

    public static int getUnitPrecision(long unitId, Map<Long, Integer> cache) {
        return cache.computeIfAbsent(unitId, id -> {
            DynamicObject unit = QueryServiceHelper.queryOne("bd_measureunits", "precision",
                    new QFilter("id", "=", id).toArray());
            // A unit with no record gets precision 0, and that value is cached as well.
            return unit == null ? 0 : unit.getInt("precision");
        });
    }

    /**
     * 按匹配结果预留供应：每条有匹配数量的明细记一条预占记录（供应分录、数量），返回错误信息
     */
    public static String doReserve(DynamicObjectCollection matchDetailEntries) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject entry : matchDetailEntries) {
            // Entries with zero or negative matched base quantity get no record.
            if (entry.getBigDecimal("matchbaseqty").compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RESERVE_RECORD);
            record.set("bal_entryid", entry.getLong("supplybillentryid"));
            record.set("qty", entry.getBigDecimal("matchqty"));
            record.set("base_qty", entry.getBigDecimal("matchbaseqty"));
            record.set("qty2nd", entry.getBigDecimal("matchqty2nd"));
            record.set("ispredict", true);
            records.add(record);
        }
        // All records go to a single save call.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        return "";
    }

    public static String getExceptionMessage(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        // The message comes first, followed by the stack trace; a null message leaves the trace
        // alone. The result is cut to 2000 characters.
        String message = e.getMessage() == null ? writer.toString() : e.getMessage() + "\n" + writer;
        return message.length() > 2000 ? message.substring(0, 2000) : message;
    }
}
