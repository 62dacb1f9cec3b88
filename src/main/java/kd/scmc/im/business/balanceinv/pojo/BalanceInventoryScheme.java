/*
 * Reads a balance-inventory scheme record once, in the constructor, and turns it into lookup maps,
 * lists and model objects for the balancing engine. init walks the scheme's entry collections in
 * turn. Demand organisation rows give the supply policy, the supply relation and the safety-stock
 * organisation set; flagged supply and demand sources give the source lists with lead time, adjust
 * strategy and BOTP rule id; match and split-rule entries give field-key lists. The supply model,
 * demand model and match dimension are wrapped in their own classes, and an optional planning
 * dimension is loaded from cache. The getters hand out the internal collections themselves, so
 * edits by a caller change the scheme.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 平衡库存方案配置再封装，适用于库存平衡引擎
 */
public class BalanceInventoryScheme {
    private Long id;
    private String number;
    private String name;
    private Long balanceOrgId;
    /**
     * Keyed by demand organisation id from orgentryentity; each row's invstrategy becomes a
     * SupplyPolicy, and a repeated organisation keeps the last row's policy.
     */
    private Map<Long, SupplyPolicy> supplyPolicyMap = new HashMap<>(16);
    /**
     * Holds a key for every demand organisation row, with a null value when the row has no supply
     * relation.
     */
    private Map<Long, SupplyRelation> supplyRelationMap = new HashMap<>(16);
    /**
     * Demand organisations flagged containsafeinv, plus the balance organisation itself.
     */
    private Set<Long> containSafeInvOrgs = new HashSet<>(16);
    private SupplyModel supplyModel;
    private DemandModel demandModel;
    private MatchDimension matchDimension;
    private boolean autoAuditResult = false;
    private boolean autoPutResult = false;
    /**
     * Sort clauses built by getDemandOrder, one per priority row in row order.
     */
    private String[] demandOrderArr;

    /**
     * Numbers of supply sources flagged supplyinbalanceinv, in the order of the supplysrcentry
     * rows.
     */
    List<String> supplyDsList = new ArrayList<>(16);

    /**
     * Maps a demand source number to the id of its demoutputbotp rule, only for rows flagged
     * deminbalanceinv.
     */
    Map<String, String> demandDsMap = new HashMap<>(16);

    DynamicObjectCollection outPutParamColl;

    //需求字段 匹配单 字段相对应
    Map<String, String> demandMatchResultFieldMap = new HashMap<>(16);

    //供给字段 匹配单 字段相对应
    Map<String, String> supplyMatchResultFieldMap = new HashMap<>(16);

    //库存维度
    InvDimensionInfo invDimensionInfo;

    /**
     * Primary key of the loaded planning dimension, or 0 when the scheme has none.
     */
    Long invLevelInfoId = 0L;
    //需求空值匹配
    private List<String> demandNullMatchFields = new ArrayList<>(16);

    //供给空值匹配
    private List<String> supplyNullMatchFields = new ArrayList<>(16);

    //拆分规则字段
    private List<String> splitRuleFields = new ArrayList<>(16);

    /**
     * Allowed lead time per flagged supply source number; a missing value is stored as 0.
     */
    private Map<String, Integer> allowLeadTime = new HashMap<>(16);

    private int allowDelayTime = 0;

    /**
     * Adjust strategy text per flagged supply source number.
     */
    private Map<String, String> adjustStrategyMap = new HashMap<>(16);

    public BalanceInventoryScheme(DynamicObject balanceInventoryScheme) {
        init(balanceInventoryScheme);
    }

