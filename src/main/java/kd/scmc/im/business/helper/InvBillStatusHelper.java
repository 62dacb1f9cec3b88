/*
 * Checks one owner's inventory bills within a booking period and reports problems as a map. It
 * finds bills that are not audited, bills still saved or submitted, bills whose inter-org
 * settlement state matches a requested one, and outsourced receipt bills with unreversed
 * quantities. The bill forms to check and each form's owner field come from dynamic account data
 * source mappings. For each form one query is built; the queries are unioned and regrouped into a
 * map from form key to a set of bill ids. The saved/submitted check can also move book dates to
 * the period boundary, and the settlement check hands the ids to the ism SettleBillService.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.consts.InvBalanceConst;
import kd.scmc.im.enums.StatusEnum;
import kd.scmc.im.utils.ArrayUtils;
import kd.scmc.im.utils.DateUtils;
import kd.scmc.im.utils.QFBuilder;

/**
 * 检查业务单据
 */
public class InvBillStatusHelper {

  //动态账簿ID
  private static final Long ACC_ID = 544603717274490880L;

  //单据标识与单据类型编码的映射
  private static final Map<String, String> mdcBillTypeMap = InvBalanceConst.getMdcBillTypeMap();

  // 单据标识对应的单据表名
  private static final Map<String, String> IMBillTableMap = InvBalanceConst.getIMBillTableMap();

  //业务领域字段
  private static final String BIZ_DOMAIN = "biztype.domain";

  //非虚拟单据
  private static final String NOT_VIRTUAL_BILL = "0";

  //未结算状态
  private static final String NO_SETTLE_STATUS = "A";
  //未结算结果标识
  private static final String NO_SETTLE_MSG = "nosettle";

  //结算失败状态
  private static final String SETTLE_FAIL_STATUS = "B";

  //结算失败结果标识
  private static final String SETTLE_FAIL_MSG = "settlefail";

  /**
   * Value of the isUpdate entry in checkBizBillStatus's queryInfo that turns on the book-date
   * rewrite in updateBookDate.
   */
  private static final String updateBookDate = "1";

  /**
   * 获取未审核的单据编码
   *
   * @param ownerID   货主
   * @param beginDate 开始时间
   * @param endDate   截止时间
   * @return 单据名称与逗号分隔的未审核单据编号
   */
  public static Map<String, String> getUnAuditBill(Long ownerID, Date beginDate, Date endDate) {
    // Keys are localized bill display names, not form keys, so data sources whose bills share a
    // name are merged into one entry.
    Map<String, Set<String>> unAuditBillsMap = new HashMap<>(16);
    QFBuilder qfBuilder = new QFBuilder();
    // This filter is shared by every form query: any status except audited, biztime strictly after
    // beginDate (left out when beginDate is null), and before the start of the day after endDate.
    qfBuilder.add("billstatus", "!=", StatusEnum.AUDIT.getValue());
    if (null != beginDate) {
      qfBuilder.add("biztime", ">", beginDate);
    }
    // The upper bound is the start of the next day, so "<" keeps the whole end day. For example,
    // an endDate at 14:00 on day D becomes 00:00 on day D+1.
    Date closeDate = DateUtils.getDayStartTime(DateUtils.addOneDay(endDate));
    qfBuilder.add("biztime", "<", closeDate);
    // Each data source of the fixed dynamic account gives a source bill form and a field mapping
    // from bill fields to account fields.
    DynamicObject[] dsDycs = AccCacheHelper.getDynDS(ACC_ID);
    // The label lets the inner loop jump to the next data source after the first owner mapping has
    // been queried, whether or not it found bills. So at most one owner field is used per data
    // source.
    label:
    for (DynamicObject dsDyc : dsDycs) {
      DynamicObject billDyc = dsDyc.getDynamicObject("srcbill");
      if (billDyc == null) {
        continue;
      }
      String srcBill = billDyc.getString("number");
      //排除初始化单据
      if ("im_initbill".equals(srcBill)) {
        continue;
      }
      String billName = billDyc.getLocaleString("name").getLocaleValue();
      DynamicObjectCollection fieldmapentity = dsDyc.getDynamicObjectCollection("mappingentity");
      for (DynamicObject dataModel : fieldmapentity) {
        String acctf = dataModel.getString("targetfield");
        String billf = dataModel.getString("sourcefield");
        // Only a mapping whose target field is owner and whose source field is not blank goes on
        // to build a query.
        if (!"owner".equals(acctf) || !StringUtils.isNotBlank(acctf) || !StringUtils.isNotBlank(billf)) {
          continue;
        }
        // 货主字段在afterentity中时加上分录前缀
        if (billf.contains("afterentity")) {
          // Source fields that lie inside afterentity are reached through the billentry entry, so
          // they need the full path.
          billf = "billentry." + billf;
        }
        QFilter billFilter = new QFilter(billf, "=", ownerID);
        // Forms listed in mdcBillTypeMap are shared forms; only the one bill type number mapped to
        // this form is checked.
        if (mdcBillTypeMap.get(srcBill) != null) {
          billFilter.and("billtype.number", "=", mdcBillTypeMap.get(srcBill));
        }

        DynamicObjectCollection bills = QueryServiceHelper.query(srcBill, "billno",
                ArrayUtils.concatAll(qfBuilder.toArray(), billFilter.toArray()));
        if (bills.isEmpty()) {
          continue label;
        }
        Map<String, DynamicObject> billNoDycMap = ArrayUtils.getDynamicObjectMap("billno",
                bills.toArray(new DynamicObject[0]));
        // Bill numbers are added to an existing set because another data source may already have
        // stored bills under the same display name.
        Set<String> originalBillNos = unAuditBillsMap.get(billName);
        if (originalBillNos != null) {
          originalBillNos.addAll(billNoDycMap.keySet());
          unAuditBillsMap.put(billName, originalBillNos);
        } else {
          unAuditBillsMap.put(billName, new HashSet<>(billNoDycMap.keySet()));
        }
        continue label;
      }
    }

    Map<String, String> unAuditBillNoStrMap = new HashMap<>(16);
    for (Map.Entry<String, Set<String>> item : unAuditBillsMap.entrySet()) {
      // The numbers come out of a HashSet, so their order in the comma-joined string is not fixed.
      unAuditBillNoStrMap.put(item.getKey(), StringUtils.join(item.getValue().toArray(new String[0]), ","));
    }
    return unAuditBillNoStrMap;
  }


