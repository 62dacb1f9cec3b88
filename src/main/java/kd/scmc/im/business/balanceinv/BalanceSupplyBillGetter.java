/*
 * Gathers the supply-side data for balance-inventory matching and stores the results in the shared
 * BalanceInvContext. The grouping pass splits the demand bills by demand org. For each org with a
 * supply policy, it builds two filter maps per supply entity: one applied in the query and one
 * applied afterwards to the mapped dataset. It then queries the supply rows and indexes them under
 * two org-prefixed keys. The quantity pass reads usable, main and secondary quantities per supply
 * entry id and accumulates safe-stock totals per inventory dimension. It then subtracts predicted
 * reservation quantities, floored at zero, before handing the map to the context.
 */
package kd.scmc.im.business.balanceinv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.scmc.im.business.balanceinv.func.BillFormulaValueTransFunc;
import kd.scmc.im.business.balanceinv.func.MatchDimensionTransFunc;
import kd.scmc.im.business.balanceinv.func.MatchOrderCalFunc;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.InvDimensionInfo;
import kd.scmc.im.business.balanceinv.pojo.InvLevelInfo;
import kd.scmc.im.business.balanceinv.pojo.MatchDimension;
import kd.scmc.im.business.balanceinv.pojo.SupplyModel;
import kd.scmc.im.business.balanceinv.pojo.SupplyPolicy;
import kd.scmc.im.business.balanceinv.pojo.SupplyQtyInfo;
import kd.scmc.im.business.balanceinv.pojo.SupplyRelation;
import kd.scmc.im.business.balanceinv.pojo.SupplySafeQtyInfo;

/**
 * Holds no state of its own beyond the context, so results of both public passes are only visible
 * through ctx after the call returns.
 */
public class BalanceSupplyBillGetter {
  /**
   * Supplies the scheme, demand bills, parameters and debug flag, and receives the grouped supply
   * maps and the entry-id quantity map.
   */
  private BalanceInvContext ctx;
  /**
   * Passed as the algorithm key to every queryDataSet call in this class.
   */
  private static final String ALGO = "kd.scmc.im.business.balanceinv.BalanceSupplyBillGetter";
  private static final Log logger = LogFactory.getLog(BalanceSupplyBillGetter.class);

  public BalanceSupplyBillGetter(BalanceInvContext ctx) {
    this.ctx = ctx;
  }

  /**
   * Returns how many supply rows were fetched, summed over demand orgs. A null supplyEntryIdMap
   * applies no id restriction; a non-null one skips any entity that has no ids listed.
   */
  public int buildGroupedSupplyBillData(Map<String, List<Long>> supplyEntryIdMap) {
    BalanceInventoryScheme scheme = ctx.getScheme();
    // Keyed by demand org plus the match key built without the supply null-match fields.
    Map<String, List<DynamicObject>> supplyBillsGroupedMap = new HashMap<>(16);
    // Keyed by demand org plus the key built from every supply match field, null-match fields
    // included.
    Map<String, List<DynamicObject>> supplyNullGroupedMap = new HashMap<>(16);
    // 需求组织 => 动态对象集合
    Map<Long, DynamicObjectCollection> demandBillGroupedMap =
        groupDemandBillsByDemandOrg(ctx.getDemandBillCol());

    int processData = 0;

    // Only orgs present in the supply policy map are visited, so demand bills of an org without a
    // policy are never matched here.
    for (Long demandOrgId : scheme.getSupplyPolicyMap().keySet()) {
      // 当前需求组织下没有需求单，直接跳过
      if (!demandBillGroupedMap.containsKey(demandOrgId)) {
        continue;
      }
      // 根据需求方案和需求单集合，构造供应实体的过滤方案
      List<Map<String, List<QFilter>>> supplyBillFilterMap =
          getSupplyBillFilterMap(supplyEntryIdMap, demandBillGroupedMap.get(demandOrgId),
              demandOrgId);

      // 查询供应实体单据
      DynamicObjectCollection supplyBillCol = getSupplyBillCol(supplyBillFilterMap, demandOrgId);
      // A supply row fetched for two different demand orgs is counted once for each.
      processData += supplyBillCol.size();

      for (DynamicObject supplyBill : supplyBillCol) {
        // 添加到匹配库存
        String groupValue = demandOrgId + "$" + supplyBill.getString("entryentity.flexmetricid");
        supplyBillsGroupedMap.computeIfAbsent(groupValue, k -> new ArrayList<>()).add(supplyBill);

        // 添加到空值的匹配维度
        groupValue = demandOrgId + "$" + supplyBill.getString("allmatchfieldkey");
        supplyNullGroupedMap.computeIfAbsent(groupValue, k -> new ArrayList<>()).add(supplyBill);
      }
    }

    // Both maps replace whatever the context held before, so a second call discards the previous
    // grouping.
    ctx.setSupplyBillGroupedMap(supplyBillsGroupedMap);
    ctx.setSupplyNullGroupedMap(supplyNullGroupedMap);
    return processData;
  }

