/*
 * Checks one bill against one logistics-bill configuration and marks each entry row whose
 * settlement org differs from its owner org. isLogistcsBill evaluates the configuration's header
 * filter against values read from the bill. execute resolves the configured org field paths per
 * row and writes the "logisticsbill" flag on each billentry row, pairing rows through their seq
 * value. The bill's entry collection, form id and configuration priority are captured once at
 * construction and shared by the other methods.
 */
package kd.scmc.im.business.helper.logisticsbill;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;

/**
 * 物流单据配置匹配器
 */
public class LogisticsBillMatch {

    private DynamicObject cfg;

    private String formId;
    
    private DynamicObject bill;
    
    DynamicObjectCollection entrys;
    
    private boolean allowKitBill = false;

    private Integer priority;

    /**
     * The bill's entity name decides the sales-outbound kit check in match. entrys is the
     * billentry collection that execute, match and getOrgValueMap all iterate.
     */
    private LogisticsBillMatch(DynamicObject cfg, DynamicObject bill, boolean allowKitBill) {
        this.bill = bill;
        this.formId = bill.getDataEntityType().getName();
        this.cfg = cfg;
        this.priority = cfg.getInt("priority");
        entrys = bill.getDynamicObjectCollection("billentry");
        this.allowKitBill = allowKitBill;
    }

    /**
     * 获取配置匹配实例
     * 
     * @param cfg 物流单据配置
     * @param bill 需要匹配的单据
     * @param allowKitBill 是否允许套件物料
     */
    public static LogisticsBillMatch getInstance(DynamicObject cfg, DynamicObject bill, boolean allowKitBill) {
        return new LogisticsBillMatch(cfg, bill, allowKitBill);
    }
    
    public static LogisticsBillMatch getInstance(DynamicObject cfg, DynamicObject bill) {
        return new LogisticsBillMatch(cfg, bill, false);
    }

    /**
     * 判断当前单据是否是物流单据
     */
    public  boolean isLogistcsBill() {
        // An empty filter string means every bill qualifies.
        String filterstr = cfg.getString("billfilterstr_tag");
        MainEntityType entityType = (MainEntityType) bill.getDataEntityType();

        if (StringUtils.isEmpty(filterstr)) {
            return true;
        }
        FilterCondition condition = (FilterCondition) SerializationUtils.fromJsonString(filterstr, FilterCondition.class);
        // Conditions on billentry or billstatus fields are stripped before the script is built, so
        // only the remaining header conditions are evaluated.
        updateFilterCondition(condition);
        FilterBuilder fb = new FilterBuilder(entityType, condition);
        String[] script = fb.buildFilterScript();

        BOSExpression expr = new BOSExpression(script[0]);
        Map<String, Object> ctx = new HashMap<>();
        Set<String> vars = expr.getVars();

        // A filter expression without variables counts as a match.
        if (vars.isEmpty()) {
            return true;
        }

        // Each variable is looked up by its first path segment. Unknown, entry and bill status
        // properties are skipped and never put into ctx, and multilingual text is passed as its
        // current-locale string.
        for (String var : vars) {
            String[] sp = var.split("\\.");
            IDataEntityProperty property = entityType.findProperty(sp[0]);
            if (property == null || property instanceof EntryProp || property instanceof BillStatusProp) {
                continue;
            }
            if (property instanceof MuliLangTextProp) {
                ctx.put(var, bill.getLocaleString(var).getLocaleValue());
                continue;
            }
            ctx.put(var, getProValue(var));
        }
        return (Boolean) FormulaEngine.execExcelFormula(expr.getExpr(), ctx, null);
    }

    /**
     * 进行配置匹配
     */
    public  void execute() {
        String balanceorg = cfg.getString("balanceorg");
        String ownerorg = cfg.getString("ownerorg");
        // When either org path is blank, no row's flag is written at all.
        if (StringUtils.isBlank(balanceorg) || StringUtils.isBlank(ownerorg)) {
            return;
        }

        MainEntityType entityType = (MainEntityType) bill.getDataEntityType();

        Map<Integer, DynamicObject> balanceMap = getOrgValueMap(entityType, balanceorg);
        Map<Integer, DynamicObject> ownerMap = getOrgValueMap(entityType, ownerorg);
        match(balanceMap, ownerMap);
    }