    private void init(DynamicObject balanceInventoryScheme) {
        this.id = balanceInventoryScheme.getLong("id");
        this.number = balanceInventoryScheme.getString("number");
        this.name = balanceInventoryScheme.getString("name");
        // The balanceinvorg reference must be set, since its id is read without a null check.
        this.balanceOrgId = balanceInventoryScheme.getDynamicObject("balanceinvorg").getLong("id");
        DynamicObjectCollection orgEntries = balanceInventoryScheme.getDynamicObjectCollection("orgentryentity");
        for (DynamicObject orgEntry : orgEntries) {
            long demandOrgId = orgEntry.getDynamicObject("demandorg").getLong("id");
            this.supplyPolicyMap.put(demandOrgId, new SupplyPolicy(orgEntry.getDynamicObject("invstrategy")));
            // The relation is put even when null so that every demand organisation has a key;
            // callers see containsKey true with a null value for organisations that have no
            // relation.
            if (orgEntry.getDynamicObject("supplyrelation") != null) {
                this.supplyRelationMap.put(demandOrgId, new SupplyRelation(orgEntry.getDynamicObject("supplyrelation")));
            } else {
                this.supplyRelationMap.put(demandOrgId, null);
            }

            if (orgEntry.getBoolean("containsafeinv")) {
                this.containSafeInvOrgs.add(demandOrgId);
            }
            // The balance organisation is added from inside the loop, so it joins the set only
            // when orgentryentity has at least one row; adding it again on later rows has no
            // effect.
            containSafeInvOrgs.add(this.balanceOrgId);
        }


        this.matchDimension = new MatchDimension(balanceInventoryScheme.getDynamicObject("mappingdimen"));
        this.supplyModel = new SupplyModel(balanceInventoryScheme.getDynamicObject("supplymodel"));
        this.demandModel = new DemandModel(balanceInventoryScheme.getDynamicObject("demandmodel"));
        this.demandOrderArr = getDemandOrder(balanceInventoryScheme);
        DynamicObjectCollection supplyDsCol = balanceInventoryScheme.getDynamicObjectCollection("supplysrcentry");
        for (DynamicObject supplyDs : supplyDsCol) {
            // Unflagged supply rows are skipped entirely, so they get no lead time or adjust
            // strategy and the getters fall back to 0 and the empty string.
            if (!supplyDs.getBoolean("supplyinbalanceinv")) {
                continue;
            }
            String number = supplyDs.getDynamicObject("supplysrc").getString("number");
            this.supplyDsList.add(number);
            // A null allowleadtime is stored as 0 before getInt is reached.
            this.allowLeadTime.put(number, supplyDs.get("allowleadtime") == null ? 0 : supplyDs.getInt("allowleadtime"));
            this.adjustStrategyMap.put(number, supplyDs.getString("adjuststrategy"));
        }

        DynamicObjectCollection demandDsCol = balanceInventoryScheme.getDynamicObjectCollection("demandsrcentry");
        for (DynamicObject demandDs : demandDsCol) {
            if (!demandDs.getBoolean("deminbalanceinv")) {
                continue;
            }
            String entityNumber = demandDs.getDynamicObject("demandsrc").getString("number");
            String botpRuleId = demandDs.getDynamicObject("demoutputbotp").getString("id");
            // A repeated demand source number keeps the rule id of the last flagged row.
            this.demandDsMap.put(entityNumber, botpRuleId);
        }

        // The scheme's own collection is kept, not copied, and getOutPutParamColl returns it as
        // is.
        this.outPutParamColl = balanceInventoryScheme.getDynamicObjectCollection("autoputparamentry");

        // The result-field maps are filled from fixed literals and do not read the scheme, so they
        // are the same for every scheme.
        buildMatchResultMap();

        /* 库存按维度 */
        if (balanceInventoryScheme.getDynamicObject("dimension") != null) {
            // The dimension is reloaded by id from the cache as a msplan_plan_dimension record;
            // without a dimension, invDimensionInfo stays null and invLevelInfoId stays 0.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(balanceInventoryScheme.getDynamicObject("dimension").getLong("id"), "msplan_plan_dimension");

            this.invDimensionInfo = new InvDimensionInfo(dynamicObject);
            invLevelInfoId = (Long) dynamicObject.getPkValue();
        }

        /* 需求空值匹配 供给空值匹配 */
        DynamicObjectCollection matchEntries = balanceInventoryScheme.getDynamicObjectCollection("matchentry");
        // Both lists grow in the same loop, so the demand and supply field keys at the same index
        // come from the same matchentry row and the two lists always have equal length.
        for (DynamicObject matchEntry : matchEntries) {
            demandNullMatchFields.add(matchEntry.getString("demandfieldkey"));
            supplyNullMatchFields.add(matchEntry.getString("supplyfieldkey"));
        }

        /* 拆分规则 */
        DynamicObject splitRule = balanceInventoryScheme.getDynamicObject("splitrule");
        // With no split rule, splitRuleFields stays empty.
        if (splitRule != null) {
            /* 从方案配置获取 */
            DynamicObjectCollection entries = splitRule.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                splitRuleFields.add(entry.getString("fieldkey"));
            }
        }
    }

    private void buildMatchResultMap() {
        demandMatchResultFieldMap.put("entryentity.material", "materiel");
        demandMatchResultFieldMap.put("entryentity.auxpty", "auxpty");
        demandMatchResultFieldMap.put("entryentity.demandorg", "demandorg");
        demandMatchResultFieldMap.put("entryentity.biztype", "biztype");
        demandMatchResultFieldMap.put("entryentity.demandtype", "demandkind");

        demandMatchResultFieldMap.put("entryentity.baseunit", "baseunit");
        demandMatchResultFieldMap.put("entryentity.billtype", "demandbilltype");
        demandMatchResultFieldMap.put("entryentity.billnumber", "demandbillno");
        demandMatchResultFieldMap.put("entryentity.billdate", "demanddate");
        demandMatchResultFieldMap.put("entryentity.billid", "demandbillid");
        demandMatchResultFieldMap.put("entryentity.billentryid", "demandentryid");
        demandMatchResultFieldMap.put("entryentity.billentryseq", "demandbillseq");
        demandMatchResultFieldMap.put("entryentity.ownerid", "demandowner");
        demandMatchResultFieldMap.put("entryentity.ownertype", "demandownertype");
        //需求单明细上的基本单位数量
        demandMatchResultFieldMap.put("entryentity.demandqty", "previousbaseqty");
        demandMatchResultFieldMap.put("entryentity.demandqty", "demandbaseqty");

        supplyMatchResultFieldMap.put("entryentity.originbaseqty", "srcsupplybaseqty");
        supplyMatchResultFieldMap.put("entryentity.invtype", "invstocktype");
        supplyMatchResultFieldMap.put("entryentity.supplyorgunit", "supplyorg");
        supplyMatchResultFieldMap.put("entryentity.billtype", "supplybilltype");
        supplyMatchResultFieldMap.put("entryentity.billnumber", "supplybillno");
        supplyMatchResultFieldMap.put("entryentity.billid", "supplybillid");
        supplyMatchResultFieldMap.put("entryentity.billentryid", "supplybillentryid");
        supplyMatchResultFieldMap.put("entryentity.billentryseq", "supplybillseq");
        supplyMatchResultFieldMap.put("entryentity.billdate", "supplybilldate");
        supplyMatchResultFieldMap.put("entryentity.material", "supplymateriel");
        supplyMatchResultFieldMap.put("entryentity.stock", "supplywarehouse");
        supplyMatchResultFieldMap.put("entryentity.stockindex", "supplylocation");
        supplyMatchResultFieldMap.put("entryentity.owner", "supplyowner");
        supplyMatchResultFieldMap.put("entryentity.owertype", "supplyownertype");
        supplyMatchResultFieldMap.put("entryentity.materialflexprops", "supplyauxpty");
        supplyMatchResultFieldMap.put("entryentity.stockorg", "supplyinvorg");
        supplyMatchResultFieldMap.put("entryentity.unit", "supplyunit");
        supplyMatchResultFieldMap.put("entryentity.assistunit", "supplyunit2nd");
        supplyMatchResultFieldMap.put("entryentity.stockstatus", "invstatus");
        supplyMatchResultFieldMap.put("entryentity.stocktype", "supplystoretype");
    }

    /**
     * Each priority row becomes its entrydemandlogo value, a space and its sorttype value, so a
     * row with field F and sort type T gives "F T"; the array keeps the dempriorityentry row order
     * and is empty when there are no rows.
     */
    private String[] getDemandOrder(DynamicObject balanceScheme) {
        DynamicObjectCollection demandOrderCol = balanceScheme.getDynamicObjectCollection("dempriorityentry");
        List<String> orderList = new ArrayList<>();
        for (DynamicObject demandOrderEntry : demandOrderCol) {
            String demandOrderField = demandOrderEntry.getString("entrydemandlogo");
            String demandOrderType = demandOrderEntry.getString("sorttype");
            orderList.add(demandOrderField + " " + demandOrderType);
        }
        return orderList.toArray(new String[0]);
    }


    public Map<Long, SupplyPolicy> getSupplyPolicyMap() {
        return supplyPolicyMap;
    }

    public Map<Long, SupplyRelation> getSupplyRelationMap() {
        return supplyRelationMap;
    }

    public SupplyModel getSupplyModel() {
        return supplyModel;
    }

    public DemandModel getDemandModel() {
        return demandModel;
    }

    public boolean isAutoAuditResult() {
        return autoAuditResult;
    }

    public boolean isAutoPutResult() {
        return autoPutResult;
    }

    public String[] getDemandOrderArr() {
        return demandOrderArr;
    }

    public MatchDimension getMatchDimension() {
        return matchDimension;
    }

    public List<String> getSupplyDsList() {
        return supplyDsList;
    }

    public Map<String, String> getDemandDsMap() {
        return demandDsMap;
    }

    public DynamicObjectCollection getOutPutParamColl() {
        return outPutParamColl;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getDemandMatchResultFieldMap() {
        return demandMatchResultFieldMap;
    }

    public Map<String, String> getSupplyMatchResultFieldMap() {
        return supplyMatchResultFieldMap;
    }

    public InvDimensionInfo getInvDimensionInfo() {
        return invDimensionInfo;
    }

    public Long getBalanceOrgId() {
        return balanceOrgId;
    }

    public Long getInvLevelInfoId() {
        return invLevelInfoId;
    }

    public List<String> getDemandNullMatchFields() {
        return demandNullMatchFields;
    }

    public List<String> getSupplyNullMatchFields() {
        return supplyNullMatchFields;
    }

    public Set<Long> getContainSafeInvOrgs() {
        return containSafeInvOrgs;
    }

    public List<String> getSplitRuleFields() {
        return splitRuleFields;
    }

    /**
     * Returns 0 both for sources not flagged in the scheme and for flagged sources whose lead time
     * was unset.
     */
    public int getAllowLeadTime(String entityNumber) {
        if (this.allowLeadTime.containsKey(entityNumber)) {
            return this.allowLeadTime.get(entityNumber);
        }

        return 0;
    }

    public int getAllowDelayTime() {
        return allowDelayTime;
    }

    /**
     * Returns the empty string for a source number with no stored strategy; otherwise it returns
     * the value read by getString during init.
     */
    public String getAdjustStrategyMap(String key) {
        if (this.adjustStrategyMap.containsKey(key)) {
            return this.adjustStrategyMap.get(key);
        }

        return "";
    }
}
