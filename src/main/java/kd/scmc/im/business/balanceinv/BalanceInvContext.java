/*
 * Per-thread state for one balancing run. The caller sets the lock, entry ids, scheme,
 * organisation and run number. Getters query demand bills, grouped supply bills, supply quantities
 * and inventory levels the first time they are read and reuse the results afterwards. The scheme
 * must be set before any of these lazy getters runs. Because the instance lives in a ThreadLocal,
 * release must be called when the run ends, or a later task on the same thread sees the old data.
 */
package kd.scmc.im.business.balanceinv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.balanceinv.func.BillFormulaValueTransFunc;
import kd.scmc.im.business.balanceinv.func.MatchDimensionTransFunc;
import kd.scmc.im.business.balanceinv.pojo.BalanceInvParamManager;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.DemandModel;
import kd.scmc.im.business.balanceinv.pojo.InvLevelInfo;
import kd.scmc.im.business.balanceinv.pojo.SupplyQtyInfo;

/**
 * 平衡利库运算上下文（每个线程一个）。需求单、分组的供应单、供应数量、库存水位在首次读取时按方案从库中取数。
 */
public class BalanceInvContext {

    private static final String ALGO = "kd.scmc.im.business.balanceinv.BalanceInvContext";

    private static final String DEMAND_ENTITY = "pm_requirapplybill";

    /**
     * withInitial creates an empty context on the first access from each thread, so get never
     * returns null.
     */
    private static final ThreadLocal<BalanceInvContext> CONTEXT = ThreadLocal.withInitial(BalanceInvContext::new);

    private DLock lock;
    private List<Long> entryIds;
    private Long schemeId;
    private Long balanceOrgId;
    private String calcNum;
    private BalanceInventoryScheme scheme;
    private boolean debugMode;
    private Long matchDetailId;
    private Set<Long> materialIdSet;
    private BalanceInvParamManager param;
    private DynamicObjectCollection demandBillCol;
    private Map<String, List<DynamicObject>> supplyBillGroupedMap;
    private Map<String, List<DynamicObject>> supplyNullGroupedMap;
    private Map<Long, SupplyQtyInfo> entryId2SupplyQtyMap;
    private Map<String, InvLevelInfo> supplyInvLevelMap;
    private final Map<Long, BigDecimal> entryPurDemandQtyMap = new HashMap<>();
    private DynamicObjectCollection matchDetailEntries;

    public static BalanceInvContext get() {
        return CONTEXT.get();
    }

    public void release() {
        // This removes the thread's instance, so the next get on the same thread starts a new
        // empty context.
        CONTEXT.remove();
    }

    public DLock getLock() {
        return lock;
    }

    public void setLock(DLock lock) {
        this.lock = lock;
    }

