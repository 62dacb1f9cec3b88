/*
 * Builds transfer adjustment bills from rows of the real-time inventory balance report. The target
 * bill's enabled add and reduce update rules against the im_inv_realbalance balance supply
 * target-to-source column maps, and each argument map is copied through them onto one "billentry"
 * row and one or more "afterentity" rows. beforeTransfer rejects balance ids holding more free
 * serial numbers than batchSnMaxLimit. createTransferAdjustBill packs rows into one bill per org
 * and starts a new bill when the entry or serial-number limit would be reached. afterSaveBills
 * then writes sbs_billsnrelation records that link the saved entries to those serial numbers.
 * lazyInit loads the rule maps once into fields, and the methods that read them call it first.
 */
package kd.scmc.im.business.adjustbill.service.impl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.IRuleFilter;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FlexProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.adjustbill.AbstractTransferAdjustBillService;
import kd.scmc.im.business.adjustbill.pojo.MapFieldModel;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;

public class RealBalRptTransfer extends AbstractTransferAdjustBillService {
    private static final Log logger = LogFactory.getLog(RealBalRptTransfer.class);

    /** 序列号主档类型 */
    private static final long DEFAULT_MASTERFILETYPEID = 1401417099242528768L;
    
    /**
     * Returned by getSourceFormId as the form these transfers start from.
     */
    public final static String IM_REAL_BAL_RPT = "im_real_bal_rpt";
    
    // 交互模式参数 key
    public static final String ARG_KEY_MODE = "_mode";
    public static final String MODE_OPEN = "open";
    public static final String MODE_UNOPEN = "unopen";
    // 需要清空的字段名集合参数 key（存储的是余额表字段名 balField）
    public static final String ARG_KEY_UNOPEN_FIELDS = "_unopen_fields";
    // 转后批号参数 key
    public static final String ARG_KEY_AFTER_LOTNUM = "_after_lotnum";
    // 转后生产日期参数 key
    public static final String ARG_KEY_AFTER_PRODUCEDATE = "_after_producedate";
    // 转后有效期至参数 key
    public static final String ARG_KEY_AFTER_EXPIRYDATE = "_after_expirydate";
    // 转后辅助属性参数 key
    public static final String ARG_KEY_AFTER_AUXPTY = "_after_auxpty";
    // 转后数量参数 key
    public static final String ARG_KEY_AFTER_QTY = "_after_qty";
    // 转后基本单位数量参数 key
    public static final String ARG_KEY_AFTER_BASE_QTY = "_after_baseqty";
    // 转后辅助单位数量参数 key
    public static final String ARG_KEY_AFTER_QTY_2ND = "_after_qty2nd";
    // 转后多行数据列表参数 key
    public static final String ARG_KEY_AFTER_ROWS = "_after_rows";

    /**
     * Target-to-source column map of the single enabled reduce rule (update type -1). Keys are
     * balance fields and values are billentry fields, which is why mapFields prefixes the values
     * with "billentry.". It stays null until lazyInit succeeds.
     */
    private Map<String, String> reduceRuleMap;
    /**
     * Same kind of map taken from the single enabled add rule (update type 1). Its values are
     * afterentity field names, and its keys are the balance field names used to look up values in
     * the argument maps.
     */
    private Map<String, String> addRuleMap;
    /**
     * Built on the first call to getEntryFieldMapping and reused afterwards.
     */
    private Map<String, String> entryFieldMapping; // 缓存的分录字段映射

    @Override
    public String getSourceFormId() {
        return IM_REAL_BAL_RPT;
    }

    /**
     * A non-null reduceRuleMap marks initialisation as done. Both maps are assigned only after
     * both count checks pass, so after a KDBizException they stay null and the next call retries
     * the lookup.
     */
    private void lazyInit() {
        if (this.reduceRuleMap != null) {
            return;
        }

        // Keeps only rules that are enabled, update the im_inv_realbalance balance, and whose
        // balance table is enabled.
        List<UpdateRule> updateRules = UpdateRuleCache.getUpdateRuleByBill(this.getTargetFormId(), new IRuleFilter() {
            @Override
            public boolean filter(UpdateRule rule) {
                return rule.isEnable() //
                        && rule.getBalanceNo().equals("im_inv_realbalance")
                        && rule.getBalanceTB().isEnable();
            }
        });

        List<UpdateRule> filteredAddRules = updateRules.stream().filter(rule -> rule.getUpdateType() == 1).collect(Collectors.toList());
        // Exactly one add rule must survive the filter. With zero or two enabled add rules the
        // call fails, and the actual count is put into the message.
        if (filteredAddRules.size() != 1) {
            throw new KDBizException(ResManager.loadKDString(
                    "形态转换单到即时库存余额表启用的余额增加更新规则数量错误，实际为%s个，应该为1个",
                    "TransferAdjustBill_5", "scmc-im-business",
                    filteredAddRules.size()));
        }

        List<UpdateRule> filteredReduceRules = updateRules.stream().filter(rule -> rule.getUpdateType() == -1).collect(Collectors.toList());
        // The reduce rule has the same exactly-one requirement, checked only after the add rule
        // passes.
        if (filteredReduceRules.size() != 1) {
            throw new KDBizException(ResManager.loadKDString(
                    "形态转换单到即时库存余额表启用的余额减少更新规则数量错误，实际为%s个，应该为1个",
                    "TransferAdjustBill_6", "scmc-im-business",
                    filteredReduceRules.size()));
        }
        this.reduceRuleMap = filteredReduceRules.get(0).getTargetSrcColMap();
        this.addRuleMap = filteredAddRules.get(0).getTargetSrcColMap();
    }