    /**
     * 匹配结算组织与所属组织
     * 
     * @param balanceMap 结算组织
     * @param ownerMap 所属组织
     */
    private  void match(Map<Integer, DynamicObject> balanceMap, Map<Integer, DynamicObject> ownerMap) {
        final boolean isSalOutBill = "im_saloutbill".equals(formId);
        for (DynamicObject entry : entrys) {
            DynamicObject balance = balanceMap.get(entry.getInt("seq"));
            DynamicObject owner = ownerMap.get(entry.getInt("seq"));
            // A row is a logistics row only when both orgs resolved for its seq and their primary
            // keys differ. For example, pk 100 against pk 200 gives true, while equal keys or a
            // missing org give false.
            final boolean isLogisitcsBill = balance != null && owner != null && !baseEquals(balance, owner);
            // For im_saloutbill without allowKitBill, a kit row that would be a logistics row
            // throws before its flag is set. Rows processed earlier keep the flags already
            // written.
            if (isLogisitcsBill && isSalOutBill && !allowKitBill) {
                // 销售出库单判断套件
                checkKitMaterial(entry);
            }
            entry.set("logisticsbill", isLogisitcsBill);
        }
    }
    
    private void checkKitMaterial(DynamicObject entry) {
        String kitProType = entry.getString("kitproducttype");
        if ("kitparent".equals(kitProType) || "kitchild".equals(kitProType)) {
            throw new KDBizException(
                    ResManager.loadKDString("套件物料暂不支持发生组织间结算业务。", "LogisticsBillMatch_0", "scmc-im-business", new Object[0]));
        }
    }

    public Integer getPriority() {
        return priority;
    }

    /**
     * Returns a map from row seq to org. It is empty when the first path segment names no
     * property, which leaves every row unflagged in match.
     */
    private Map<Integer, DynamicObject> getOrgValueMap(MainEntityType entityType, String orgKey) {
        Map<Integer, DynamicObject> orgMap = new HashMap<>(entrys.size());
        String[] sp = orgKey.split("\\.");
        IDataEntityProperty prop = entityType.findProperty(sp[0]);
        if (prop == null) {
            return orgMap;
        }
        if (prop instanceof EntryProp) {
            // The entry name and its dot are cut off, so a key "abc.xyz" becomes "xyz", which is
            // then read from each row.
            orgKey = orgKey.substring(sp[0].length() + 1, orgKey.length());
            for (DynamicObject entry : entrys) {
                DynamicObject org = entry.getDynamicObject(orgKey);
                if (isOrgType(org)) {
                    orgMap.put(entry.getInt("seq"), org);
                }
            }
            return orgMap;
        }
        // A header org field applies the same org to every row.
        DynamicObject org = bill.getDynamicObject(orgKey);
        if (isOrgType(org)) {
            for (DynamicObject entry : entrys) {
                orgMap.put(entry.getInt("seq"), org);
            }
        }
        return orgMap;
    }

    /**
     * Only values whose entity type is bos_org count as orgs; other referenced types are ignored.
     */
    private boolean isOrgType(DynamicObject org) {
        return org != null && "bos_org".equals(org.getDataEntityType().getName());
    }

    private boolean baseEquals(DynamicObject arg1, DynamicObject arg2) {
        // The primary keys are compared with equals, so the two keys must have the same Java type
        // to match.
        return arg1.getPkValue().equals(arg2.getPkValue());
    }

    /**
     * The first segment is read from the bill and each further segment from the previous value,
     * which must be a DynamicObject. A null link returns null at once, and a multilingual value is
     * unwrapped to its locale string.
     */
    private Object getProValue(String var) {
        String[] sp = var.split("\\.");
        Object value = null;
        for (int i = 0; i < sp.length; i++) {
            if (i == 0) {
                value = bill.get(sp[i]);
                continue;
            }
            if (value == null) {
                return value;
            }
            value = ((DynamicObject) value).get(sp[i]);
        }
        if (value instanceof OrmLocaleValue) {
            value = ((OrmLocaleValue) value).getLocaleValue();
        }
        return value;
    }

    private void updateFilterCondition(FilterCondition condition) {
        List<SimpleFilterRow> filterRow = condition.getFilterRow();
        Iterator<SimpleFilterRow> it = filterRow.iterator();
        while (it.hasNext()) {
            SimpleFilterRow next = it.next();
            String fieldName = next.getFieldName();
            if (StringUtils.isBlank(fieldName)) {
                continue;
            }
            // This is a substring test, so any field whose name merely contains billentry or
            // billstatus is removed too. Rows with a blank field name are kept.
            if (fieldName.contains("billentry") || fieldName.contains("billstatus")) {
                it.remove();
            }
        }
    }

}