  /**
   * 检查单据状态
   *
   * @param queryInfo 货主ownerId,记账开始时间beginDate,记账结束时间endDate,单据状态billStatus,是否更新日期isUpdate
   * @return 单据标识与符合状态的单据id
   */
  public static Map<String, Set<Long>> checkBizBillStatus(Map<String, Object> queryInfo) {
    // A missing key gives null, and a value of another type throws ClassCastException at these
    // casts.
    Long ownerId = (Long) queryInfo.get("ownerId");
    Date beginDate = (Date) queryInfo.get("beginDate");
    Date endDate = (Date) queryInfo.get("endDate");
    String billStatus = (String) queryInfo.get("billStatus");
    String isUpdate = (String) queryInfo.get("isUpdate");
    Map<String, Set<Long>> submitBillIds = new HashMap<>(16);
    // Only the saved and submitted statuses are checked; any other status returns an empty map
    // without querying.
    if (!StatusEnum.SAVE.getValue().equals(billStatus)
            && !StatusEnum.SUBMIT.getValue().equals(billStatus)) {
      return submitBillIds;
    }
    QFBuilder qfBuilder = new QFBuilder();
    qfBuilder.add("billstatus", "=", billStatus);
    if (null != beginDate) {
      qfBuilder.add("bookdate", ">", beginDate);
    }
    // Same next-day boundary as in getUnAuditBill; it is also the date written by updateBookDate.
    Date closeDate = DateUtils.getDayStartTime(DateUtils.addOneDay(endDate));
    qfBuilder.add("bookdate", "<", closeDate);

    // Forms are kept only if they are in the balance bill list and have an owner mapping. Storing
    // them as "form#ownerField" strings in a set makes duplicate mappings collapse into one query.
    List<DymAccDSMappingBill> updateBillFromDymAccDS = DymAccDataSourceHelper
            .getUpdateBillFromDymAccDS(false);
    Set<String> dymAccs = new HashSet<>(updateBillFromDymAccDS.size());
    for (DymAccDSMappingBill dymAccDSMappingBill : updateBillFromDymAccDS) {
      String srcBill = dymAccDSMappingBill.getSrcbill();
      if (!InvBalanceConst.getBalBillList().contains(srcBill)) {
        continue;
      }
      Map<String, String> mapping = dymAccDSMappingBill.getMapping();
      String ownerKey = mapping.get("owner");
      if (StringUtils.isEmpty(ownerKey)) {
        continue;
      }
      // The later split on "#" expects that neither the form key nor the owner field contains that
      // character.
      String billOwnerKey = srcBill + "#" + ownerKey;
      dymAccs.add(billOwnerKey);
    }
    List<OrmInput> allBillOrmInputs = new ArrayList<>(dymAccs.size());
    Set<String> mdcBillSet = mdcBillTypeMap.keySet();
    Map<String, Set<String>> resultBillTypeMap = new HashMap<>(mdcBillSet.size());
    // Loads the bill types of every mdc form from the cache and groups their numbers by form id.
    // The grouped numbers are then used with "in" below, so any type of such a form matches, not
    // only the single mapped number.
    QFilter billTypeFilter = new QFilter("billformid", "in", mdcBillSet);
    Map<Object, DynamicObject> billTypeMap = BusinessDataServiceHelper.loadFromCache("bos_billtype",
            "billformid.id,number", billTypeFilter.toArray());
    if (null != billTypeMap && !billTypeMap.isEmpty()) {
      for (DynamicObject billType : billTypeMap.values()) {
        String billFormId = billType.getString("billformid.id");
        String billTypeNumber = billType.getString("number");
        Set<String> numberSet = resultBillTypeMap.get(billFormId);
        if (null != numberSet) {
          numberSet.add(billTypeNumber);
          resultBillTypeMap.put(billFormId, numberSet);
        } else {
          resultBillTypeMap.put(billFormId, new HashSet<String>(Collections.singletonList(billTypeNumber)));
        }
      }
    }
    for (String billOwnerKey : dymAccs) {

      String[] split = billOwnerKey.split("#");
      String srcBill = split[0];
      String ownerKey = split[1];

      QFilter billFilter = new QFilter(ownerKey, "=", ownerId);
      if (mdcBillTypeMap.get(srcBill) != null) {
        billFilter.and("billtype.number", "in", resultBillTypeMap.get(srcBill));
      }

      MainEntityType entityType = MetadataServiceHelper.getDataEntityType(srcBill);
      // Forms that have an invscheme property are limited to schemes flagged isforwardamount; the
      // initial bill form is never limited this way.
      if (!"im_initbill".equals(srcBill) && entityType.findProperty("invscheme") != null) {
        billFilter.and("invscheme.isforwardamount", "=", true);
      }

      // These three forms can be initial bills. Such bills are left out here, and updateBookDate
      // leaves them out again through fisinitbill.
      if ("im_purinbill".equals(srcBill)
              || "im_saloutbill".equals(srcBill)
              || "im_purreceivebill".equals(srcBill)) {
        billFilter.and("isinitbill", "=", false);
      }

      // Each input selects the same columns, with a constant billkey column that holds the form
      // key. The unioned rows can then be regrouped per form in collectBillIdsByKey.
      OrmInput billOrmInput = new OrmInput(InvBillStatusHelper.class.getName() + "checkBizBillStatus", srcBill,
              "billno, '" + srcBill + "' as billkey, id",
              ArrayUtils.concatAll(qfBuilder.toArray(), billFilter.toArray()));
      allBillOrmInputs.add(billOrmInput);
    }
    collectBillIdsByKey(allBillOrmInputs, submitBillIds);

    // The status test repeats the earlier guard, so in practice only isUpdate decides whether
    // dates are rewritten. The collected ids are returned either way.
    if ((StatusEnum.SUBMIT.getValue().equals(billStatus) || StatusEnum.SAVE.getValue().equals(billStatus))
            && updateBookDate.equals(isUpdate)) {
      updateBookDate(submitBillIds, closeDate);
    }

    return submitBillIds;
  }