    @Override
    public List<MapFieldModel> mapFields() {
        this.lazyInit();
        // Each reduce-rule pair becomes one model from the balance field to "billentry." plus the
        // entry field, with an empty third argument. For example, a rule pairing balance field X
        // with entry field Y yields (X, "billentry.Y", "").
        List<MapFieldModel> list = new ArrayList<>(reduceRuleMap.size());
        // 即时库存余额表字段 <-- 形态转换单转出分录字段
        for (Map.Entry<String, String> e : reduceRuleMap.entrySet()) {
            list.add(new MapFieldModel(e.getKey(), "billentry." + e.getValue(), ""));
        }
        return list;
    }

    @Override
    public OperationResult beforeTransfer(List<Map<String, Object>> args) {
        // Only positive Long "id" values are collected. Duplicates collapse in the set, and null
        // or non-positive ids are ignored.
        Set<Long> id = new HashSet<>(args.size());
        for (Map<String, Object> arg : args) {
            Long invaccId = (Long)arg.get("id");// 即时库存balanceid
            if (invaccId != null && invaccId > 0) {
                id.add(invaccId);
            }
        }
        // With no usable id the result is a failure that carries no error info.
        if (id.isEmpty()) {
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            return operationResult;
        }
        // Counts, per balance id, the serial main files whose final audit trail row belongs to a
        // move track currently at that id, that have the fixed master file type and have
        // foccupybillid 0. HAVING keeps only ids above batchSnMaxLimit. With a limit of 1000, an
        // id holding 1001 such serials is returned, while one holding exactly 1000 is not.
        SqlBuilder builder = new SqlBuilder();
        builder.append("select t.fnowinvaccid as nowinvaccid, count(m.fid) as counts ", new Object[0])
                .append(" from t_bd_snmovetrack t join t_bd_snmovetrack_rel r on t.fid = r.ftrackid",
                        new Object[0])
                .append(" join t_bd_snmainfile m on r.fsnmainfileid = m.fid and r.fid = m.ffinalaudittrailid",
                        new Object[0])
                .append(" where m.fmasterfiletypeid = ? ", new Object[] { DEFAULT_MASTERFILETYPEID })
                .appendIn(" and t.fnowinvaccid ", id.toArray())
                .append(" and m.foccupybillid = 0", new Object[0])
                .append(" group by t.fnowinvaccid", new Object[0])
                .append(" having count(m.fid) > ? ", new Object[] { batchSnMaxLimit });

        // The handler maps each returned balance id to its count, so the map holds only the
        // offending ids.
        Map<Long, Integer> invaccidCount =
                (Map<Long, Integer>)DB.query(DBRoute.basedata, builder,
                        new ResultSetHandler<Map<Long, Integer>>() {
                            @Override
                            public Map<Long, Integer> handle(ResultSet rs) throws Exception {
                                Map<Long, Integer> dataList = new HashMap<>(32);
                                while (rs.next()) {
                                    dataList.put(rs.getLong("nowinvaccid"),
                                            rs.getInt("counts"));
                                }
                                return dataList;
                            }
                        });
        // Success is the outcome when no id exceeds the limit.
        OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(true);
        if (!invaccidCount.isEmpty()) {

            // Material names of the offending balance rows are gathered into a set. At most 50 of
            // them, in the set's iteration order, are joined with commas into a single message.
            QFilter filter = new QFilter("id", "in", invaccidCount.keySet());
            try (DataSet realbalanceDs = QueryServiceHelper.queryDataSet("RealBalRptTransfer.queryinvrealbalance1",
                    "im_inv_realbalance", "material.name", filter.toArray(), null);) {
                Set<String> name = new HashSet<>();
                for (Row d : realbalanceDs) {
                    name.add(d.getString("material.name"));
                }
                String msg = ResManager.loadKDString("物料：%1$s。超过%2$s个序列号。",
                        "TransferAdjustBill_4", "scmc-im-business",
                        name.stream().limit(50).collect(Collectors.joining(",")),
                        batchSnMaxLimit);
                operationResult = new OperationResult();
                operationResult.setSuccess(false);
                // The same message is attached once per offending balance id, with that id as the
                // error's pk value.
                for (Entry<Long, Integer> entry : invaccidCount.entrySet()) {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setMessage(msg);
                    operateErrorInfo.setPkValue(entry.getKey());
                    operationResult.addErrorInfo(operateErrorInfo);
                }
            }
        }

        return operationResult;
    }

