/*
 * Indexes a configuration model's data-source rows by bill number and answers, for each bill, how
 * its fields map onto target fields. init fills dataSourceMap once from entryentityds. Every other
 * method looks up a row there and reads its billfieldmap.colsmap rows, so the entity number passed
 * in must be one of those loaded. The two direction maps and the formula map are built on first
 * use and cached per bill number, and the selector builders combine them into query column lists
 * of the form "source as target". getDataSourceFilter turns the same row's stored filter JSON into
 * a QFilter.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 通用模型 - 支持供给、需求模型通用接口实现聚合
 */
public class AbstractModel {

    /**
     * 单据集合（需求单、供给单集合单据体）
     * Map：<ds_number,DynamicObject(单据集合行)>
     */
    private Map<String, DynamicObject> dataSourceMap = new HashMap<>();

    /**
     * 单据目标字段和单据字段的缓存
     * Map：<ds_number,Map<target_filed,source_filed>>
     */
    private Map<String, Map<String, String>> target2SourceMatchMap = new HashMap<>();

    /**
     * 单据字段和单据目标字段的缓存
     * Map：<ds_number,Map<source_filed,target_filed>>
     */
    private Map<String, Map<String, String>> source2TargetMatchMap = new HashMap<>();

    /**
     * 单据目标字段的计算公式
     */
    private Map<String, Map<String, String>> targetFormulaMaps = new HashMap<>();

    public AbstractModel(DynamicObject dataModel) {
        init(dataModel);
    }

    /**
     * 初始化配置数据
     *
     * @param dataModel 配置模型
     */
    private void init(DynamicObject dataModel) {

        // 单据集合
        DynamicObjectCollection dataSourceEntries = dataModel.getDynamicObjectCollection("entryentityds");
        // Rows are keyed by the number of their srcbillds bill; if two rows name the same bill,
        // the later row replaces the earlier one.
        for (DynamicObject dataSourceEntry : dataSourceEntries) {
            // 单据集合单据编码
            String entityNumber = dataSourceEntry.getDynamicObject("srcbillds").getString("number");
            dataSourceMap.put(entityNumber, dataSourceEntry);
        }
    }

    /**
     * 获取目标字段和单据字段的行绑定
     *
     * @param entityNumber 单据编码
     * @return Map<target_filed, source_filed>
     */
    public Map<String, String> getTarget2SourceFieldMap(String entityNumber) {
        // The result is cached per bill number on the first call and the same map instance is
        // returned afterwards, so a caller that edits it changes what later calls see.
        if (target2SourceMatchMap.containsKey(entityNumber)) {
            return target2SourceMatchMap.get(entityNumber);
        }

        // If entityNumber was not among the rows loaded by init, the lookup returns null and the
        // next call throws a NullPointerException.
        DynamicObject dataSource = dataSourceMap.get(entityNumber);
        DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
        DynamicObjectCollection matchFieldCol = billFieldMap.getDynamicObjectCollection("colsmap");
        Map<String, String> target2SourceFieldMap = new HashMap<>();

        for (DynamicObject matchField : matchFieldCol) {
            // 单据字段
            String sourceFiled = matchField.getString("sourcebillcol");
            // 目标字段
            String targetFiled = matchField.getString("targetobjcol");
            // Rows with no target field are skipped, and if two rows share a target the later
            // row's source wins; rows (qty to entryentity.qty) and (price to an empty target) give
            // {entryentity.qty: qty}.
            if (StringUtils.isEmpty(targetFiled)) {
                continue;
            }
            target2SourceFieldMap.put(targetFiled, sourceFiled);
        }
        target2SourceMatchMap.put(entityNumber, target2SourceFieldMap);

        return target2SourceFieldMap;
    }

    /**
     * 获取单据所有的目标字段
     *
     * @param entityNum 单据编码
     * @return 目标字段集合
     */
    public Set<String> getTargetFields(String entityNum) {
        // Not cached and rebuilt on each call; unlike the map builders it keeps every colsmap row,
        // including rows whose target is empty.
        Set<String> fieldSet = new HashSet<>();

        DynamicObject dataSource = dataSourceMap.get(entityNum);
        DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
        DynamicObjectCollection matchFieldCol = billFieldMap.getDynamicObjectCollection("colsmap");
        for (DynamicObject matchField : matchFieldCol) {
            fieldSet.add(matchField.getString("targetobjcol"));
        }

        return fieldSet;
    }