  /**
   * 单据结算状态校验接口
   *
   * @param queryInfo 请求值属性，包含货主id，结算状态，开始与结束时间
   * @return 返回不满足状态的单据id
   */
  public static Map<String, Set<Long>> checkBillSettleStatus(Map<String, Object> queryInfo) {
    // settleStatus "A" asks for unsettled bills and "B" for bills whose settlement failed. Any
    // other value gives an empty result, because checkSettleStatus then matches no result tag.
    Long ownerId = (Long) queryInfo.get("ownerId");
    Date beginDate = (Date) queryInfo.get("beginDate");
    Date endDate = (Date) queryInfo.get("endDate");
    String settleStatus = (String) queryInfo.get("settleStatus");
    Map<String, Set<Long>> settleBillMap = new HashMap<>(16);
    // 获取存在结算配置，且找到要结算的单据列表(排除虚拟单据)
    Set<String> settleCfgBill = new HashSet<>(16);
    QFBuilder qfBuilder = new QFBuilder();
    // Only audited bills whose bookdate lies in the period are sent for settlement checks.
    qfBuilder.add("billstatus", "=", StatusEnum.AUDIT.getValue());
    // 默认结算的是已审核的单据
    if (null != beginDate) {
      qfBuilder.add("bookdate", ">", beginDate);
    }
    Date closeDate = DateUtils.getDayStartTime(DateUtils.addOneDay(endDate));
    qfBuilder.add("bookdate", "<", closeDate);
    //排除虚拟单据，业务领域为6的单据除外
    qfBuilder.add(new QFilter("isvirtualbill", "=", NOT_VIRTUAL_BILL).or(BIZ_DOMAIN, "=", "6"));

    //不需要结算的单据
    List<String> excludeBillS = Arrays.asList("im_locationtransfer", "im_assembbill", "im_disassemblebill",
            "im_adjustbill");
    // removeAll works on a copy, so the list returned by InvBalanceConst is left unchanged.
    List<String> balBillList = new ArrayList<>(InvBalanceConst.getBalBillList());
    balBillList.removeAll(excludeBillS);
    QFilter settleFilter = new QFilter("bill", "in", balBillList);
    // Only forms that have an inter-org settlement config are checked; bill_id gives each config's
    // form id.
    Map<Object, DynamicObject> settleCfgMap = BusinessDataServiceHelper.loadFromCache("ism_interorgsettlecfg",
            "bill", settleFilter.toArray());
    // 获取结算配置单据
    for (Map.Entry<Object, DynamicObject> settleCfg : settleCfgMap.entrySet()) {
      DynamicObject settleCfgValue = settleCfg.getValue();
      if (null != settleCfgValue) {
        String formId = settleCfgValue.getString("bill_id");
        settleCfgBill.add(formId);
      }
    }
    //获取动态账簿业务单据
    List<DymAccDSMappingBill> billsFromDymAcc =
            DymAccDataSourceHelper.getUpdateBillFromDymAccDS(false);
    Set<String> dymAccs = new HashSet<>(billsFromDymAcc.size());
    // 保留配有结算配置且映射了货主字段的单据
    for (DymAccDSMappingBill dymAccBill : billsFromDymAcc) {
      String srcBill = dymAccBill.getSrcbill();
      if (!settleCfgBill.contains(srcBill)) {
        continue;
      }
      Map<String, String> mapping = dymAccBill.getMapping();
      String ownerKey = mapping.get("owner");
      if (StringUtils.isEmpty(ownerKey)) {
        continue;
      }
      String billOwnerKey = srcBill + "#" + ownerKey;
      dymAccs.add(billOwnerKey);
    }
    // When no configured form has an owner mapping, an empty map is returned and the ism service
    // is not called.
    if (dymAccs.isEmpty()) {
      return new HashMap<>();
    }

    // 查询动态账簿单据数据
    List<OrmInput> allBillOrmInputs = new ArrayList<>(dymAccs.size());
    for (String billOwnerKey : dymAccs) {
      String[] split = billOwnerKey.split("#");
      String srcBill = split[0];
      String ownerKey = split[1];
      QFilter billFilter = new QFilter(ownerKey, "=", ownerId);
      if (mdcBillTypeMap.get(srcBill) != null) {
        // Unlike checkBizBillStatus, only the one bill type number mapped to the form is matched
        // here.
        billFilter.and("billtype.number", "=", mdcBillTypeMap.get(srcBill));
      }
      OrmInput billOrmInput = new OrmInput(InvBillStatusHelper.class.getName()
              + "checkBillSettleStatus", srcBill, "'" + srcBill + "' as billkey, id",
              ArrayUtils.concatAll(qfBuilder.toArray(), billFilter.toArray()));
      allBillOrmInputs.add(billOrmInput);
    }
    collectBillIdsByKey(allBillOrmInputs, settleBillMap);
    // 调用ISM接口进行结算检验
    return checkSettleStatus(settleBillMap, settleStatus);
  }