    @Override
    public DynamicObject[] createTransferAdjustBill(List<Map<String, Object>> args) {
        // Returns null, not an empty array, when args is null or empty or when no argument has a
        // positive id.
        if (args == null || args.isEmpty()) {
            return null;
        }
        // The ordered id set is used only to query serial-number counts for all rows at once.
        Set<Long> id = new LinkedHashSet<>(args.size());
        for (Map<String, Object> arg : args) {
            Long invaccId = (Long)arg.get("id");// 即时库存balanceid
            if (invaccId != null && invaccId > 0) {
                id.add(invaccId);
            }
        }
        if (id.isEmpty()) {
            return null;
        }
        this.lazyInit();

        // 1. 收集物料主数据ID（从args中提取）
        Map<Long, Set<Long>> orgid_materialid = new HashMap<>(8);
        // Groups material master ids by org so inventory info can be loaded with one query per
        // org. Rows with a non-Long or non-positive org or material are skipped here.
        for (Map<String, Object> arg : args) {
            Object orgVal = arg.get("org");
            Object matVal = arg.get("material");
            Long orgId = orgVal instanceof Long ? (Long)orgVal : null;
            Long matId = matVal instanceof Long ? (Long)matVal : null;
            if (orgId != null && orgId > 0 && matId != null && matId > 0) {
                orgid_materialid.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(matId);
            }
        }
        // 2. 查询物料库存信息
        Map<Long, DynamicObject> materialMasterId2InvInfo = new HashMap<>(args.size() * 2);
        // Each org's query combines that org's base-data filter for bd_materialinventoryinfo with
        // the master ids. The results are keyed by the master id's "id", which is the key
        // addEntryFromArg and setAfterMaterial look up.
        for (Entry<Long, Set<Long>> entry : orgid_materialid.entrySet()) {
            Long orgId = entry.getKey();
            Set<Long> matIds = entry.getValue();

            QFilter baseDataFilter =
                    BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId);

            QFilter matFilter = new QFilter("masterid", "in", matIds).and(baseDataFilter);
            Map<Object, DynamicObject> invInfoMap = BusinessDataServiceHelper
                    .loadFromCache("bd_materialinventoryinfo", matFilter.toArray());
            for (DynamicObject invInfo : invInfoMap.values()) {
                DynamicObject masterObj = invInfo.getDynamicObject("masterid");
                if (masterObj != null) {
                    materialMasterId2InvInfo.put(masterObj.getLong("id"), invInfo);
                }
            }
        }
        // Unlike beforeTransfer this query has no HAVING, so it returns counts for every id that
        // has serials. Ids with none are absent and count as 0 below.
        Map<Long, Integer> invaccid_count = this.getSnNumberCountByInvaccid(id);
        // 3. 按org生成单据并添加分录，超过分录数或序列号数上限时另起新单
        Map<Long, DynamicObject> orgBillMap = new LinkedHashMap<>(args.size() * 2);
        Map<Long, Integer> orgSnCountMap = new LinkedHashMap<>(args.size() * 2); // 缓存每个org的序列号累计数量
        List<DynamicObject> result = new ArrayList<>(args.size());
        // Rows with a missing or non-positive org are dropped and produce no entry. Each other row
        // becomes exactly one billentry in the open bill for its org.
        for (Map<String, Object> arg : args) {
            Object orgVal = arg.get("org");
            if (!(orgVal instanceof Long) || (Long)orgVal <= 0) {
                continue;
            }
            Long orgId = (Long)orgVal;
            Long invaccId = (Long)arg.get("id");
            int snCount = invaccId != null
                    ? invaccid_count.getOrDefault(invaccId, 0) : 0;
            DynamicObject bill = orgBillMap.get(orgId);
            if (bill != null) {
                DynamicObjectCollection billentry =
                        bill.getDynamicObjectCollection("billentry");
                int currentSnCount = orgSnCountMap.getOrDefault(orgId, 0);
                // The open bill is closed before adding the row once it already has
                // oneBillGroupEntries entries, or once its running serial count plus this row's
                // count reaches batchSnMaxLimit. With a limit of 1000, a bill at 600 meets a row
                // of 400: 1000 >= 1000, so the row starts a new bill.
                boolean isOverLimit = billentry.size() >= oneBillGroupEntries
                        || (currentSnCount + snCount >= batchSnMaxLimit);
                if (isOverLimit) {
                    // Closed bills enter the result in closing order. The check applies only to an
                    // existing bill, so a single row whose own count reaches the limit still goes
                    // into a fresh bill.
                    result.add(bill);
                    orgBillMap.remove(orgId);
                    orgSnCountMap.remove(orgId);
                    bill = null;
                }
            }
            if (bill == null) {
                // A new bill gets its head from initBillHead and a running serial count of 0,
                // which the addition after addEntryFromArg then raises.
                bill = BusinessDataServiceHelper.newDynamicObject(getTargetFormId());
                initBillHead(bill, orgId);
                orgBillMap.put(orgId, bill);
                orgSnCountMap.put(orgId, 0);
            }

            // 添加分录
            addEntryFromArg(bill, arg, materialMasterId2InvInfo);

            // 累加序列号数量
            orgSnCountMap.put(orgId,
                    orgSnCountMap.getOrDefault(orgId, 0) + snCount);
        }
        // Bills still open are appended after all closed ones, in the map's insertion order. An
        // org whose bill was closed and reopened moves to the end of that order.
        result.addAll(orgBillMap.values());
        // seq is renumbered from 1 for the entries of each bill and, separately, for the after
        // rows of each entry.
        for (DynamicObject dynamicObject : result) {
            DynamicObjectCollection billentry = dynamicObject.getDynamicObjectCollection("billentry");
            int i = 1;
            for (DynamicObject beforObj : billentry) {
                beforObj.set("seq", i++);
                DynamicObjectCollection afterentity = beforObj.getDynamicObjectCollection("afterentity");
                int j = 1;
                for (DynamicObject afterObj : afterentity) {
                    afterObj.set("seq", j++);
                }
            }
        }