    public List<Long> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(List<Long> entryIds) {
        this.entryIds = entryIds;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getBalanceOrgId() {
        return balanceOrgId;
    }

    public void setBalanceOrgId(Long balanceOrgId) {
        this.balanceOrgId = balanceOrgId;
    }

    public String getCalcNum() {
        return calcNum;
    }

    public void setCalcNum(String calcNum) {
        this.calcNum = calcNum;
    }

    public BalanceInventoryScheme getScheme() {
        return scheme;
    }

    public void setScheme(BalanceInventoryScheme scheme) {
        this.scheme = scheme;
    }

    public boolean getDebugMode() {
        return debugMode;
    }

    public void setDebugMode(Boolean debugMode) {
        // A null flag counts as off.
        this.debugMode = Boolean.TRUE.equals(debugMode);
    }

    public Long getMatchDetailId() {
        return matchDetailId;
    }

    public void setMatchDetailId(Long matchDetailId) {
        this.matchDetailId = matchDetailId;
    }

    public void setMaterialIdSet(Set<Long> materialIdSet) {
        this.materialIdSet = materialIdSet;
    }

    public BalanceInvParamManager getParam() {
        // The parameter manager is created once per context and then cached.
        if (param == null) {
            param = BalanceInvParamManager.create();
        }
        return param;
    }

    /**
     * 本次运算的需求单分录（领料申请单），按需求模型映射为平衡利库需求单字段，带匹配键
     */
    public DynamicObjectCollection getDemandBillCol() {
        if (demandBillCol == null) {
            demandBillCol = loadDemandBills();
        }
        return demandBillCol;
    }

    private DynamicObjectCollection loadDemandBills() {
        DemandModel demandModel = scheme.getDemandModel();
        // The requisition's entry-id field is found through the demand model's target-to-source
        // map and used in an in filter over this run's entry ids.
        String entryIdField = demandModel.getTarget2SourceFieldMap(DEMAND_ENTITY).get("entryentity.billentryid");
        QFilter filter = new QFilter(entryIdField, "in", entryIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, DEMAND_ENTITY, demandModel.getMatchSelector(DEMAND_ENTITY),
                filter.toArray(), null);
        // Raw columns are converted to the demand model's target fields through their expressions.
        dataSet = dataSet.map(new BillFormulaValueTransFunc(dataSet.getRowMeta(),
                demandModel.getTargetExpressionMap(DEMAND_ENTITY)));
        // 与供应单同样构造匹配键：flexmetricid 不含空值匹配字段，allmatchfieldkey 含全部匹配字段
        List<String> matchFields = new ArrayList<>(scheme.getMatchDimension().getDemandMatchFields());
        List<String> exactFields = new ArrayList<>(matchFields);
        exactFields.removeAll(scheme.getDemandNullMatchFields());
        dataSet = dataSet.map(new MatchDimensionTransFunc(dataSet.getRowMeta(), exactFields, "entryentity.flexmetricid"));
        dataSet = dataSet.addField("''", "allmatchfieldkey");
        dataSet = dataSet.map(new MatchDimensionTransFunc(dataSet.getRowMeta(), matchFields, "allmatchfieldkey"));
        // Sorting applies only when the scheme defines demand sort fields, and the returned
        // collection keeps that order.
        if (scheme.getDemandOrderArr().length > 0) {
            dataSet = dataSet.orderBy(scheme.getDemandOrderArr());
        }
        try {
            // The data set is closed in finally even when the conversion fails.
            return ORM.create().toPlainDynamicObjectCollection(dataSet);
        } finally {
            dataSet.close();
        }
    }

    public Map<String, List<DynamicObject>> getSupplyBillGroupedMap() {
        if (supplyBillGroupedMap == null) {
            // Each grouped-map getter runs the builder with a null argument only while its own
            // field is unset, and then returns whatever the field holds.
            new BalanceSupplyBillGetter(this).buildGroupedSupplyBillData(null);
        }
        return supplyBillGroupedMap;
    }

    public void setSupplyBillGroupedMap(Map<String, List<DynamicObject>> supplyBillGroupedMap) {
        this.supplyBillGroupedMap = supplyBillGroupedMap;
    }

    public Map<String, List<DynamicObject>> getSupplyNullGroupedMap() {
        if (supplyNullGroupedMap == null) {
            new BalanceSupplyBillGetter(this).buildGroupedSupplyBillData(null);
        }
        return supplyNullGroupedMap;
    }

    public void setSupplyNullGroupedMap(Map<String, List<DynamicObject>> supplyNullGroupedMap) {
        this.supplyNullGroupedMap = supplyNullGroupedMap;
    }

    /**
     * 分组供应单各分录的可供应数量，按供应实体的分录id取数
     */
    public Map<Long, SupplyQtyInfo> getEntryId2SupplyQtyMap() {
        if (entryId2SupplyQtyMap == null) {
            // Supply entry ids are grouped by source entity because each entity maps billentryid
            // to its own source field, so each entity gets one in filter.
            Map<String, List<Long>> entityEntryIds = new HashMap<>();
            // Only supplies present in the null-grouped map are looked up.
            for (List<DynamicObject> supplyBills : getSupplyNullGroupedMap().values()) {
                for (DynamicObject supplyBill : supplyBills) {
                    entityEntryIds.computeIfAbsent(supplyBill.getString("entryentity.billentity"), k -> new ArrayList<>())
                            .add(supplyBill.getLong("entryentity.billentryid"));
                }
            }
            Map<String, List<QFilter>> filterMap = new HashMap<>();
            for (Map.Entry<String, List<Long>> entity : entityEntryIds.entrySet()) {
                String entryIdField = scheme.getSupplyModel().getTarget2SourceFieldMap(entity.getKey())
                        .get("entryentity.billentryid");
                filterMap.computeIfAbsent(entity.getKey(), k -> new ArrayList<>())
                        .add(new QFilter(entryIdField, "in", entity.getValue()));
            }
            new BalanceSupplyBillGetter(this).buildEntryId2SupplyQtyMap(filterMap, scheme);
        }
        return entryId2SupplyQtyMap;
    }

    public void setEntryId2SupplyQtyMap(Map<Long, SupplyQtyInfo> entryId2SupplyQtyMap) {
        this.entryId2SupplyQtyMap = entryId2SupplyQtyMap;
    }

    /**
     * 库存水位维度的安全库存，键为维度各值后接"$"
     */
    public Map<String, InvLevelInfo> getSupplyInvLevelMap() {
        if (supplyInvLevelMap == null) {
            supplyInvLevelMap = new HashMap<>();
            // Levels are keyed by dimvalue exactly as stored, and a later row with the same
            // dimvalue replaces an earlier one.
            QFilter filter = new QFilter("dimension", "=", scheme.getInvLevelInfoId());
            for (DynamicObject level : QueryServiceHelper.query("msplan_invlevel", "dimvalue,safeqty", filter.toArray())) {
                supplyInvLevelMap.put(level.getString("dimvalue"), new InvLevelInfo(level.getBigDecimal("safeqty")));
            }
        }
        return supplyInvLevelMap;
    }

    public Map<Long, BigDecimal> getEntryPurDemandQtyMap() {
        // The same map instance is returned every time, so callers add to shared state.
        return entryPurDemandQtyMap;
    }

    /**
     * 匹配明细（利库建议分录）
     */
    public DynamicObjectCollection getMatchDetailEntries() {
        if (matchDetailEntries == null) {
            // The collection comes from a new, unsaved advice object and is created once per
            // context.
            matchDetailEntries = BusinessDataServiceHelper.newDynamicObject(BalanceInvExecuteHelper.ADVICE_ENTITY)
                    .getDynamicObjectCollection("entryentity");
        }
        return matchDetailEntries;
    }
}