    /**
     * 获取单据字段和目标字段的行绑定
     *
     * @param entityNumber 单据编码
     * @return Map<source_filed,target_filed>
     */
    public Map<String, String> getSource2TargetFieldMap(String entityNumber) {
        // Cached like the target-to-source map but in its own map, so the two directions are built
        // and stored independently.
        if (source2TargetMatchMap.containsKey(entityNumber)) {
            return source2TargetMatchMap.get(entityNumber);
        }

        DynamicObject dataSource = dataSourceMap.get(entityNumber);
        DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
        DynamicObjectCollection matchFieldCol = billFieldMap.getDynamicObjectCollection("colsmap");
        Map<String, String> source2TargetFieldMap = new HashMap<>();

        for (DynamicObject matchField : matchFieldCol) {
            // 单据字段
            String sourceFiled = matchField.getString("sourcebillcol");
            // 目标字段
            String targetFiled = matchField.getString("targetobjcol");
            // Rows with no source field are skipped, the reverse of the target-to-source filter; a
            // repeated source keeps the last target.
            if (StringUtils.isEmpty(sourceFiled)) {
                continue;
            }
            source2TargetFieldMap.put(sourceFiled, targetFiled);
        }
        source2TargetMatchMap.put(entityNumber, source2TargetFieldMap);

        return source2TargetFieldMap;
    }

    /**
     * 获取需求单、供给单过滤条件
     *
     * @param entityNumber 单据编码
     * @return QFilter
     */
    public QFilter getDataSourceFilter(String entityNumber) {
        DynamicObject dataSource = dataSourceMap.get(entityNumber);
        String filterJson = dataSource.getString("filtervalueds");
        // Returns null when the row stores no filter, so callers must handle a null QFilter rather
        // than an empty one.
        if (StringUtils.isEmpty(filterJson)) {
            return null;
        }

        // The JSON is read as a FilterCondition and resolved against the bill's own entity
        // metadata; buildFilter is called before getQFilter so the filter is built from the
        // condition first.
        FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
        filterBuilder.buildFilter();

        return filterBuilder.getQFilter();
    }

    /**
     * 获取匹配中间表的查询字段 <p>
     * 匹配需求、供给单据单据体。</p>
     *
     * @param entityNumber 单据编码
     * @return 字段拼装: a as b,c as d...."entryentity.billentity"
     */
    public String getMatchSelector(String entityNumber) {
        DynamicObject dataSource = dataSourceMap.get(entityNumber);
        DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");

        DynamicObjectCollection colsMap = billFieldMap.getDynamicObjectCollection("colsmap");
        StringBuilder selectorBuilder = new StringBuilder();
        // Collects the mapped targets so the check further down can tell whether
        // entryentity.flexmetricid was already selected.
        Set<String> targetFieldSet = new HashSet<>(colsMap.size());

        for (DynamicObject colMap : colsMap) {

            String targetField = colMap.getString("targetobjcol");
            String sourceField = colMap.getString("sourcebillcol");
            // A target with no source is still selected as a constant null column, so every mapped
            // target appears in the result; for rows (qty to entryentity.qty) and (empty source to
            // entryentity.lot) the builder holds "qty as entryentity.qty,null as entryentity.lot".
            if (StringUtils.isEmpty(targetField)) {
                continue;
            }
            targetFieldSet.add(targetField);
            if (StringUtils.isEmpty(sourceField)) {
                sourceField = "null";
            }
            if (selectorBuilder.length() > 0) {
                selectorBuilder.append(",");
            }
            selectorBuilder.append(sourceField).append(" as ").append(targetField);
        }

        // 字段计算公式
        Map<String, String> targetExpressionMap = getTargetExpressionMap(entityNumber);
        // Formula variables go into a HashSet, so a variable used by several formulas is selected
        // once and these columns have no fixed order; each is aliased as its own name plus _XX.
        Set<String> formulaSelector = new HashSet<>();
        for (String expression : targetExpressionMap.values()) {
            String[] variables = FormulaEngine.extractVariables(expression);
            for (String variable : variables) {
                formulaSelector.add(variable + " as " + variable + "_XX");
            }
        }
        if (!formulaSelector.isEmpty()) {
            if (selectorBuilder.length() > 0) {
                selectorBuilder.append(",");
            }
            selectorBuilder.append(String.join(",", formulaSelector));
        }

        // Adds entryentity.flexmetricid as a null column whenever no colsmap row targets it, so
        // that column is always present.
        if (!targetFieldSet.contains("entryentity.flexmetricid")) {
            selectorBuilder.append(",null as ").append("entryentity.flexmetricid");
        }
        if (selectorBuilder.length() > 0) {
            selectorBuilder.append(",");
        }
        // The bill number is appended last as a string literal column named
        // entryentity.billentity, tagging every row with its bill; for bill_a the tail is 'bill_a'
        // as entryentity.billentity.
        selectorBuilder.append("'").append(entityNumber).append("' as ").append("entryentity.billentity");

        return selectorBuilder.toString();
    }