        // 4. 保存数据前处理
        boolean isBaseUtilUpdInv = SupplyChainParameterHelper.isEnableScmParam("INV0009");
        // These copies run after all rule mapping, so they overwrite whatever unit and qty values
        // the rules copied from the arguments.
        if (isBaseUtilUpdInv) {
            // 按基本单位更新库存时,将基本单位、基本数量赋值到主要单位、主要数量上
            for (DynamicObject dynamicObject : result) {
                DynamicObjectCollection billEntries = dynamicObject.getDynamicObjectCollection("billentry");
                for (DynamicObject beforeEntry : billEntries) {
                    // 转出分录-赋值主单位
                    beforeEntry.set("unit", beforeEntry.get("baseunit"));
                    beforeEntry.set("qty", beforeEntry.get("baseqty"));
                    DynamicObjectCollection afterEntries = beforeEntry.getDynamicObjectCollection("afterentity");
                    for (DynamicObject afterEntry : afterEntries) {
                        // 转入分录-赋值主单位
                        afterEntry.set("unit1", afterEntry.get("baseunit1"));
                        afterEntry.set("qty1", afterEntry.get("baseqty1"));
                    }
                }
            }
        }
        // Bill numbers are requested for all bills in one call and matched to result by list
        // position. A null or empty number leaves that bill's billno unset.
        List<String> billNos = CodeRuleServiceHelper.getNumbers(getTargetFormId(), result);
        for (int i = 0; i < result.size(); i++) {
            String billno = billNos.get(i);
            if (billno == null || billno.isEmpty()) {
                continue;
            }
            result.get(i).set("billno", billno);
        }
        // The bills are only built here, and no save call is made in this method.
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * 初始化单据头字段
     */
    private void initBillHead(DynamicObject obj, Long orgId) {
        // 添加ID
        obj.set("id", DB.genGlobalLongId());
        // 单据来源类型
        obj.set("billcretype", "2");
        // Every bill gets a fresh global id, status "A", the fixed bill type and business type
        // ids, and the current user as creator, modifier and last updater. Each new Date() is
        // taken separately, so the head timestamps can differ slightly.
        obj.set("org_id", orgId);
        obj.set("billstatus", "A");
        obj.set("billtype_id", 721675267608688640L);
        obj.set("biztime", new Date());
        obj.set("bookdate", new Date());
        // 单据业务类型
        obj.set("biztype_id", 688869896687512576L);
        obj.set("comment",
                ResManager.loadKDString("中途启用批号生成",
                        "TransferAdjustBill_1", "scmc-im-business"));
        obj.set("creator", UserServiceHelper.getCurrentUser("id"));
        obj.set("createtime", new Date());
        obj.set("modifier", UserServiceHelper.getCurrentUser("id"));
        obj.set("modifytime", new Date());
        obj.set("lastupdateuser", UserServiceHelper.getCurrentUser("id"));
        obj.set("lastupdatetime", new Date());
    }

    /**
     * 从入参构建单据分录及转化后分录数据
     */
    private void addEntryFromArg(DynamicObject obj, Map<String, Object> arg,
            Map<Long, DynamicObject> materialMasterId2InvInfo) {

        // Needed here because overrideAfterEntryFromBillRow reads addRuleMap without initialising
        // it.
        this.lazyInit();

        // The value is cast to String, so the mode must be passed as a String or be absent.
        String mode = (String)arg.get(ARG_KEY_MODE);
        boolean isOpen = MODE_OPEN.equals(mode);
        boolean isUnopen = MODE_UNOPEN.equals(mode);

        DynamicObjectCollection billentry =
                obj.getDynamicObjectCollection("billentry");
        // One billentry is added per argument map. Each reduce-rule field is filled from the
        // argument value under its balance field name, and setEntryField skips fields the entry
        // type lacks and null values.
        DynamicObject entryObj = billentry.addNew();
        // 转出分录--赋值基本信息
        for (Entry<String, String> e : reduceRuleMap.entrySet()) {
            String balField = e.getKey();
            String entryField = e.getValue();
            this.setEntryField(entryObj, entryField, balField, arg);
        }
        DynamicObjectCollection afterentity =
                entryObj.getDynamicObjectCollection("afterentity");
        // 模式分发：
        // - open：每个 _after_rows 行生成一条转入分录，先用 arg 填充，再用该行覆盖批号/生产日期/有效期至/辅助属性/数量；
        // - unopen：_unopen_fields 中的字段（未传时为批号/生产日期/有效期至/辅助属性）清空，其余字段用 arg 填充；
        // - 其他：用 arg 填充
        // 最后统一回填 material1
        if (isOpen) {
            @SuppressWarnings("unchecked")
            List<DynamicObject> afterRows = (List<DynamicObject>)arg.get(ARG_KEY_AFTER_ROWS);
            // Open mode with a null or empty row list falls back to a single after row filled from
            // the argument map, the same as the default branch.
            if (afterRows != null && !afterRows.isEmpty()) {
                for (DynamicObject billEntryRow : afterRows) {
                    DynamicObject afterObj = afterentity.addNew();
                    // 先用 arg 填充 addRuleMap 对应字段
                    for (Entry<String, String> e : addRuleMap.entrySet()) {
                        // The order of writes matters: argument values first, then the row's
                        // values override them, then material1. Later writes win, so reordering
                        // these calls changes which source prevails.
                        setEntryField(afterObj, e.getValue(), e.getKey(), arg);
                    }
                    // 再用这一行覆盖转后相关字段
                    this.overrideAfterEntryFromBillRow(afterObj, billEntryRow);
                    // 最后用 material master ID 查找库存货品档案覆盖 material1
                    this.setAfterMaterial(afterObj, arg, materialMasterId2InvInfo);
                }
            } else {
                // _after_rows 为空时，按 arg 默认映射生成一条转入分录
                DynamicObject afterObj = afterentity.addNew();
                for (Entry<String, String> e : addRuleMap.entrySet()) {
                    this.setEntryField(afterObj, e.getValue(), e.getKey(), arg);
                }
                this.setAfterMaterial(afterObj, arg, materialMasterId2InvInfo);
            }
        } else if (isUnopen) {
            @SuppressWarnings("unchecked")
            Set<String> unopenFields = (Set<String>)arg.get(ARG_KEY_UNOPEN_FIELDS);
            DynamicObject afterObj = afterentity.addNew();
            // 遍历 addRuleMap 的所有字段，需清空的字段置空，其他字段继承
            for (Entry<String, String> e : addRuleMap.entrySet()) {
                String balField = e.getKey();
                String afterField = e.getValue();
                // With an unopen set present, only its balance fields are cleared, and an empty
                // set clears nothing. Without the set the four default fields are cleared. For
                // example, a set holding only "lotnum" nulls the lot field while the production
                // date is still copied from the argument map.
                boolean shouldClear = unopenFields != null
                        ? unopenFields.contains(balField)
                        : ("lotnum".equals(balField) || "producedate".equals(balField)
                           || "expirydate".equals(balField) || "auxpty".equals(balField));
                if (shouldClear) {
                    // 只对业务模型里真实存在的字段执行置空，不存在的字段跳过
                    Object prop = afterObj.getDynamicObjectType().getProperty(afterField);
                    if (prop != null) {
                        afterObj.set(afterField, null);
                    }
                } else {
                    this.setEntryField(afterObj, afterField, balField, arg);
                }
            }
            // material1 赋值
            this.setAfterMaterial(afterObj, arg, materialMasterId2InvInfo);
        } else {
            // 其他模式：转入分录按 arg 默认映射填充
            DynamicObject afterObj = afterentity.addNew();
            for (Entry<String, String> e : addRuleMap.entrySet()) {
                this.setEntryField(afterObj, e.getValue(), e.getKey(), arg);
            }
            this.setAfterMaterial(afterObj, arg, materialMasterId2InvInfo);
        }

        // 设置转出分录的 material
        Object materialVal = arg.get("material");
        Long materialMasterId = materialVal instanceof Long ? (Long)materialVal : null;
        if (materialMasterId != null && materialMasterId > 0) {
            DynamicObject invInfo = materialMasterId2InvInfo.get(materialMasterId);
            if (invInfo != null
                    && entryObj.getDynamicObjectType().getProperty("material") != null) {
                entryObj.set("material", invInfo);
            }
        }

        // 设置转出分录的来源即时库存 invaccid
        Object invaccIdVal = arg.get("nowinvaccid");
        if (invaccIdVal == null) {
            // 未传 nowinvaccid 时取即时库存 id
            invaccIdVal = arg.get("id");
        }
        if (invaccIdVal != null) {
            String invaccidEntryField = reduceRuleMap.get("nowinvaccid");
            if (invaccidEntryField == null) {
                invaccidEntryField = "invaccid";
            }
            if (entryObj.getDynamicObjectType().getProperty(invaccidEntryField) != null) {
                entryObj.set(invaccidEntryField, invaccIdVal);
            }
        }
    }

