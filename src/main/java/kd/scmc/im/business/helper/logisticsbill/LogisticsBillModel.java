/*
 * Sets the per-row logisticsbill flag on bills by matching them against the enabled
 * inter-organisation settlement configurations registered for the bill's form. getSettleCfgs loads
 * those configurations and caches non-empty results per formId in settleCfgMap. Bills arrive
 * either as a collection of loaded objects or as one IDataModel. Each path builds a
 * LogisticsBillMatch per configuration, keeps the hit with the smallest priority value and
 * executes it, or clears the flag on every billentry row when nothing hits. getKeySet reports
 * which header properties those configurations read, taken from their org fields and filter
 * expressions.
 */
package kd.scmc.im.business.helper.logisticsbill;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 代发<br>
 * 根据内部交易配置匹配单据的代发标记
 *
 * @see LogisticsBillMatch
 */
public class LogisticsBillModel {

    /**
     * Configurations cached per formId for the life of this instance; a formId with no
     * configurations is never stored, so each call for it queries again.
     */
    private Map<String, Collection<DynamicObject>> settleCfgMap = new HashMap<String, Collection<DynamicObject>>(16);

    private LogisticsBillModel() {/*空*/}

    @SdkDeprecated
    public static LogisticsBillModel getInstance() {
        // Each call returns a fresh instance, so the configuration cache is never shared between
        // callers.
        return new LogisticsBillModel();
    }

    public void matchLogisticsBill(String formId, Collection<DynamicObject> bills) {
        Collection<DynamicObject> cfgs = this.getSettleCfgs(formId);
        this.match(cfgs, bills, formId);
    }

    @SdkDeprecated
    public void matchLogisticsBill(IDataModel model) {
        String formId = model.getDataEntityType().getName();
        Collection<DynamicObject> cfgs = this.getSettleCfgs(formId);
        this.match(cfgs, model);
    }

    /**
     * Unlike the collection path, this path does not check ischargeoff.
     */
    private void match(Collection<DynamicObject> cfgs, IDataModel model) {
        MainEntityType dataEntityType = model.getDataEntityType();
        // 虚拟单据且业务类型不是VMI时，不处理代发
        if (dataEntityType.findProperty("isvirtualbill") != null) {
            Boolean isvirtualbill = (Boolean) model.getValue("isvirtualbill");
            DynamicObject bizType = (DynamicObject) model.getValue("biztype");
            boolean VMIBizType = false;
            if (null != bizType) {
                Object domain = bizType.get("domain");
                VMIBizType = "6".equals(domain);
            }
            // Returning here leaves any existing logisticsbill values on the rows unchanged,
            // rather than clearing them.
            if (isvirtualbill && !VMIBizType) {
                return;
            }
        }

        LogisticsBillMatch match = this.getLogisticsCfg(cfgs, model);

        // This also covers an empty configuration collection, which leaves match null.
        if (match == null) {
            // 未命中，清空代发记录
            int entrySize = model.getEntryRowCount("billentry");
            for (int i = 0; i < entrySize; i++) {
                model.setValue("logisticsbill", false, i);
            }
        }
        else {
            // 命中，找到一样的内部交易配置，则直接使用命中配置执行
            match.execute();
        }
    }

    private void match(Collection<DynamicObject> cfgs, Collection<DynamicObject> bills, String formId) {
        // Holds the best match per bill primary key; it is filled by updateLogisticsMap and then
        // read back for the same bill.
        Map<Object, LogisticsBillMatch> logisticsMap = new HashMap<>(bills.size());

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
        IDataEntityProperty findIsVirtualBill = dataEntityType.findProperty("isvirtualbill");
        IDataEntityProperty findIsChargeOff = dataEntityType.findProperty("ischargeoff");

        // The kit parameter is queried once per call and shared by every bill, not looked up again
        // per bill.
        boolean allowKitBill = this.isAllowKitBill();

        for (DynamicObject bill : bills) {

            boolean isCharge = findIsChargeOff != null && bill.getBoolean("ischargeoff");

            boolean isVirt = findIsVirtualBill != null && bill.getBoolean("isvirtualbill");
            DynamicObject bizType = bill.getDynamicObject("biztype");
            boolean VMIBizType = false;
            if (null != bizType) {
                Object domain = bizType.get("domain");
                VMIBizType = "6".equals(domain);
            }
            // Example: a bill that is not charged off, is virtual and has biztype domain "6" is
            // processed. The same bill with any other domain is skipped and its flags are left
            // untouched. A charged-off bill is always skipped.
            if (!isCharge && (!isVirt || VMIBizType)) {

                // 根据配置筛选出满足条件的配置
                this.updateLogisticsMap(cfgs, logisticsMap, bill, allowKitBill);
                LogisticsBillMatch match = logisticsMap.get(bill.getPkValue());

                if (match == null) {
                    // 未命中，清空代发记录
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                    for (DynamicObject entry : entrys) {
                        entry.set("logisticsbill", false);
                    }
                }
                else {
                    // 命中, 找到一样的内部交易配置，则直接使用命中配置执行
                    match.execute();
                }
            }
        }

    }