  /**
   * Reads the union of the bill inputs and adds each row's id to the set of its billkey.
   */
  private static void collectBillIdsByKey(List<OrmInput> allBillOrmInputs, Map<String, Set<Long>> billIdsByKey) {
    // createDataSet unions all inputs into one DataSet, so every input must give the same column
    // layout.
    Algo algo = Algo.create(InvBillStatusHelper.class.getName());
    DataSet unionDataSet = algo.createDataSet(allBillOrmInputs.toArray(new OrmInput[0]));
    try {
      for (Row row : unionDataSet) {
        String billKey = row.getString("billkey");
        Long billId = row.getLong("id");
        Set<Long> billIds = billIdsByKey.get(billKey);
        if (null == billIds) {
          billIds = new HashSet<>(16);
          billIds.add(billId);
          billIdsByKey.put(billKey, billIds);
        } else {
          billIds.add(billId);
        }
      }
    } finally {
      // Closing the DataSet in finally releases it even when reading a row throws.
      unionDataSet.close();
    }
  }

  /**
   * 结算检验方法
   * @param settleBillMap 需要进行结算检验的单据
   * @param settleStatus 页面需要进行的校验类型
   * @return 结算检查不通过的单据
   */
  private static Map<String, Set<Long>> checkSettleStatus(Map<String, Set<Long>> settleBillMap,
                                                          String settleStatus) {
    // 获取结算检查结果
    Map<String, Set<Long>> checkFailedBillMap = new HashMap<>(16);
    // The service returns a map from a result tag such as nosettle or settlefail to the bill ids
    // carrying that tag; the cast is unchecked.
    @SuppressWarnings("unchecked")
    Map<String, Set<Long>> settleResultMap = (Map<String, Set<Long>>) DispatchServiceHelper.invokeBizService(
            "scmc", "ism", "SettleBillService", "validateSettle", new Object[] { settleBillMap });
    // settleResultMap结构为  key:校验结果标识 , value : Set<Long> 对应的单据id
    for (Map.Entry<String, Set<Long>> settleResult : settleResultMap.entrySet()) {
      String settleMsg = settleResult.getKey();
      // A tag counts only if it matches the requested status: "A" pairs with nosettle and "B"
      // pairs with settlefail. Since tags are map keys, at most one entry passes.
      boolean noSettle = NO_SETTLE_STATUS.equals(settleStatus) && NO_SETTLE_MSG.equals(settleMsg);
      boolean settleFail =
              SETTLE_FAIL_STATUS.equals(settleStatus) && SETTLE_FAIL_MSG.equals(
                      settleMsg);
      if (noSettle || settleFail) {
        // 结果中对应校验类型的单据id
        Set<Long> checkFailBillSet = settleResult.getValue();
        for (Map.Entry<String, Set<Long>> billMap : settleBillMap.entrySet()) {
          String formId = billMap.getKey();
          Set<Long> billIds = billMap.getValue();
          Set<Long> failBillIds = new HashSet<>(billIds);
          // This removes the failed ids from settleBillMap's own sets, and failBillIds keeps the
          // intersection. For example, ids {1,2,3} and a result of {2,9} leave the form's set as
          // {1,3} and give failBillIds {2}.
          billIds.removeAll(checkFailBillSet);
          // 保留同时包含在结果中的单据，即检查不通过的单据
          failBillIds.removeAll(billIds);
          if (failBillIds.isEmpty()) {
            continue;
          }
          // Forms with no failing bill get no entry, so an empty map means every checked bill
          // passed.
          checkFailedBillMap.put(formId, failBillIds);
        }
      }
    }
    return checkFailedBillMap;
  }