    /**
     * 用单行数据 (DynamicObject) 覆盖转后字段。
     * 字段对应关系（行字段名 → addRuleMap 左侧字段）：
     * <ul>
     *   <li>realballot → lotnum</li>
     *   <li>realbalproducedate → producedate</li>
     *   <li>realbalexpirydate → expirydate</li>
     *   <li>realbalauxpty → auxpty</li>
     *   <li>qty → qty</li>
     *   <li>baseqty → baseqty</li>
     *   <li>qty2nd → qty2nd</li>
     * </ul>
     * 数量字段仅在行中该字段非 null 时覆盖，保留 setEntryField 已从 arg 填充的默认值。
     */
    private void overrideAfterEntryFromBillRow(DynamicObject afterObj, DynamicObject billEntryRow) {
        // Lot number, production date, expiry date and auxiliary property are overwritten even
        // when the row value is null, which clears values copied from the argument map. Quantities
        // are overwritten only when non-null. Any field is skipped when addRuleMap lacks the
        // balance key or the after-row type lacks the mapped property.
        String afterLotnumField = addRuleMap.get("lotnum");
        if (afterLotnumField != null
                && afterObj.getDynamicObjectType().getProperty(afterLotnumField) != null) {
            afterObj.set(afterLotnumField, billEntryRow.get("realballot"));
        }
        String afterProducedateField = addRuleMap.get("producedate");
        if (afterProducedateField != null
                && afterObj.getDynamicObjectType().getProperty(afterProducedateField) != null) {
            // Read with getDate, and the auxiliary property below with getDynamicObject, so the
            // row's fields must hold those types.
            afterObj.set(afterProducedateField, billEntryRow.getDate("realbalproducedate"));
        }
        String afterExpirydateField = addRuleMap.get("expirydate");
        if (afterExpirydateField != null
                && afterObj.getDynamicObjectType().getProperty(afterExpirydateField) != null) {
            afterObj.set(afterExpirydateField, billEntryRow.getDate("realbalexpirydate"));
        }
        String afterAuxptyField = addRuleMap.get("auxpty");
        if (afterAuxptyField != null
                && afterObj.getDynamicObjectType().getProperty(afterAuxptyField) != null) {
            afterObj.set(afterAuxptyField, billEntryRow.getDynamicObject("realbalauxpty"));
        }
        String afterQtyField = addRuleMap.get("qty");
        if (afterQtyField != null
                && afterObj.getDynamicObjectType().getProperty(afterQtyField) != null) {
            Object val = billEntryRow.get("qty");
            if (val != null) {
                afterObj.set(afterQtyField, val);
            }
        }
        String afterBaseqtyField = addRuleMap.get("baseqty");
        if (afterBaseqtyField != null
                && afterObj.getDynamicObjectType().getProperty(afterBaseqtyField) != null) {
            Object val = billEntryRow.get("baseqty");
            if (val != null) {
                afterObj.set(afterBaseqtyField, val);
            }
        }
        String afterQty2ndField = addRuleMap.get("qty2nd");
        if (afterQty2ndField != null
                && afterObj.getDynamicObjectType().getProperty(afterQty2ndField) != null) {
            Object val = billEntryRow.get("qty2nd");
            if (val != null) {
                afterObj.set(afterQty2ndField, val);
            }
        }
    }