  /**
   * 处理供应实体数量字段信息
   * 
   * @param supplyBillFilterMap
   */
  public void buildEntryId2SupplyQtyMap(Map<String, List<QFilter>> supplyBillFilterMap,
      BalanceInventoryScheme balanceScheme) {
    // Maps supply bill entry id to its quantities; if two entities return the same entry id, the
    // later row overwrites the earlier one.
    Map<Long, SupplyQtyInfo> supplyBaseQtyMap = new HashMap<>(16);

    for (String entityNum : balanceScheme.getSupplyDsList()) {
      List<QFilter> filterList = supplyBillFilterMap.get(entityNum);

      // A missing or empty filter list skips the entity, so no supply entity is ever read without
      // conditions.
      if (filterList == null || filterList.isEmpty()) {
        continue;
      }

      // The filter text is logged only in debug mode, before the query runs.
      if (ctx.getDebugMode()) {
        logger.info(entityNum + "供应实体获取数量的过滤条件为："
            + BalanceInvExecuteHelper.getStringFilter(filterList));
      }
      String selector = getSupplyQtySelector(entityNum);
      DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, entityNum, selector,
          filterList.toArray(new QFilter[0]), "");

      try {
        // The cap applies to distinct entry ids accumulated across all entities so far, not to
        // each entity separately.
        int maxSupplySize = ctx.getParam().maxSupplySize();
        Map<String, String> formulaMap = getSupplyQtyFormulaMap(entityNum);
        RowMeta rowMeta = dataSet.getRowMeta();
        // Formula-backed fields are computed into the rows before any quantity is read; the row
        // meta comes from the raw query.
        if (!formulaMap.isEmpty()) {
          dataSet = dataSet.map(new BillFormulaValueTransFunc(rowMeta, formulaMap));
        }
        Map<String, InvLevelInfo> invLevelMap = ctx.getSupplyInvLevelMap();
        // Created per entity, so rows of different entities with the same dimension key get
        // separate safe-stock holders.
        Map<String, SupplySafeQtyInfo> safeQtyInfoMap = new HashMap<>(16);
        for (Row row : dataSet) {
          SupplyQtyInfo supplyQtyInfo = new SupplyQtyInfo();
          // Base quantity is always read; qty and qty2nd are set only when the column holds a
          // non-blank value, otherwise they keep SupplyQtyInfo's default.
          BigDecimal baseQty = row.getBigDecimal("entryentity.usablebaseqty");
          supplyQtyInfo.setBaseQty(baseQty);
          if (row.get("entryentity.qty") != null
              && StringUtils.isNotBlank(row.get("entryentity.qty").toString())) {
            supplyQtyInfo.setQty(row.getBigDecimal("entryentity.qty"));
          }
          if (row.get("entryentity.assitqty") != null
              && StringUtils.isNotBlank(row.get("entryentity.assitqty").toString())) {
            supplyQtyInfo.setQty2nd(row.getBigDecimal("entryentity.assitqty"));
          }
          InvDimensionInfo invDimensionInfo = balanceScheme.getInvDimensionInfo();
          // Safe-stock tracking applies only to the real-balance and reserve-aggregate entities,
          // and only when a non-empty level map exists.
          boolean invEntity =
              "im_inv_realbalance".equals(entityNum) || "msmod_reserveaggre".equals(entityNum);
          if (invDimensionInfo != null && invEntity && invLevelMap != null && !invLevelMap.isEmpty()
              ) {
            // The key joins each dimension value with a trailing "$": values 10 and 20 give
            // "10$20$", and a null value appends "null$". It must match the key format used by the
            // level map.
            StringBuilder invDimensionValueBuilder = new StringBuilder();
            List<String> supplyFields = invDimensionInfo.getSupplyFields();
            for (String supplyField : supplyFields) {
              invDimensionValueBuilder.append((Object) row.get(supplyField)).append("$");
            }
            if (invLevelMap.containsKey(invDimensionValueBuilder.toString())) {
              SupplySafeQtyInfo supplySafeQtyInfo =
                  safeQtyInfoMap.get(invDimensionValueBuilder.toString());
              // The first row for a key creates the holder with the level's safe quantity. Later
              // rows share that same object, so every SupplyQtyInfo in the group sees the running
              // total. Rows with base quantity 5 then 7 raise it by 5 and then by 7.
              if (supplySafeQtyInfo == null) {
                supplySafeQtyInfo = new SupplySafeQtyInfo();
                supplySafeQtyInfo.setSafeQty(
                    invLevelMap.get(invDimensionValueBuilder.toString()).getSafeQty());
                safeQtyInfoMap.put(invDimensionValueBuilder.toString(), supplySafeQtyInfo);
              }
              // Totals use the base quantity before reservation subtraction, which only happens
              // after every entity is read.
              supplySafeQtyInfo.setTotalQty(supplySafeQtyInfo.getTotalQty().add(baseQty));
              supplyQtyInfo.setSafeQtyInfo(supplySafeQtyInfo);
            }
          }
          supplyBaseQtyMap.put(row.getLong("entryentity.billentryid"), supplyQtyInfo);
          // Checked after the put, so the row that pushes the count one past the cap throws; a
          // repeated entry id does not grow the size.
          if (supplyBaseQtyMap.size() > maxSupplySize) {
            throw new KDBizException(
                ResManager.loadKDString("超出平衡利库供需匹配时最大的供应数据量{0}，请调整供应数据量大小。", "IM-E-333253",
                    "scmc-im-business", new Object[] {maxSupplySize}));
          }
        }
      } finally {
        // Closed in finally, so the dataset is released even when the size cap throws.
        dataSet.close();
      }
    }
    // Runs once over the combined map, so reservations are subtracted for entries from every
    // entity in a single query.
    subtractReserveQty(supplyBaseQtyMap);
    ctx.setEntryId2SupplyQtyMap(supplyBaseQtyMap);
  }

  /**
   * 按需求组织分组需求单集合
   *
   * @param demandBillCol 需求单集合
   * @return 按需求组织分组后的需求单集合
   */
  private Map<Long, DynamicObjectCollection> groupDemandBillsByDemandOrg(
      DynamicObjectCollection demandBillCol) {
    // Bills sharing a demand org are appended to the same collection in input order.
    Map<Long, DynamicObjectCollection> demandBillGroupedMap = new HashMap<>(16);
    for (DynamicObject demandBill : demandBillCol) {
      demandBillGroupedMap.computeIfAbsent(demandBill.getLong("entryentity.demandorg"),
          k -> new DynamicObjectCollection()).add(demandBill);
    }
    return demandBillGroupedMap;
  }

  /**
   * Returns two maps in a fixed order. Index 0 holds filters on the entity's own source fields,
   * used in the query. Index 1 holds filters on model field names, applied later to the mapped
   * dataset. An entity skipped by the id check appears in neither map.
   */
  private List<Map<String, List<QFilter>>> getSupplyBillFilterMap(
      Map<String, List<Long>> supplyEntryIdMap, DynamicObjectCollection demandBillCol,
      Long demandOrgId) {
    BalanceInventoryScheme balanceScheme = ctx.getScheme();
    SupplyRelation supplyRelation =
        balanceScheme.getSupplyRelationMap().get(demandOrgId);
    SupplyPolicy supplyPolicy = balanceScheme.getSupplyPolicyMap().get(demandOrgId);
    MatchDimension matchDimension = balanceScheme.getMatchDimension();
    Map<String, String> fieldMatchMap = matchDimension.getDemand2SupplyMatchFieldMap();

    Map<String, List<QFilter>> supplyFilterMap =
        new HashMap<>(balanceScheme.getSupplyDsList().size());
    Map<String, List<QFilter>> nullSupplyFilterMap =
        new HashMap<>(balanceScheme.getSupplyDsList().size());
    SupplyModel supplyModel = balanceScheme.getSupplyModel();

    for (String entityNumber : balanceScheme.getSupplyDsList()) {
      Map<String, String> target2SourceFieldMap =
          supplyModel.getTarget2SourceFieldMap(entityNumber);

      // The map turns a model field into this entity's source field; an empty result means the
      // entity does not supply that field.
      String supplyOrgField = target2SourceFieldMap.get("entryentity.supplyorgunit"); // 供货组织
      String storageOrgField = target2SourceFieldMap.get("entryentity.stockorg"); // 库存组织
      String supplyWarehouseField = target2SourceFieldMap.get("entryentity.stock"); // 仓库
      String supplyLocationField = target2SourceFieldMap.get("entryentity.stockindex"); // 库位
      String supplyStoreTypeField = target2SourceFieldMap.get("entryentity.stocktype");
      String supplyStoreStateField = target2SourceFieldMap.get("entryentity.stockstatus");
      String ownerTypeField = target2SourceFieldMap.get("entryentity.owertype");

      // For the reserve aggregate, a dimension absent from the aggregate config has its field
      // cleared, so no warehouse, location, type or status filter is built on it.
      if (StringUtils.equals("msmod_reserveaggre", entityNumber)) {
        Map<String, Object> aggregateConfig = ReserveAggregateHelper.getAggregateConfig();
        List<String> dimList = (List<String>) aggregateConfig.get("aggregateField");
        if (!dimList.contains("warehouse")) {
          supplyWarehouseField = null;
        }
        if (!dimList.contains("location")) {
          supplyLocationField = null;
        }
        if (!dimList.contains("invtype")) {
          supplyStoreTypeField = null;
        }
        if (!dimList.contains("invstatus")) {
          supplyStoreStateField = null;
        }
      }

      // 构造对应供应实体的过滤条件
      List<QFilter> matchFilterList = new ArrayList<>();
      List<QFilter> nullFilterList = new ArrayList<>();
      // 供应实体ID过滤
      if (supplyEntryIdMap != null) {
        List<Long> supplyEntryIds = supplyEntryIdMap.get(entityNumber);
        if (supplyEntryIds == null || supplyEntryIds.isEmpty()) {
          continue;
        }
        String materialField = target2SourceFieldMap.get("entryentity.material");
        String entryKey = "id";
        // A material field "billentry.material" yields "billentry.id", so ids filter the entry
        // rows; a plain "material" keeps "id".
        if (materialField.contains(".")) {
          entryKey = materialField.split("\\.")[0] + ".id";
        }
        QFilter idFilter = new QFilter(entryKey, "in", supplyEntryIds);
        matchFilterList.add(idFilter);
      }

      // 供货组织 + 货主类型
      if (StringUtils.isNotEmpty(ownerTypeField) && StringUtils.isNotEmpty(supplyOrgField)) {
        QFilter ownerAndSupplyFilter =
            buildOwnerAndSupplyFilter(ownerTypeField, supplyOrgField, demandOrgId, supplyRelation);
        if (ownerAndSupplyFilter != null) {
          matchFilterList.add(ownerAndSupplyFilter);
        }
      } else {
        // 供货组织 + 货主类型
        QFilter ownerAndSupplyFilter = buildOwnerAndSupplyFilter("entryentity.owertype",
            "entryentity.supplyorgunit", demandOrgId, supplyRelation);
        if (ownerAndSupplyFilter != null) {
          nullFilterList.add(ownerAndSupplyFilter);
        }
      }

      // 库存切片
      if ("im_inv_realbalance".equals(entityNumber) || "msmod_reserveaggre".equals(
          entityNumber)) {
        matchFilterList.addAll(supplyPolicy.getPolicyFilterList(storageOrgField,
            supplyWarehouseField, supplyLocationField, supplyStoreTypeField, supplyStoreStateField,
            entityNumber));
      } else {
        // 是否跨库存组织借货
        QFilter supplyPolicyStockOrgFilter = supplyPolicy.getPrePolicyFilterList(storageOrgField);
        // The stock-org filter goes into the query when the entity maps a storage org, or into the
        // deferred list when it does not; with no policy filter, nothing is added.
        if (StringUtils.isNotEmpty(storageOrgField) && supplyPolicyStockOrgFilter != null) {
          matchFilterList.add(supplyPolicyStockOrgFilter);
        } else if (StringUtils.isEmpty(storageOrgField) && supplyPolicyStockOrgFilter != null) {
          nullFilterList.add(supplyPolicyStockOrgFilter);
        }
      }

      // 构造供需匹配维度
      Map<String, Set<Object>> sourceValueMap = matchDimension.getSourceValueMap(demandBillCol);

      // Demand fields allowed to be null are dropped, so they place no restriction on supply.
      List<String> demandNullMatchFields = balanceScheme.getDemandNullMatchFields();
      for (String demandNullMatchField : demandNullMatchFields) {
        sourceValueMap.remove(demandNullMatchField);
      }

      for (Map.Entry<String, Set<Object>> sourceFieldEntry : sourceValueMap.entrySet()) {
        String supplyModelField = fieldMatchMap.get(sourceFieldEntry.getKey());
        // There are three cases. A mapped field filters in the query, a known but unmapped model
        // field is deferred, and a field with no supply counterpart adds no filter.
        if (!StringUtils.isEmpty(supplyModelField)
            && !StringUtils.isEmpty(target2SourceFieldMap.get(supplyModelField))) {

          QFilter filter = new QFilter(target2SourceFieldMap.get(supplyModelField), "in",
              sourceFieldEntry.getValue());

          matchFilterList.add(filter);
        } else if (!StringUtils.isEmpty(supplyModelField)
            && StringUtils.isEmpty(target2SourceFieldMap.get(supplyModelField))) {
          nullFilterList.add(new QFilter(supplyModelField, "in", sourceFieldEntry.getValue()));
        }
      }

      // 供应实体的扩展过滤条件
      QFilter supplyFilter = supplyModel.getDataSourceFilter(entityNumber);
      if (supplyFilter != null) {
        matchFilterList.add(supplyFilter);
      }
      supplyFilterMap.put(entityNumber, matchFilterList);
      nullSupplyFilterMap.put(entityNumber, nullFilterList);
    }

    // Index 0 is the query filter map and index 1 the deferred one; getSupplyBillCol reads them by
    // these positions.
    List<Map<String, List<QFilter>>> result = new ArrayList<>(2);
    result.add(supplyFilterMap);
    result.add(nullSupplyFilterMap);
    return result;
  }

  /**
   * 查询供应数据
   *
   * @param filterList 过滤参数
   * @param demandOrgId 需求组织ID
   * @return 供应单据数据集合
   */
  private DynamicObjectCollection getSupplyBillCol(List<Map<String, List<QFilter>>> filterList,
      Long demandOrgId) {
    // Inventory rows are sorted by priority and inserted at the front. Rows of all other entities
    // are pooled, sorted by bill date and appended after them.
    BalanceInventoryScheme balanceScheme = ctx.getScheme();
    Map<String, List<QFilter>> supplyBillFilterMap = filterList.get(0);
    Map<String, List<QFilter>> nullFieldFilterMap = filterList.get(1);
    DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
    SupplyModel supplyModel = balanceScheme.getSupplyModel();
    MatchDimension matchDimension = balanceScheme.getMatchDimension();
    SupplyPolicy supplyPolicy = balanceScheme.getSupplyPolicyMap().get(demandOrgId);
    SupplyRelation supplyRelation =
        balanceScheme.getSupplyRelationMap().get(demandOrgId);
    DynamicObjectCollection preRecordCollection = new DynamicObjectCollection();
    StringBuilder selectorBuilder = new StringBuilder();

    // Only entities present in the query filter map are read, so entities skipped during filter
    // building are not queried.
    for (Map.Entry<String, List<QFilter>> supplyFilterEntry : supplyBillFilterMap.entrySet()) {
      String supplyEntityNumber = supplyFilterEntry.getKey();
      QFilter[] qFilters = supplyFilterEntry.getValue().toArray(new QFilter[0]);
      String selector = supplyModel.getMatchSelector(supplyEntityNumber);
      selectorBuilder.append(selector);
      // The five priority columns start at -1 so MatchOrderCalFunc can fill them; rows of
      // non-inventory entities keep -1.
      selectorBuilder.append(",-1 as ").append("supplyorder");
      selectorBuilder.append(",-1 as ").append("priority");
      selectorBuilder.append(",-1 as ").append("supplypriority");
      selectorBuilder.append(",-1 as ").append("invstatuspriority");
      selectorBuilder.append(",-1 as ").append("invtypepriority");

      DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, supplyEntityNumber,
          selectorBuilder.toString(), qFilters, "");
      try {
      if (ctx.getDebugMode()) {
        logger.info(BalanceInvExecuteHelper.getStringFilter(Arrays.asList(qFilters)));
      }
      // Clears the builder for the next entity; its text was already passed to the query.
      selectorBuilder.setLength(0);
      RowMeta rowMeta = dataSet.getRowMeta();

      Map<String, String> targetFormulaMap =
          supplyModel.getTargetExpressionMap(supplyEntityNumber);

      // The flexmetricid key leaves out supply null-match fields, while allmatchfieldkey below
      // uses all of them.
      List<String> matchFields = new ArrayList<>();
      matchFields.addAll(matchDimension.getSupplyMatchFields());
      matchFields.removeAll(balanceScheme.getSupplyNullMatchFields());
      dataSet = dataSet.map(new BillFormulaValueTransFunc(rowMeta, targetFormulaMap))
          .map(new MatchDimensionTransFunc(rowMeta, matchFields, "entryentity.flexmetricid"));

      // Adds an empty string column, which the next map fills with the key over every supply match
      // field.
      dataSet = dataSet.addField("''", "allmatchfieldkey");
      dataSet = dataSet.map(new MatchDimensionTransFunc(dataSet.getRowMeta(),
          matchDimension.getSupplyMatchFields(), "allmatchfieldkey"));
      ORM orm = ORM.create();

      if (!dataSet.isEmpty()) {
        if (!"im_inv_realbalance".equals(supplyEntityNumber) && !"msmod_reserveaggre".equals(
            supplyEntityNumber)) {
          // Deferred filters on model fields are applied in memory, after the formula mapping has
          // produced those columns.
          List<QFilter> dataSetFilter = nullFieldFilterMap.get(supplyEntityNumber);
          if (dataSetFilter.size() > 0) {
            dataSet = dataSet.filter(BalanceInvExecuteHelper.getStringFilter(dataSetFilter));
          }
          preRecordCollection.addAll(orm.toPlainDynamicObjectCollection(dataSet));
        } else {
          // MatchOrderCalFunc fills the priority columns from the org's policy and relation, and
          // the rows are then ordered ascending on those columns.
          dataSet =
              dataSet.map(new MatchOrderCalFunc(supplyPolicy, dataSet.getRowMeta(), supplyRelation));

          dataSet = dataSet.orderBy(new String[] {"invtypepriority", "invstatuspriority",
              "priority", "supplypriority", "supplyorder"});
          // Each inventory entity's sorted rows are inserted at index 0, so an entity read later
          // lands ahead of one read earlier.
          dynamicObjectCollection.addAll(0, orm.toPlainDynamicObjectCollection(dataSet));
        }
      }
      } finally {
        dataSet.close();
      }
    }
    // Sorting happens after the loop, so non-inventory rows from different entities are
    // interleaved by date and still follow every inventory row.
    sortBySupplyDate(preRecordCollection);
    dynamicObjectCollection.addAll(preRecordCollection);

    return dynamicObjectCollection;
  }

  /**
   * @param preRecordCollection 按供应单据日期排序
   */
  private void sortBySupplyDate(DynamicObjectCollection preRecordCollection) {
    // Rows without a bill date sort first: for dates null, 1 Mar and 5 Feb, the order is null, 5
    // Feb, 1 Mar.
    preRecordCollection.sort((o1, o2) -> {
      Date date1 = o1.getDate("entryentity.billdate");
      Date date2 = o2.getDate("entryentity.billdate");

      if (date1 != null && date2 != null) {
        return date1.compareTo(date2);
      } else {
        if (date1 == null && date2 == null) {
          return 0;
        }
        if (date1 == null) {
          return -1;
        }
        return 1;
      }
    });
  }

  /**
   * 构造货主和供应组织的筛选条件
   */
  private QFilter buildOwnerAndSupplyFilter(String ownerTypeField, String supplyOrgField,
      Long demandOrgId, SupplyRelation supplyRelation) {
    // The combined filter passes a row when its supply org satisfies the relation or its owner
    // type is bd_supplier.
    QFilter ownerTypeFilter = new QFilter(ownerTypeField, "=", "bd_supplier");
    QFilter relationFilter = null;
    // With no relation configured, the supply org must equal the demand org. If the relation
    // yields no filter, this method returns null and no owner/org condition is added.
    if (supplyRelation != null) {
      relationFilter = supplyRelation.getRelationFilter(supplyOrgField);
    } else {
      relationFilter = new QFilter(supplyOrgField, "=", demandOrgId);
    }
    if (relationFilter != null) {
      return relationFilter.or(ownerTypeFilter);
    }
    return null;
  }

  /**
   * @param supplyBaseQtyMap 减去供需过程的预锁定数量
   */
  private void subtractReserveQty(Map<Long, SupplyQtyInfo> supplyBaseQtyMap) {
    // Only predicted reservations with a positive base quantity are subtracted, and the query is
    // skipped when the map is empty.
    if (supplyBaseQtyMap.size() > 0) {
      QFilter qFilter =
          new QFilter("bal_entryid", "in", supplyBaseQtyMap.keySet()).and("base_qty", ">", 0)
              .and("ispredict", "=", true);
      Map<Long, Map<String, BigDecimal>> reserveQty = queryReserveQty(qFilter);

      for (Map.Entry<Long, Map<String, BigDecimal>> entry : reserveQty.entrySet()) {
        Long key = entry.getKey();
        SupplyQtyInfo supplyQtyInfo = supplyBaseQtyMap.get(key);
        if (supplyQtyInfo != null) {
          dealQty(supplyQtyInfo, entry.getValue());
        }
      }
    }
  }

  /**
   * Sums the reservation records for each bal_entryid under the quantity keys that dealQty reads.
   * Two records with base quantities 3 and 4 give a usable base quantity of 7.
   */
  private Map<Long, Map<String, BigDecimal>> queryReserveQty(QFilter qFilter) {
    Map<Long, Map<String, BigDecimal>> reserveQtyMap = new HashMap<>();
    try (DataSet reserveRecord = QueryServiceHelper.queryDataSet(ALGO, "msmod_reserve_record",
        "bal_entryid,qty,base_qty, qty2nd", new QFilter[] {qFilter}, null);) {

      for (Row row : reserveRecord) {
        Long balEntryId = row.getLong("bal_entryid");
        BigDecimal qty = row.getBigDecimal("qty");
        BigDecimal baseQty = row.getBigDecimal("base_qty");
        BigDecimal qty2nd = row.getBigDecimal("qty2nd");
        Map<String, BigDecimal> qtyMap = reserveQtyMap.get(balEntryId);
        if (qtyMap == null) {
          qtyMap = new HashMap<>(4);
        } else {
          qty = qty.add(qtyMap.get("entryentity.qty"));
          baseQty = baseQty.add(qtyMap.get("entryentity.usablebaseqty"));
          qty2nd = qty2nd.add(qtyMap.get("entryentity.assitqty"));
        }
        qtyMap.put("entryentity.qty", qty);
        qtyMap.put("entryentity.usablebaseqty", baseQty);
        qtyMap.put("entryentity.assitqty", qty2nd);
        reserveQtyMap.put(balEntryId, qtyMap);
      }
    }
    return reserveQtyMap;
  }

  /**
   * 扣减预留数量，扣减后的数量不小于零
   */
  private void dealQty(SupplyQtyInfo supplyQtyInfo, Map<String, BigDecimal> qtyMap) {
    // Each quantity is floored at zero: base 10 minus reserved 12 becomes 0, while 10 minus 4
    // stays 6.
    BigDecimal baseQty =
        supplyQtyInfo.getBaseQty().subtract(qtyMap.get("entryentity.usablebaseqty"));
    BigDecimal qty = supplyQtyInfo.getQty().subtract(qtyMap.get("entryentity.qty"));
    BigDecimal qty2nd = supplyQtyInfo.getQty2nd().subtract(qtyMap.get("entryentity.assitqty"));

    supplyQtyInfo.setBaseQty(baseQty.compareTo(BigDecimal.ZERO) > 0 ? baseQty : BigDecimal.ZERO);
    supplyQtyInfo.setQty(qty.compareTo(BigDecimal.ZERO) > 0 ? qty : BigDecimal.ZERO);
    supplyQtyInfo.setQty2nd(qty2nd.compareTo(BigDecimal.ZERO) > 0 ? qty2nd : BigDecimal.ZERO);
  }

  /**
   * 构造获取供应实体数量的查询语句
   * 
   * @param entityNum
   * @return
   */
  private String getSupplyQtySelector(String entityNum) {
    // Uses the same field list as getSupplyQtyFormulaMap, so every formula field has a column to
    // fill. safeinv is added as a constant 0.
    BalanceInventoryScheme balanceScheme = ctx.getScheme();
    SupplyModel supplyModel = balanceScheme.getSupplyModel();

    List<String> fields = new ArrayList<>();
    fields.add("entryentity.billentryid");
    fields.add("entryentity.usablebaseqty");
    fields.add("entryentity.qty");
    fields.add("entryentity.assitqty");

    InvDimensionInfo invDimensionInfo = balanceScheme.getInvDimensionInfo();
    if (invDimensionInfo != null) {
      fields.addAll(invDimensionInfo.getSupplyFields());
    }
    StringBuilder selectorBuilder = new StringBuilder();
    selectorBuilder.append(supplyModel.getFieldSelector(entityNum, fields.toArray(new String[0])));
    selectorBuilder.append(",0 as ").append("safeinv");
    return selectorBuilder.toString();
  }

  /**
   * 获取供应实体需要取数的公式字段
   *
   * @param entityNum
   * @return
   */
  private Map<String, String> getSupplyQtyFormulaMap(String entityNum) {
    // This list must stay in step with getSupplyQtySelector, or formula results would target
    // columns that were never selected.
    BalanceInventoryScheme balanceScheme = ctx.getScheme();
    SupplyModel supplyModel = balanceScheme.getSupplyModel();

    List<String> fields = new ArrayList<>();
    fields.add("entryentity.billentryid");
    fields.add("entryentity.usablebaseqty");
    fields.add("entryentity.qty");
    fields.add("entryentity.assitqty");

    InvDimensionInfo invDimensionInfo = balanceScheme.getInvDimensionInfo();
    if (invDimensionInfo != null) {
      List<String> supplyFields = invDimensionInfo.getSupplyFields();
      for (String supplyField : supplyFields) {
        fields.add(supplyField);
      }
    }

    return supplyModel.getFieldFormulaMap(entityNum, fields.toArray(new String[0]));
  }

}