  /**
   * 将单据记账日期(及按参数的业务日期)更新为关账日期
   *
   * @param submitBillIds 需要更新的单据
   * @param closeDate 关账日期
   */
  private static void updateBookDate(Map<String, Set<Long>> submitBillIds, Date closeDate) {
    // When scmc parameter INV0004 is on, the business date is set to the close date along with the
    // book date.
    DBRoute scmRoute = new DBRoute("scm");
    boolean enableBookEqualsBiz = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0004");
    // Only forms that have a table in IMBillTableMap are updated; other forms in submitBillIds
    // keep their dates.
    for (Map.Entry<String, String> item : IMBillTableMap.entrySet()) {
      String billName = item.getKey();
      String table = item.getValue();
      Set<Long> billIds = submitBillIds.get(billName);
      if (null == billIds || billIds.isEmpty()) {
        continue;
      }
      // The SQL has one placeholder, or two when the business date is also set. The parameter
      // arrays passed below must match that count.
      StringBuilder sqlBuilder = new StringBuilder("update ").append(table).append(" set fbookdate = ? ");
      if (enableBookEqualsBiz) {
        switch (billName) {
          case "im_productinbill":
          case "im_mdc_mftmanuinbill":
          case "im_mdc_mftreturnbill":
            // 这些单据的业务日期字段为fbiztimes
            sqlBuilder.append(", fbiztimes = ? ");
            break;
          default:
            sqlBuilder.append(", fbiztime = ? ");
            break;
        }
      }
      //调整日期时排除初始化单据
      sqlBuilder.append(" where ");
      if ("im_purinbill".equals(billName)
              || "im_saloutbill".equals(billName)
              || "im_purreceivebill".equals(billName)) {
        sqlBuilder.append(" fisinitbill = '0' and ");
      }
      String updateSql = sqlBuilder.toString();
      List<Object> splitIds = new ArrayList<>(16);
      for (Long billId : billIds) {
        splitIds.add(billId);
        // Ids go out in IN lists of at most 1000. For example, 2500 ids run as two full batches in
        // the loop and a last batch of 500 after it.
        if (splitIds.size() == 1000) {
          SqlBuilder sqlbuild = new SqlBuilder();
          if (enableBookEqualsBiz) {
            sqlbuild.append(updateSql, new Object[]{closeDate, closeDate});
          } else {
            sqlbuild.append(updateSql, new Object[]{closeDate});
          }
          sqlbuild.appendIn("fid", splitIds);
          DB.execute(scmRoute, sqlbuild);
          splitIds.clear();
        }
      }
      if (!splitIds.isEmpty()) {
        SqlBuilder sqlbuild = new SqlBuilder();
        if (enableBookEqualsBiz) {
          sqlbuild.append(updateSql, new Object[]{closeDate, closeDate});
        } else {
          sqlbuild.append(updateSql, new Object[]{closeDate});
        }
        sqlbuild.appendIn("fid", splitIds);
        DB.execute(scmRoute, sqlbuild);
      }
    }
  }