    /**
     * 为 afterObj 的 material1 字段赋值
     * <p>
     * 用 arg 中的物料主数据 ID 作为 key，从预加载的 materialMasterId2InvInfo 中查出库存货品档案，
     * 直接 set 到 afterObj 的 material1 字段。
     *
     * @param afterObj                afterentity 行
     * @param arg                     入参 Map
     * @param materialMasterId2InvInfo 库存货品档案映射（key 为物料主数据 ID）
     */
    private void setAfterMaterial(DynamicObject afterObj, Map<String, Object> arg,
                                  Map<Long, DynamicObject> materialMasterId2InvInfo) {
        // Uses the same master-id key as the map built in createTransferAdjustBill. A missing or
        // non-positive id, a missing inventory info, or a missing material1 property leaves the
        // value written by the add rule in place.
        Object materialVal = arg.get("material");
        Long materialMasterId = materialVal instanceof Long ? (Long)materialVal : null;
        if (materialMasterId == null || materialMasterId <= 0) {
            return;
        }
        DynamicObject invInfo = materialMasterId2InvInfo.get(materialMasterId);
        if (invInfo != null
                && afterObj.getDynamicObjectType().getProperty("material1") != null) {
            afterObj.set("material1", invInfo);
        }
    }

    /**
     * 通用字段赋值方法 - 根据字段类型和值自动选择正确的set方式
     * <p>
     * 处理逻辑：
     * 1. 字段不存在或值为null，跳过设置
     * 2. 弹性域字段的值为Long时设置为 字段名_id，值不大于0则跳过
     * 3. 其他情况直接设置
     */
    private void setEntryField(DynamicObject entryObj, String entryField, String balField, Map<String, Object> arg) {
        // 检查字段是否存在
        Object prop = entryObj.getDynamicObjectType().getProperty(entryField);
        // A field absent from the target type is skipped silently, so a rule that names fields the
        // bill model lacks does not fail.
        if (prop == null) {
            return;
        }

        // 获取值
        Object val = arg.get(balField);
        if (val == null) {
            return;  // 值为null则跳过
        }

        // 根据字段类型设置值
        if (prop instanceof FlexProp) {
            // 弹性域字段按 _id 形式设置
            if (val instanceof Long) {
                long itemId = (Long)val;
                if (itemId <= 0) {
                    return;
                }
                entryObj.set(entryField + "_id", val);
            } else {
                // 值不是Long类型，直接设置
                entryObj.set(entryField, val);
            }
        } else {
            // 普通字段直接设置
            entryObj.set(entryField, val);
        }
    }

    /**
     * 根据invaccid批量查询序列号数量
     * @param id 影响余额表ID
     * @return Map<invaccid, 序列号数量>
     */
    private Map<Long, Integer> getSnNumberCountByInvaccid(Set<Long> id) {
        // Uses the same joins and filters as beforeTransfer's count query but without HAVING.
        // Every id with free serials of the fixed master file type is returned, and ids without
        // any are absent.
        SqlBuilder builder = new SqlBuilder();
        builder.append("select t.fnowinvaccid as nowinvaccid, count(m.fid) as counts ", new Object[0])
                .append(" from t_bd_snmovetrack t join t_bd_snmovetrack_rel r on t.fid = r.ftrackid",
                        new Object[0])
                .append(" join t_bd_snmainfile m on r.fsnmainfileid = m.fid and r.fid = m.ffinalaudittrailid",
                        new Object[0])
                .append(" where m.fmasterfiletypeid = ? ", new Object[] { DEFAULT_MASTERFILETYPEID })
                .appendIn(" and t.fnowinvaccid ", id.toArray())
                .append(" and m.foccupybillid = 0", new Object[0])
                .append(" group by t.fnowinvaccid", new Object[0]);
        return (Map<Long, Integer>)DB.query(DBRoute.basedata, builder,
                        new ResultSetHandler<Map<Long, Integer>>() {
                            @Override
                            public Map<Long, Integer> handle(ResultSet rs) throws Exception {
                                Map<Long, Integer> dataList = new HashMap<>(32);
                                while (rs.next()) {
                                    dataList.put(rs.getLong("nowinvaccid"),
                                            rs.getInt("counts"));
                                }
                                return dataList;
                            }
                        });
    }

    /**
     * Merges bills of the same org, taken from each bill's "org" id, into the first bill met for
     * that org. A merge is refused when the combined entry count, or the combined serial count
     * summed over each entry's "invaccid", reaches its limit.
     */
    private List<DynamicObject> groupDynamicObject(List<DynamicObject> data, Map<Long, Integer> invaccid_count) {
        List<DynamicObject> result = new ArrayList<>(data.size());
        Map<Long, DynamicObject> tempMap = new HashMap<>(data.size() * 2);
        for (int i = 0; i < data.size(); i++) {
            DynamicObject object = data.get(i);
            Long org = object.getDynamicObject("org").getLong("id");
            DynamicObject adjustBill = tempMap.get(org);
            if (adjustBill == null) {
                tempMap.put(org, object);
            } else {
                DynamicObjectCollection billentry = adjustBill.getDynamicObjectCollection("billentry");
                DynamicObjectCollection billentry_toadd = object.getDynamicObjectCollection("billentry");
                // The serial count is computed only when the entry limit is not already reached.
                boolean isOverLimit = billentry.size() + billentry_toadd.size() >= oneBillGroupEntries;
                if (!isOverLimit) {
                    int snCount = 0;
                    for (DynamicObject dynamicObject : billentry) {
                        long invaccid = dynamicObject.getLong("invaccid");
                        snCount +=
                                invaccid_count.get(invaccid) == null ? 0
                                        : invaccid_count.get(invaccid);
                    }
                    for (DynamicObject dynamicObject : billentry_toadd) {
                        long invaccid = dynamicObject.getLong("invaccid");
                        snCount +=
                                invaccid_count.get(invaccid) == null ? 0
                                        : invaccid_count.get(invaccid);
                    }

                    isOverLimit = snCount >= batchSnMaxLimit;
                }
                if (isOverLimit) {
                    result.add(adjustBill);
                    tempMap.remove(org);
                    // After a refused merge the held bill is flushed to the result and i is
                    // decremented, so the same bill is processed again and becomes the new held
                    // bill for its org. For example, with an entry limit of 5, a held bill of 3
                    // entries and an incoming one of 2 gives 3 + 2 >= 5, so the held bill is
                    // emitted and the incoming bill takes its place.
                    i--;
                } else {
                    // A successful merge moves the entries into the held bill, and the merged-in
                    // bill is not added to the result.
                    billentry.addAll(billentry_toadd);
                }
            }
        }
        if (!tempMap.isEmpty()) {
            result.addAll(tempMap.values());
        }
        return result;
    }