    /**
     * Keeps, per bill, the matching configuration with the smallest priority value. Because the
     * comparison is strict, ties keep the earlier one. Example: hits with priorities 3, 1, 1 leave
     * the first 1.
     */
    private void updateLogisticsMap(Collection<DynamicObject> cfgs, Map<Object, LogisticsBillMatch> logisticsMap,
                                    DynamicObject bill, boolean allowKitBill) {
        for (DynamicObject cfg : cfgs) {
            LogisticsBillMatch match = LogisticsBillMatch.getInstance(cfg, bill, allowKitBill);
            if (!match.isLogistcsBill()) {
                continue;
            }

            Object pkValue = bill.getPkValue();
            LogisticsBillMatch oldMatch = logisticsMap.get(pkValue);
            if (oldMatch == null) {
                logisticsMap.put(pkValue, match);
                continue;
            }

            if (match.getPriority() < oldMatch.getPriority()) {
                logisticsMap.put(pkValue, match);
            }
        }
    }

    /**
     * Returns the cached configurations for formId, or loads the enabled ones whose bill field
     * equals formId.
     */
    private Collection<DynamicObject> getSettleCfgs(String formId) {
        Collection<DynamicObject> cfgs = this.settleCfgMap.get(formId);
        if (cfgs != null) {
            return cfgs;
        }
        QFilter billf = new QFilter("bill", "=", formId);
        QFilter enablef = new QFilter("enable", "=", true);
        // Only the four listed fields are loaded, which is all that matching and getKeySet read
        // from a configuration.
        Map<Object, DynamicObject> cfgMap = BusinessDataServiceHelper.loadFromCache("ism_interorgsettlecfg",
            "billfilterstr_tag,priority,balanceorg,ownerorg",
            billf.and(enablef).toArray());
        cfgs = cfgMap.values();
        if (!cfgMap.isEmpty()) {
            settleCfgMap.put(formId, cfgs);
        }
        return cfgs;
    }

    /**
     * Applies the same lowest-priority-wins rule as updateLogisticsMap, but to the single entity
     * held by the model.
     */
    private LogisticsBillMatch getLogisticsCfg(Collection<DynamicObject> cfgs, IDataModel model) {
        LogisticsBillMatch match = null;
        boolean allowKitBill = this.isAllowKitBill();
        // 选择哪个内部交易配置满足当前单据要求
        for (DynamicObject cfg : cfgs) {
            // 判断配置是否满足当前单据要求
            LogisticsBillMatch match1 = LogisticsBillMatch.getInstance(cfg, model.getDataEntity(), allowKitBill);
            if (!match1.isLogistcsBill()) {
                // 不满足，跳过
                continue;
            }
            if (match == null) {
                // 第一个命中的，无需比较
                match = match1;
                continue;
            }
            if (match1.getPriority() < match.getPriority()) {
                // 当前配置优先级高，重置为当前命中的内部交易配置
                match = match1;
            }
        }
        return match;
    }

    /**
     * Collects the top-level property keys of formId that any configuration depends on. Values
     * from the configuration's org fields are resolved through getOrgKey. Fields that sit inside
     * an entry are added by their field name, not their entry key.
     */
    public Set<Object> getKeySet(String formId) {
        // 先获得单据对应的配置规则
        Collection<DynamicObject> cfgs = this.getSettleCfgs(formId);
        // 获取单据实体类
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(formId);
        // 获得配置规则筛选过滤器中属性的key
        Set<Object> keySet = new HashSet<Object>(16);
        for (DynamicObject cfg : cfgs) {

            String balanceorg = cfg.getString("balanceorg");
            String ownerorg = cfg.getString("ownerorg");
            balanceorg = this.getOrgKey(balanceorg, entityType);
            ownerorg = this.getOrgKey(ownerorg, entityType);
            if (StringUtils.isNotBlank(balanceorg)) {
                keySet.add(balanceorg);
            }
            if (StringUtils.isNotBlank(ownerorg)) {
                keySet.add(ownerorg);
            }
            String filterstr = cfg.getString("billfilterstr_tag");

            // A configuration without a filter still adds its org keys, because those were added
            // above.
            if (StringUtils.isEmpty(filterstr)) {
                continue;
            }
            FilterCondition condition = SerializationUtils.fromJsonString(filterstr, FilterCondition.class);
            FilterBuilder fb = new FilterBuilder(entityType, condition);
            // Only the first generated script is parsed for variables.
            String[] script = fb.buildFilterScript();
            BOSExpression expr = new BOSExpression(script[0]);
            Set<String> vars = expr.getVars();
            if (vars.isEmpty()) {
                continue;
            }
            for (String var : vars) {
                // Example: a variable "a.b" is looked up by its root "a". The root is added only
                // when the form has it and it is not an entry property.
                String[] sp = var.split("\\.");
                IDataEntityProperty property = entityType.findProperty(sp[0]);
                if (property == null) {
                    continue;
                }
                if (property instanceof EntryProp) {
                    continue;
                }
                keySet.add(sp[0]);
            }
        }
        return keySet;
    }

    /**
     * A blank key comes back unchanged and is then dropped by isNotBlank. A root the form lacks
     * yields null. Example: "e.f", where e is an entry, yields "f"; "h.g", where h is a header
     * field, yields "h".
     */
    private String getOrgKey(String orgKey, MainEntityType entityType) {
        if (StringUtils.isBlank(orgKey)) {
            return orgKey;
        }
        String[] sp = orgKey.split("\\.");
        IDataEntityProperty prop = entityType.findProperty(sp[0]);
        if (prop == null) {
            return null;
        }
        if (prop instanceof EntryProp) {
            return sp[1];
        }
        return sp[0];
    }

    /**
     * True only when an im_invdbparam record has key isAllowKitSettle and value "1"; the result is
     * handed to every LogisticsBillMatch.
     */
    private boolean isAllowKitBill() {
        return QueryServiceHelper.exists("im_invdbparam",
            new QFilter("key", "=", "isAllowKitSettle").and("value", "=", "1").toArray());
    }
}