  /**
   * 检查外协验收单据的外协未验收数量有没有回冲成功
   * @param startDate 开始时间
   * @param endDate 结束时间
   * @param onwerIds 货主集合
   * @param top 控制数量
   * @return 返回不符合的单据
   */
  public static Map<Long, Map<String, Object>> chechOsPurinBill(Date startDate, Date endDate, List<Long> onwerIds,
                                                                int top) {
    //外协验收单
    QFilter osPurInFilter = new QFilter("billentry.osunverifybaseqty", "!=", BigDecimal.ZERO);
    //物料子类型为M、B、F时才进行校验
    osPurInFilter.and("billentry.subtype", "in", Arrays.asList("M", "B", "F"));
    //记账日期
    osPurInFilter.and("bookdate", ">=", startDate);
    // Both bounds are inclusive and endDate is used as given, unlike the next-day boundary used by
    // the other checks.
    osPurInFilter.and("bookdate", "<=", endDate);
    //已审核
    osPurInFilter.and("billstatus", "=", "C");
    //货主
    osPurInFilter.and("billentry.owner","in",onwerIds);
    //查询外协验收单的信息
    DataSet osPurinDs = QueryServiceHelper.queryDataSet("InvBillStatusHelper.chechOsPurinBill", "im_ospurinbill",
            "id,billno,org", osPurInFilter.toArray(), "", top);
    //存放外协验收单数据
    Map<Long, Map<String, Object>> results = new HashMap<>(16);

    // top caps the number of rows returned. With no sort order, which bills fall inside the cap is
    // not defined.
    try {
      for (Row row : osPurinDs) {
        Long billId = row.getLong("id");
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("billno", row.getString("billno"));
        resultMap.put("org", row.getLong("org"));
        // Results are keyed by bill id, so a bill that comes back on more than one row keeps a
        // single entry.
        results.put(billId, resultMap);
      }
    } finally {
      osPurinDs.close();
    }
    return results;
  }
}