    /**
     * 获取分录字段映射关系：转出字段 -> 转入字段
     * 取增减两条更新规则中同一余额表字段对应的转出、转入分录字段，
     * 排除：material（由单独方法处理）
     */
    @Override
    protected Map<String, String> getEntryFieldMapping() {
        // Built once and cached. Keys are billentry fields and values are afterentity fields,
        // paired through a balance field present in both rules, except "material". For example, if
        // the reduce rule maps X to A and the add rule maps X to B, the result holds A to B. Order
        // follows reduceRuleMap's iteration.
        if (this.entryFieldMapping == null) {
            this.lazyInit();
            this.entryFieldMapping = new LinkedHashMap<>();
            for (Entry<String, String> entry : reduceRuleMap.entrySet()) {
                String balField = entry.getKey();  // 库存表字段
                String beforeField = entry.getValue();  // 转出分录字段

                // 查找对应的转入分录字段
                String afterField = addRuleMap.get(balField);
                if (afterField != null && !"material".equals(balField)) {
                    // 跳过material，由单独逻辑处理
                    this.entryFieldMapping.put(beforeField, afterField);
                }
            }
        }
        return this.entryFieldMapping;
    }


    /**
     * 根据invaccid批量查询序列号明细
     * @param ids 影响余额表ID集合
     * @return Map<invaccid, List<[snmainfileid, snnumber, invorg]>>
     */
    private Map<Long, List<Object[]>> querySnDetailsByInvaccid(Set<Long> ids) {
        // Uses the same joins and filters as the count queries but returns one row per serial main
        // file. With no ORDER BY, the order of each id's list is whatever the database returns,
        // and that order decides which serials afterSaveBills assigns to which after row.
        SqlBuilder builder = new SqlBuilder();
        builder.append("select m.fid as snmainfileid, m.fnumber as snnumber, t.fnowinvaccid as nowinvaccid, m.fcurinvorg as invorg",
                        new Object[0])
                .append(" from t_bd_snmovetrack t join t_bd_snmovetrack_rel r on t.fid = r.ftrackid", new Object[0])
                .append(" join t_bd_snmainfile m on r.fsnmainfileid = m.fid and r.fid = m.ffinalaudittrailid",
                        new Object[0])
                .append(" where m.fmasterfiletypeid = ? ", new Object[] { DEFAULT_MASTERFILETYPEID })
                .appendIn(" and t.fnowinvaccid ", ids.toArray())
                .append(" and m.foccupybillid = 0", new Object[0]);

        return (Map<Long, List<Object[]>>)DB.query(DBRoute.basedata, builder,
                new ResultSetHandler<Map<Long, List<Object[]>>>() {
                    @Override
                    public Map<Long, List<Object[]>> handle(ResultSet rs) throws Exception {
                        Map<Long, List<Object[]>> result = new HashMap<>(32);
                        while (rs.next()) {
                            Long nowinvaccid = rs.getLong("nowinvaccid");
                            Long snmainfileid = rs.getLong("snmainfileid");
                            String snnumber = rs.getString("snnumber");
                            Long invorg = rs.getLong("invorg");
                            // Each detail array holds the main file id at index 0, the serial
                            // number at 1 and the current inventory org at 2, matching the indices
                            // buildSnRelation reads.
                            result.computeIfAbsent(nowinvaccid, k -> new ArrayList<>())
                                    .add(new Object[]{snmainfileid, snnumber, invorg});
                        }
                        return result;
                    }
                });
    }