    /**
     * 获取目标字段的计算公式，仅获取行绑定的字段 <p>
     * 字段规则配置
     *
     * @param entityNum 单据编码
     * @return <target_field, formula>
     */
    public Map<String, String> getTargetExpressionMap(String entityNum) {
        // The cache test is on a non-null value, so an empty map built earlier is still served
        // from the cache.
        if (targetFormulaMaps.get(entityNum) != null) {
            return targetFormulaMaps.get(entityNum);
        }

        DynamicObject dataSource = dataSourceMap.get(entityNum);
        DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
        DynamicObjectCollection colsMap = billFieldMap.getDynamicObjectCollection("colsmap");
        Map<String, String> targetExpressionMap = new HashMap<>();

        for (DynamicObject colMap : colsMap) {
            String targetField = colMap.getString("targetobjcol");
            String formula = colMap.getString("formula_tag");
            // Only rows with a non-empty formula_tag and selectvalue equal to "1" contribute;
            // formula_tag holds a serialized CRCondition whose expression is stored under the
            // row's target field, and the last row wins for a repeated target.
            if (StringUtils.isEmpty(formula) || !colMap.get("selectvalue").equals("1")) {
                continue;
            }
            CRCondition crCondition = (CRCondition) SerializationUtils.fromJsonString(formula, CRCondition.class);
            targetExpressionMap.put(targetField, crCondition.getExpression());
        }
        targetFormulaMaps.put(entityNum, targetExpressionMap);

        return targetFormulaMaps.get(entityNum);
    }

    /**
     * 根据单据编码、字段获取字段对应的单据字段(支持多字段)
     *
     * @param entityNum 单据编码
     * @param fields    字段一/多个字段
     * @return 查询字段 source_field as field
     */
    public String getFieldSelector(String entityNum, String... fields) {
        // Builds the select list for only the requested target fields from the cached
        // target-to-source and formula maps; passing no fields gives an empty string.
        StringBuilder selector = new StringBuilder();

        for (String field : fields) {
            if (selector.length() > 0) {
                selector.append(",");
            }
            // 源字段
            String entryIdField = getTarget2SourceFieldMap(entityNum).get(field);
            // A field with no mapped source is still selected as null, so the requested alias
            // always exists; with qty mapped to entryentity.qty and a formula on it that reads
            // price, entryentity.qty yields "qty as entryentity.qty,price as price_XX".
            if (StringUtils.isEmpty(entryIdField)) {
                entryIdField = "null";
            }
            selector.append(entryIdField).append(" as ").append(field);

            // 单据字段的公式计算
            String entryIdExpression = getTargetExpressionMap(entityNum).get(field);
            if (!StringUtils.isEmpty(entryIdExpression)) {
                String[] variables = FormulaEngine.extractVariables(entryIdExpression);
                for (String variable : variables) {
                    selector.append(",");
                    selector.append(variable).append(" as ").append(variable).append("_XX");
                }
            }
        }

        return selector.toString();
    }

    /**
     * 根据单据编码获取字段对应的计算公式
     *
     * @param entityNum 单据编码
     * @param fields    字段一/多个字段
     * @return Map<field, expression>
     */
    public Map<String, String> getFieldFormulaMap(String entityNum, String... fields) {
        // Keeps only the requested fields that have an expression in getTargetExpressionMap;
        // fields without one are left out rather than mapped to null.
        Map<String, String> formulaMap = new HashMap<>(fields.length);
        Map<String, String> targetExpressionMap = getTargetExpressionMap(entityNum);
        for (String field : fields) {
            if (!targetExpressionMap.containsKey(field)) {
                continue;
            }
            formulaMap.put(field, targetExpressionMap.get(field));
        }
        return formulaMap;
    }

    /**
     * 获取单据字段映射信息
     *
     * @param entityNumber 单据编码
     * @return 单据字段映射
     */
    public DynamicObject getBillFiledMap(String entityNumber) {
        // Returns the row's billfieldmap object itself, the same object the other methods read
        // colsmap from.
        DynamicObject dataSource = dataSourceMap.get(entityNumber);
        return dataSource.getDynamicObject("billfieldmap");
    }

    /**
     * These getters expose the live internal maps, including the caches, so changes made through
     * them affect later lookups.
     */
    public Map<String, DynamicObject> getDataSourceMap() {
        return dataSourceMap;
    }

    public Map<String, Map<String, String>> getTarget2SourceMatchMap() {
        return target2SourceMatchMap;
    }

    public Map<String, Map<String, String>> getSource2TargetMatchMap() {
        return source2TargetMatchMap;
    }
}