    /**
     * 保存完成后的处理：保存单据序列号关联记录
     */
    @Override
    protected void afterSaveBills(DynamicObject[] bills, List<Map<String, Object>> args) {
        // Any exception in the whole body is logged and not rethrown, so a failure here leaves the
        // bills as they are and writes no relation records.
        try {
            // 1. 构建invaccid列表
            this.lazyInit();
            // The balance ids come from the argument maps, not from the bills. Entries whose
            // stored id was not among the arguments therefore find no serial details and are
            // skipped.
            Set<Long> invaccids = new LinkedHashSet<>();
            for (Map<String, Object> arg : args) {
                Long invaccId = (Long)arg.get("id");
                if (invaccId != null && invaccId > 0) {
                    invaccids.add(invaccId);
                }
            }
            if (invaccids.isEmpty()) {
                return;
            }

            // 2. 批量查询序列号明细
            Map<Long, List<Object[]>> snDetailsByInvaccid = this.querySnDetailsByInvaccid(invaccids);
            if (snDetailsByInvaccid.isEmpty()) {
                return;
            }

            // 转出分录上存放即时库存余额表ID的字段，规则未配置时默认为 "invaccid"
            String invaccidField = reduceRuleMap.get("nowinvaccid");
            if (invaccidField == null) {
                invaccidField = "invaccid";
            }

            // 3. 遍历单据和分录，构建序列号关联记录
            List<DynamicObject> snRelationObjs = new ArrayList<>();

            for (DynamicObject bill : bills) {
                DynamicObjectCollection billentries = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : billentries) {
                    Long invaccid = null;
                    try {
                        // If reading the field throws, the warning is logged and invaccid stays
                        // null, so the entry is skipped.
                        invaccid = entry.getLong(invaccidField);
                    } catch (Exception e) {
                        // 字段不存在时记录警告
                        logger.warn("获取转换前分录的invaccid字段[{}]失败", invaccidField, e);
                    }

                    if (invaccid == null || invaccid <= 0) {
                        continue;
                    }

                    List<Object[]> snDetails = snDetailsByInvaccid.get(invaccid);
                    if (snDetails == null || snDetails.isEmpty()) {
                        continue;
                    }
                    // === 转化前序列号关联记录 ===
                    snRelationObjs.add(buildSnRelation(bill, entry, "billentry", "material", "baseunit", "baseqty",
                            snDetails, "2"));

                    // === 转化后序列号关联记录 ===
                    // 多条转化后分录时按 baseqty1 依次分配序列号
                    // 注意：转化后分录的material1已经在addEntryFromArg中设置
                    DynamicObjectCollection afterentities = entry.getDynamicObjectCollection("afterentity");
                    // With zero or one after rows, that single row, if present, is linked to all
                    // of the serials with the flag "1".
                    if (afterentities.size() <= 1) {
                        // 单条转化后分录：所有序列号都关联
                        for (DynamicObject afterEntry : afterentities) {
                            snRelationObjs.add(buildSnRelation(bill, afterEntry, "afterentity",
                                    "material1", "baseunit1", "baseqty1", snDetails, "1"));
                        }
                    } else {
                        // Several after rows share the serials in order, each taking up to its
                        // baseqty1 truncated to an int. For example, with 5 serials and rows of 2,
                        // 2 and 3, the rows get indexes 0-1, 2-3 and 4. Rows after the serials run
                        // out get no record, and serials beyond the total quantity stay unlinked.
                        int snIndex = 0;
                        int totalSnCount = snDetails.size();
                        for (DynamicObject afterEntry : afterentities) {
                            int afterQty = 0;
                            Object qtyObj = afterEntry.get("baseqty1");
                            afterQty = ((java.math.BigDecimal)qtyObj).intValue();
                            int allocCount = Math.min(afterQty, totalSnCount - snIndex);
                            if (allocCount <= 0) {
                                continue;
                            }
                            // subList is a view of snDetails. buildSnRelation copies its contents
                            // into new rows right away, so the view is not kept.
                            List<Object[]> allocatedSnDetails = snDetails.subList(snIndex, snIndex + allocCount);
                            snRelationObjs.add(buildSnRelation(bill, afterEntry, "afterentity",
                                    "material1", "baseunit1", "baseqty1", allocatedSnDetails, "1"));
                            snIndex += allocCount;
                        }
                    }
                }
            }

            // 4. 批量保存序列号关联记录
            if (!snRelationObjs.isEmpty()) {
                // All relation records from every bill are saved in one saveOperate call.
                SaveServiceHelper.saveOperate("sbs_billsnrelation", snRelationObjs.toArray(new DynamicObject[0]), OperateOption.create());
            }

        } catch (Exception e) {
            logger.error("保存单据序列号关联记录失败", e);
        }
    }

    /**
     * 构建单条序列号关联记录
     */
    private DynamicObject buildSnRelation(DynamicObject bill, DynamicObject entry,
                                          String entryKey, String materialField, String unitField, String qtyField,
                                          List<Object[]> snDetails, String srcInvFlu) {
        // The record names this bill and entry both as its own bill and as its source. Material,
        // unit and quantity are read from the field names the caller passes for the entry kind.
        DynamicObject snRelation = BusinessDataServiceHelper.newDynamicObject("sbs_billsnrelation");
        snRelation.set("billtype", this.getTargetFormId());
        snRelation.set("billid", bill.getPkValue());
        snRelation.set("entrykey", entryKey);
        snRelation.set("entryid", entry.getPkValue());
        snRelation.set("srcbilltype", this.getTargetFormId());
        snRelation.set("srcbillid", bill.getPkValue());
        snRelation.set("srcentrykey", entryKey);
        // 上游分录id
        snRelation.set("srcentryid", entry.getPkValue());
        // afterSaveBills passes "2" for billentry records and "1" for afterentity records.
        snRelation.set("srcinvflu", srcInvFlu);

        // 设置从分录获取的字段
        snRelation.set("material", entry.get(materialField));
        snRelation.set("unit", entry.get(unitField));
        snRelation.set("qty", entry.get(qtyField));

        // 序列号明细分录实体
        DynamicObjectCollection snEntrys = snRelation.getDynamicObjectCollection("entryentity");
        // Serial rows are numbered from 1 in the order of the given details.
        int seq = 0;
        for (Object[] snDetail : snDetails) {
            DynamicObject snEntry = snEntrys.addNew();
            snEntry.set("snnumber", snDetail[1]);  // snnumber
            snEntry.set("snmainfileid", snDetail[0]);  // snmainfileid
            snEntry.set("invorg", snDetail[2]);  // invorg (库存组织)
            snEntry.set("handlestatus", "A");  // 处理状态
            seq++;
            snEntry.set("seq", seq);  // 序列号行号
        }
        return snRelation;
    }
}
