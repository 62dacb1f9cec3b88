/*
 * Matches selected bill entry rows against real-time inventory balance rows under each material's
 * outbound rule, and collects shortages. getMatchingResult loads the single enabled query
 * configuration and maps configured inventory columns to bill fields. It validates required
 * fields, loads the outbound rules and reservations, and then handles each selected row: it builds
 * filters, queries and sorts balance rows, and consumes them greedily against the row quantity.
 * Remaining balance quantities are kept per balance id in the page cache, or in
 * remainRecordQtyMapInner without a view, so rows matched earlier reduce what later rows can take.
 * showConfirmIfNeed then turns any remaining shortage into a confirmation dialog.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.helper.BillUnitHelper;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.NoUpdateFieldsAnalysisHelper;
import kd.scmc.im.business.helper.PrecisionAccountHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.scmc.im.business.helper.botp.BOTPLinkHelper;
import kd.scmc.im.business.helper.datactrl.InvBizDataCtrlHelper;
import kd.scmc.im.business.helper.datactrl.WarehouseIsolateResultHandle;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.consts.InvqueryCfgConst;
import kd.scmc.sbs.business.reservation.ReserveHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.scmc.im.extpoint.IInvMatchruleoutExpand;

/**
 * Subclasses supply getEntryValue and fill the protected fields (view, model, selectRows,
 * billDynObj, entriesDynObj, entryTable, remainRecordQtyMapInner) before getMatchingResult runs.
 * The field maps below are filled without being cleared, so anything an earlier call on the same
 * instance put there stays in them.
 */
public abstract class MatchingRuleOutHandler {

    private static final String IMAPP_ID = "=9Q86DR2P+Q";

    /**
     * Name of the configuration's filter entry collection. Each of its rows may hold a
     * header-level pre-filter and an inventory filter, both read by getInvFilters under the two
     * tag keys below.
     */
    public static final String FILTERENTRY = "filterentry";
    // 匹配前过滤条件
    public static final String PREFILTERJSON_TAG = "prefilterjson_tag";
    // 库存过滤条件
    public static final String INVFILTERJSON_TAG = "invfilterjson_tag";

    protected IFormPlugin formPlugin;
    protected IFormView view;
    protected IDataModel model;
    /**
     * Entry row indexes to match. errList, the returned result list and the dialog messages all
     * line up with this list position by position.
     */
    protected List<Integer> selectRows;
    protected DynamicObject billDynObj;
    protected DynamicObjectCollection entriesDynObj;
    protected String formid;
    protected String entry;
    protected String operatekey;
    /**
     * Used only when view is null. It then stands in for the page cache, holding the remaining
     * quantity per balance id across rows, so it must be non-null in that case.
     */
    protected Map<Long, BigDecimal> remainRecordQtyMapInner;

    // 可出库数量字段
    private String proqtyfield;
    // 可出库数量辅助单位字段
    private String proqty2ndfield;
    // 库存不允许修改的字段列表字段
    private String noupdateinvfields;
    // 申请类型字段(单据体字段，含实体编码.字段编码)
    private String requireTypeKey;
    // 单据体表名
    protected String entryTable;
    // 库存组织列
    private String orgCol;
    // 物料列
    private String materialCol;
    // 仓库列
    private String wareHouseCol;
    // 可出库基本数量列对应的单据字段
    private String qtyCol;
    /**
     * Bill field mapped to the configured second quantity column (proqty2ndfield). A row uses it
     * instead of qtyCol when the rule quantity is a second quantity and the material has no
     * auxiliary-property unit, or the row quantity is zero.
     */
    private String qtyCol2nd;
    /**
     * Chosen again for every row in getMatchingResult. getInvAccDataSet (the > 0 filter),
     * getEntryAllInfoListMap and putReturnEntryMap read it, so it must be set before they run for
     * that row.
     */
    private String currentQtyCol;
    // 可出库辅助属性数量列对应的单据字段
    private String dQtyCol;
    // 可出库基本单位列
    private String dUnitCol;
    /**
     * Mapped from "unit2nd" when the rule quantity is a second quantity, otherwise from "unit".
     * buildBalanceFilters compares filter columns against it when parameter INV0009 is on.
     */
    private String unitCol;
    /**
     * Bill field mapped to the inventory "unit" column, set only when proqty2ndfield is
     * configured. It pairs with qtyCol2nd.
     */
    private String unitCol2nd;
    private String currentUnitCol;
    // 可出库基本数量列对应的库存字段key(出库规则出数量字段)
    private String invaccQtyCol;
    /**
     * Inventory column name of proqty2ndfield. It becomes currentInvaccQtyCol on the
     * second-quantity path.
     */
    private String invaccQtyCol2nd;
    private String currentInvaccQtyCol;
    /**
     * Bill field that receives the inventory lot number. When it is set, lot master file values
     * are added to the results after all rows are matched.
     */
    private String lotnumCol;
    // 库存不足时处理规则
    private String matchshortage;
    // 是否保留未全部匹配单据行数据
    private Boolean saveshortagerow;
    // 单据物料是否使用辅助属性单位
    private Boolean materialUseAuxUnit;
    // 是否可出库辅助数量在规则中
    private Boolean isAvbQty2nd;

    // 库存不允许为空字段列表
    private Map<String, String> notNullFields = new HashMap<>();
    // 库存过滤条件字段列表
    private Map<String, String> filterFields = new HashMap<>();
    // 首次出库字段
    private Map<String, String> matchFirstFields = new HashMap<>();
    // 出库规则返回字段列表
    private Map<String, String> updateFields = new LinkedHashMap<>();
    /**
     * Snapshot of updateFields taken after the configuration is parsed. Each row copies it back
     * into updateFields before removing quantity fields, so removals made for one row do not carry
     * into the next.
     */
    private Map<String, String> currentUpdateFields = new LinkedHashMap<>();

    // 匹配结果扩展所需字段表体字段
    private Set<String> handleExpandNeedFields = new HashSet<>();
    // 空转换排序配置
    private Map<Long, String> nulltransCases = new HashMap<>();
    // 自定义转换排序配置
    private Map<Long, String> customtransCases = new HashMap<>();
    // 错误信息集合
    private List<String> errList;
    /**
     * Keyed by material master id. It holds hasAuxptyUnit and unitconvertdir, plus isZero, which
     * every row of that material overwrites before it is read for the same row.
     */
    private Map<Long, Map<String, Object>> materialInfo = new HashMap<>();
    // 预留信息。信息组成：<billentryid,<invaccid, [预留数量， 预留基本数量， 预留辅助数量]>>
    private Map<Long, Map<Long, BigDecimal[]>> reserveInfo = new HashMap<>(16);

    /**
     * Keys that addBalanceSelectorSet does not select from the base query. They are instead taken
     * under aliases from the dataset returned by ReserveHelper.getAvbbaseqty.
     */
    private static final List<String> RESERVE_QTYFIELDS =
        Arrays.asList("avbqty", "avbbaseqty", "avbqty2nd", "lockqty", "lockbaseqty", "lockqty2nd");
    /**
     * Quantity keys that putReturnEntryMap never copies from a balance row. The only exception is
     * the row's current quantity column, which carries the matched quantity.
     */
    private static final List<String> ALL_QTYFIELDS =
        Arrays.asList("avbqty", "avbbaseqty", "avbqty2nd", "qty", "baseqty", "qty2nd");
    /**
     * Prefix for lot tracking columns once they are joined to balance rows. For example, lotnumber
     * is selected as trk_lotnumber, which keeps it apart from the balance's own lotnum.
     */
    private static final String LOTINTRK_PRE = "trk_";
    /**
     * Suffix of computed sort columns. A lot-tracking producedate sorted with null handling
     * becomes trk_producedate_nulltrans, and a custom-ordered balance column becomes its name plus
     * _customtrans.
     */
    private static final String NULLTRANS_SUF = "_nulltrans";
    private static final String CUSTOMTRANS_SUF = "_customtrans";
    /**
     * Placeholder used for a null overall-match value, so that consecutive null values compare
     * equal in the overall-match check.
     */
    private static final String NULL_STR = "**********";
    /**
     * Date bounds that getKsqlLimitValue puts in place of null dates in sort expressions.
     */
    private static final String DATE_MIN_VALUE = "TO_DATE('1970-01-01')";
    private static final String DATE_MAX_VALUE = "TO_DATE('2999-12-31')";
    /**
     * After the left join with summed reserve-balance rows, balances without any get 0 instead of
     * null. This lets calReverseQty add the values to the lock quantities.
     */
    private static final String[] RESERVE_SP_FIELDS = {
            "case when spbaseqty is null then 0 else spbaseqty end as spbaseqty",
            "case when spqty is null then 0 else spqty end as spqty",
            "case when spqty2nd is null then 0 else spqty2nd end as spqty2nd"};
    private static final String FILED_INVID = "invid";

    private static final Log logger = LogFactory.getLog(MatchingRuleOutHandler.class);

    /**
     * These three keys select the one inventory query configuration in getInvQueryCfg.
     */
    protected MatchingRuleOutHandler(String formid, String entry, String operatekey) {
        this.formid = formid;
        this.entry = entry;
        this.operatekey = operatekey;
    }

    /**
     * 获取匹配结果
     *
     * @return
     */
    public List<Map<String, Object>> getMatchingResult() {
        // 获取配置信息
        DynamicObject cfg = getInvQueryCfg(formid, entry, operatekey);
        // 解析配置信息元数据
        extractMapparamFromCfg(cfg);
        // 检查必填字段
        String errMsg = checkNotNullFields();
        // checkNotNullFields stops at the first selected row with an empty required field. The
        // whole run then returns an empty list, with the message shown as a tip or, without a
        // view, logged.
        if (errMsg != null) {
            if (view != null) {
                view.showTipNotification(errMsg);
            } else {
                logger.warn("匹配规则失败：" + errMsg);
            }
            return Collections.emptyList();
        }
        // 获取出库规则信息
        Map<Long, MatchingRuleOutOrder> orderRules = getOrderRules();
        // With a view, no outbound rules means no result. Without a view the run goes on, and
        // every row gets an empty map because orderRules.get returns null.
        if (orderRules.isEmpty() && view != null) {
            return Collections.emptyList();
        }
        // Must run before the row loop, because the balance query for each row reads reserveInfo
        // by entry id. It may also give unsaved entries new ids, which getEntryId(index) then
        // returns.
        initReserveInfo(cfg);
        // Needs the form model. It first fills missing requirement types, then hands the material
        // and no-update field keys to NoUpdateFieldsAnalysisHelper. The per-row values of that
        // field are read again further down to drop fields from filters and results.
        if (StringUtils.isNotEmpty(noupdateinvfields) && model != null) {
            String requireTypeField = null;
            if (!StringUtils.isEmpty(requireTypeKey)) {
                requireTypeField = getPure(requireTypeKey);
            }
            if (!StringUtils.isEmpty(requireTypeField)) {
                updReqTypeByEntry();
            }
            // 设置需要匹配的不参与库存过滤字段
            NoUpdateFieldsAnalysisHelper.setNoUpdateFields(model, entry, getPure(materialCol),
                getPure(noupdateinvfields), requireTypeField);
        }
        // 获取匹配结果扩展所需字段表体字段
        getHandleExpandNeedFields();
        // 复制缓存中的匹配信息
        MatchingRuleOutPageCache.copyMatchInfoPageCache(view);
        // 获取匹配库存过滤条件
        List<QFilter> invFilters = getInvFilters(cfg);
        // 获取表体物料（辅助属性）包含附加属性的信息
        getMaterialInfo(selectRows);
        // One result map per selected row, in selectRows order. A row is an error map, an empty
        // map when its material has no loaded rule, or the full match map.
        List<Map<String, Object>> entryInfoList = new ArrayList<>(selectRows.size());
        for (int i = 0; i < selectRows.size(); i++) {
            int index = selectRows.get(i);
            // Runs for every selected row before that row is matched, using the row index and
            // entry key.
            MatchingRuleOutPageCache.deleteMatchInfoPageCache(index, view, entry);
            String entryErrMsg = errList.get(i);
            if (entryErrMsg != null) {
                entryInfoList.add(Collections.singletonMap("errMsg", entryErrMsg));
            } else {
                // 获取表体行id
                Long entryId = getEntryId(index);
                // 获取库存组织
                DynamicObject org = (DynamicObject)(getEntryValue(orgCol, index));
                Long orgid = (Long)org.getPkValue();
                // 获取物料
                DynamicObject material = (DynamicObject)(getEntryValue(materialCol, index));
                Long masterid = (Long)((DynamicObject)(material.get("masterid"))).getPkValue();
                Long materialmasterid = (Long)(material.getDynamicObject("masterid").getPkValue());
                // 获取出库数量
                BigDecimal inQty = (BigDecimal)(getEntryValue(qtyCol, index));
                // A zero row quantity forces the second-quantity path below when the rule quantity
                // is a second quantity, even for materials with an auxiliary-property unit.
                boolean isZero = BigDecimal.ZERO.compareTo(inQty) == 0;
                materialUseAuxUnit = (Boolean)(materialInfo.get(masterid).get("hasAuxptyUnit"));
                // 处理单据可出库返回字段
                updateFields = new LinkedHashMap<>(currentUpdateFields);
                Map<String, Object> info = materialInfo.get(masterid);
                String unitConvertDir = (String)info.get("unitconvertdir");
                info.put("isZero", isZero);
                // Example: proqtyfield avbqty2nd makes isAvbQty2nd true. A material without an
                // auxiliary-property unit then reads quantity and unit from the second-quantity
                // mapping and stops returning avbqty2nd and qty2nd. With an auxiliary unit and a
                // non-zero quantity, removeUpdateFields decides by conversion direction.
                if (isAvbQty2nd && (!materialUseAuxUnit || isZero)) {
                    currentQtyCol = qtyCol2nd;
                    currentUnitCol = unitCol2nd;
                    currentInvaccQtyCol = invaccQtyCol2nd;
                    updateFields.remove("avbqty2nd");
                    updateFields.remove("qty2nd");
                } else {
                    currentQtyCol = qtyCol;
                    currentUnitCol = unitCol;
                    currentInvaccQtyCol = invaccQtyCol;
                    if (materialUseAuxUnit) {
                        removeUpdateFields(unitConvertDir);
                    }
                }
                // 获取单据此行出库数量
                BigDecimal qty = (BigDecimal)(getEntryValue(currentQtyCol, index));
                // 获取单据行辅助属性出库数量
                BigDecimal dQty = BigDecimal.ZERO;
                // The auxiliary quantity is read only for materials with an auxiliary-property
                // unit. Otherwise it stays zero and is reported with scale 0 when no auxiliary
                // unit is set.
                if (!StringUtils.isEmpty(dQtyCol) && materialUseAuxUnit && getEntryValue(dQtyCol, index) != null) {
                    dQty = (BigDecimal)getEntryValue(dQtyCol, index);
                }
                // 获取单据行单位
                DynamicObject unit = (DynamicObject)(getEntryValue(currentUnitCol, index));
                // 获取单据行辅助单位
                DynamicObject dUnit = null;
                if (materialUseAuxUnit && !StringUtils.isEmpty(dUnitCol) && getEntryValue(dUnitCol, index) != null) {
                    dUnit = (DynamicObject)getEntryValue(dUnitCol, index);
                }
                boolean enableLot = material.getBoolean("enablelot");
                boolean enableShelflifemgr = material.getBoolean("enableshelflifemgr");
                // 获取物料的出库规则
                Long ruleId = 0L;
                // A material without a rule keeps id 0, which getOrderRules never loads, so the
                // row gets an empty map.
                DynamicObject outboundrule = material.getDynamicObject("outboundrule");
                if (outboundrule != null) {
                    ruleId = outboundrule.getLong("id");
                }
                MatchingRuleOutOrder orderRule = orderRules.get(ruleId);
                if (orderRule == null) {
                    entryInfoList.add(Collections.emptyMap());
                } else {
                    // 是否匹配的库存对应的批号基础资料的保质期、生产日期等参与排序。出库规则中含有批号跟踪号排序项并且物料启用保质期或批号
                    boolean includeLotinTrack = orderRule.isIncludeLotinTrack();
                    // Lot tracking rows are queried and joined only when the rule sorts on a lot
                    // tracking column and the material uses lots or shelf-life management.
                    boolean needCheckLotinTrack = includeLotinTrack && (enableLot || enableShelflifemgr);
                    // 过滤被参数控制字段值
                    List<String> entryNoUpdateFieldValueList = Collections.emptyList();
                    // Bill field paths listed in this row's no-update value are left out of the
                    // balance filters and of the returned fields.
                    if (StringUtils.isNotEmpty(noupdateinvfields)) {
                        String entryNoUpdateFieldValue = (String)getEntryValue(noupdateinvfields, index);
                        entryNoUpdateFieldValueList = NoUpdateFieldsAnalysisHelper.getNoUpdateFieldsList(entryNoUpdateFieldValue);
                    }
                    // 构建主要条件过滤条件
                    List<QFilter> balanceFilters = buildBalanceFilters(filterFields, index, materialmasterid,
                        entryNoUpdateFieldValueList);
                    // 增加库存过滤条件
                    balanceFilters.addAll(invFilters);
                    // 增加扩展方式过滤条件
                    List<QFilter> extendFilters = getExtendFilters(index);
                    // The filter list has three parts: equality filters built from the row's
                    // mapped fields, the configuration's inventory filters whose pre-filter
                    // matched, and plugin filters.
                    balanceFilters.addAll(extendFilters);
                    // 构建首次出库过滤条件
                    List<QFilter> matchFirstFilters =
                        buildBalanceFilters(matchFirstFields, index, materialmasterid, Collections.emptyList());
                    // 构建批号跟踪号查询过滤条件
                    List<QFilter> lotintrkFilters = buildLotintrkFilters(needCheckLotinTrack, orgid, materialmasterid);
                    // 增加仓库隔离过滤规则
                    addWarehouseIsolateFilter(balanceFilters, orgid);
                    // The dataset is consumed inside getEntryAllInfoListMap and closed by
                    // try-with-resources once the row's map is built.
                    try (DataSet invAccDataSet =
                        getInvAccAndLotTrkDataSet(needCheckLotinTrack, orderRule, balanceFilters, lotintrkFilters,
                            matchFirstFilters, reserveInfo.get(entryId));) {
                        Map<String, Object> entryMap = getEntryAllInfoListMap(invAccDataSet, index, entryId, qty, dQty,
                            orgid, material, unit, dUnit, orderRule, entryNoUpdateFieldValueList, needCheckLotinTrack);
                        entryInfoList.add(entryMap);
                    }
                }
            }
        }
        // 获取批号主档信息回写
        if (lotnumCol != null) {
            // Lot master values are added in one pass over all rows after matching, and only when
            // a lot number return field is mapped.
            addLotMainFileReturn(entryInfoList);
        }
        return entryInfoList;
    }

    /**
     * When the configuration enables reservation matching, this loads reservations made for this
     * bill's upstream source bills. They are stored as entry id to balance id to the quantities
     * qty, base_qty and qty2nd. Only records with a positive base quantity against a real-time
     * balance with a positive id are read. A later record for the same entry and balance
     * overwrites an earlier one.
     */
    protected void initReserveInfo(DynamicObject cfg) {
        // 是否同查询物料预留 true是 false否
        boolean isMatReserve = cfg.getBoolean("ismatreserve");
        if (isMatReserve) {
            // 单据未保存，由于分录id为0会报错。给单据重新生成分录id
            if (entriesDynObj.get(0).getPkValue().equals(0L)) {
                long[] eIds = DB.genGlobalLongIds(entriesDynObj.size());
                for (int i = 0; i < entriesDynObj.size(); i++) {
                    entriesDynObj.get(i).set("id", eIds[i]);
                }
            }
            // Keyed by the bill form id for header links and by the entry key for entry links.
            // Each inner map sends this bill's id or entry id to its source ids.
            Map<String, Map<Long, List<Object>>> botpUpLink4NoSaveMap =
                BOTPLinkHelper.getBotpUpLink4NoSave(billDynObj, entriesDynObj, formid, entry);
            if (botpUpLink4NoSaveMap.isEmpty()) {
                return;
            }
            Map<Long, List<Object>> srcIdMap = botpUpLink4NoSaveMap.get(formid);
            Map<Long, List<Object>> srcEidMap = botpUpLink4NoSaveMap.get(entry);
            if (srcIdMap == null || srcEidMap == null || srcIdMap.isEmpty() || srcEidMap.isEmpty()) {
                return;
            }
            List<Object> srcIds = srcIdMap.get(billDynObj.getPkValue());
            if (srcIds == null || srcIds.isEmpty()) {
                return;
            }
            QFilter recordFilter = new QFilter("bill_id", "in", srcIds);
            recordFilter = recordFilter.and("base_qty", ">", BigDecimal.ZERO);
            recordFilter = recordFilter.and("bal_obj", "=", "im_inv_realbalance");
            recordFilter = recordFilter.and("bal_id", ">", 0L);
            try (DataSet recordDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + ":matchReleaseRecord",
                "msmod_reserve_record", "billentry_id,bal_id,qty,base_qty,qty2nd",
                recordFilter.toArray(), "id");) {
                // Built only once a reservation row exists. It inverts source entry id to this
                // bill's entry id, and if one source entry links to several entries, the last one
                // put wins.
                Map<Long, Long> entryIdLinkMap = null;
                for (Row row : recordDataSet) {
                    // 懒加载，等查到预留后再构建连接关系
                    if (entryIdLinkMap == null) {
                        entryIdLinkMap = new HashMap<>(16);
                        for (Entry<Long, List<Object>> botpEntry : srcEidMap.entrySet()) {
                            List<Object> srcEIds = botpEntry.getValue();
                            for (Object srcEId : srcEIds) {
                                entryIdLinkMap.put((Long)srcEId, botpEntry.getKey());
                            }
                        }
                    }
                    // Reservations whose source entry is not linked to any entry of this bill are
                    // ignored.
                    Long eId = entryIdLinkMap.get(row.getLong("billentry_id"));
                    if (eId != null) {
                        Map<Long, BigDecimal[]> reserveQtyMap = reserveInfo.get(eId);
                        if (reserveQtyMap == null) {
                            reserveQtyMap = new HashMap<>(16);
                            reserveInfo.put(eId, reserveQtyMap);
                        }
                        reserveQtyMap.put(row.getLong("bal_id"),
                            new BigDecimal[] {row.getBigDecimal("qty"), row.getBigDecimal("base_qty"),
                                row.getBigDecimal("qty2nd")});
                    }
                }
            }
        }
    }

    /**
     * Fills an empty requirement type on every row that has a material. It asks the requirement
     * type service with a map of org id to material master ids and writes the returned type ids
     * back into the model. The org comes from the entry when the entry has the org field,
     * otherwise from the header.
     */
    private void updReqTypeByEntry() {
        MainEntityType entityType = (MainEntityType)model.getDataEntityType();
        String formId = entityType.getName();
        String requireTypekey = getPure(requireTypeKey);
        String materialKey = getPure(materialCol);
        int rowCount = model.getEntryRowCount(entry);
        Set<Long> materialIdSet = new HashSet<>(16);
        Map<Long, Set<Long>> orgmaterials = new HashMap<>(16);
        // 库存组织字段
        if (StringUtils.isEmpty(orgCol)) {
            return;
        }

        String orgKey = getPure(orgCol);
        // 库存组织字段在单据体和单据头都不存在时无需处理
        EntryProp entryProp = (EntryProp)entityType.findProperty(entry);
        EntryType entryType = (EntryType)entryProp.getItemType();
        IDataEntityProperty eOrgProp = entryType.findProperty(orgKey);

        IDataEntityProperty orgProp = entityType.findProperty(orgKey);
        if (eOrgProp == null && orgProp == null) {
            return;
        }
        Long orgId = 0L;
        // With a header-level org, materialIdSet itself becomes that org's set. The adds in the
        // loop then fill it directly, and the second add is a no-op.
        if (eOrgProp == null) {
            orgId = (Long)model.getValue(orgKey + "_id");
            orgmaterials.put(orgId, materialIdSet);
        }
        // 收集未填申请类型的行物料
        for (int i = 0; i < rowCount; i++) {
            DynamicObject material = (DynamicObject)model.getValue(materialKey, i);
            DynamicObject requiretype = (DynamicObject)model.getValue(requireTypekey, i);
            // Rows that already have a requirement type, or have no material, are neither sent to
            // the service nor changed.
            if (null == requiretype && material != null) {
                materialIdSet.add(getMatId(material));
                if (eOrgProp != null) {
                    DynamicObject org = (DynamicObject)model.getValue(orgKey, i);
                    if (org == null) {
                        continue;
                    }
                    orgId = (Long)org.getPkValue();
                }
                if (orgId != null) {
                    if (orgmaterials.get(orgId) == null) {
                        Set<Long> materialIds = new HashSet<>(16);
                        materialIds.add(getMatId(material));
                        orgmaterials.put(orgId, materialIds);
                    } else {
                        orgmaterials.get(orgId).add(getMatId(material));
                    }
                }
            }
        }
        // The service returns keys built from org id and material id. Rows with no key are set to
        // null, the others to a new object carrying only the returned id.
        if (!orgmaterials.isEmpty() && !materialIdSet.isEmpty()) {
            Map<String, Long> orgMat2ReqTypeIds =
                (Map)DispatchServiceHelper.invokeBizService("bd", "sbd", "RequireTypeService", "getRequireType",
                    new Object[] {orgmaterials, formId});
            if (orgMat2ReqTypeIds == null || orgMat2ReqTypeIds.isEmpty()) {
                return;
            }
            for (int i = 0; i < rowCount; i++) {
                DynamicObject material = (DynamicObject)model.getValue(materialKey, i);
                DynamicObject requiretype = (DynamicObject)model.getValue(requireTypekey, i);
                if (null == requiretype && material != null) {
                    if (eOrgProp != null) {
                        DynamicObject org = (DynamicObject)model.getValue(orgKey, i);
                        if (org == null) {
                            continue;
                        }
                        orgId = (Long)org.getPkValue();
                    }
                    if (orgId != null) {
                        // The key is the two ids written together with no separator. For example,
                        // org 100 and material 200 give "100200".
                        String orgMatKey = orgId + "" + getMatId(material);
                        Long reqTypeId = orgMat2ReqTypeIds.get(orgMatKey);
                        if (reqTypeId == null) {
                            model.setValue(requireTypekey, null, i);
                        } else {
                            DynamicObject reqType = BusinessDataServiceHelper.newDynamicObject("bd_requiretype");
                            reqType.set("id", reqTypeId);
                            model.setValue(requireTypekey, reqType, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * masterid may be held as a loaded object or as a raw id, and both forms give the master id
     * here.
     */
    private Long getMatId(DynamicObject material) {
        Object mat = material.get("masterid");
        Long matId = 0L;
        if (mat instanceof DynamicObject) {
            matId = ((DynamicObject)mat).getLong("id");
        } else {
            matId = (Long)mat;
        }
        return matId;
    }

    /**
     * Called only for materials with an auxiliary-property unit on the base-quantity path.
     * Directions A and D with isAvbQty2nd drop the base quantity return fields. Otherwise B and D
     * without isAvbQty2nd drop the second-quantity fields, and any other case leaves updateFields
     * as it is.
     */
    private void removeUpdateFields(String unitConvertDir) {
        if (("A".equals(unitConvertDir) || "D".equals(unitConvertDir)) && isAvbQty2nd) {
            updateFields.remove("avbqty");
            updateFields.remove("avbbaseqty");
            updateFields.remove("qty");
        } else if ("B".equals(unitConvertDir) || "D".equals(unitConvertDir)) {
            if (!isAvbQty2nd) {
                updateFields.remove("avbqty2nd");
                updateFields.remove("qty2nd");
            }
        }
    }

    /**
     * 获取物料辅助属性的信息
     *
     * @param selectRows
     */
    private void getMaterialInfo(List<Integer> selectRows) {
        // Collects the facts once per material master id. Later rows of the same master reuse the
        // map, which getMatchingResult then extends with isZero.
        for (int i = 0; i < selectRows.size(); i++) {
            int index = selectRows.get(i);
            DynamicObject materialInv = (DynamicObject)getEntryValue(materialCol, index);
            DynamicObject material = (DynamicObject)materialInv.get("masterid");
            Long materialId = (Long)material.getPkValue();
            if (!materialInfo.containsKey(materialId)) {
                Map<String, Object> info = new HashMap<>();
                DynamicObject auxptyUnit = (DynamicObject)material.get("auxptyunit");
                // Tells whether the material carries an auxiliary-property unit. This value
                // switches the auxiliary quantity and unit handling.
                if (auxptyUnit != null) {
                    info.put("hasAuxptyUnit", true);
                } else {
                    info.put("hasAuxptyUnit", false);
                }
                info.put("unitconvertdir", material.get("unitconvertdir"));
                materialInfo.put(materialId, info);
            }

        }
    }

    /**
     * 获取单据库存过滤条件
     *
     * @param cfg
     * @return
     */
    private List<QFilter> getInvFilters(DynamicObject cfg) {
        // For each configured filter row, the pre-filter is evaluated as a formula over header
        // values of billDynObj. When it is absent, empty or true, the inventory filter JSON is
        // built into a QFilter on the balance entity.
        MainEntityType dataEntityType = (MainEntityType)billDynObj.getDataEntityType();
        MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(InvAccConst.getBalTb());
        // 获取库存查询配置过滤信息
        DynamicObjectCollection filterEntries = cfg.getDynamicObjectCollection(FILTERENTRY);
        List<QFilter> invFilters = new ArrayList<>();
        for (DynamicObject filterEntry : filterEntries) {
            String preFilterJson = filterEntry.getString(PREFILTERJSON_TAG);
            boolean matchPreFilter = true;
            // 匹配 前置过滤条件
            if (StringUtils.isNotEmpty(preFilterJson)) {
                FilterCondition filterCondition =
                    (FilterCondition)SerializationUtils.fromJsonString(preFilterJson, FilterCondition.class);
                FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
                // Only the first built script is evaluated. Each variable it names is read from
                // the bill object by that name.
                String filterScript = filterBuilder.buildFilterScript()[0];
                if (!StringUtils.isEmpty(filterScript)) {
                    String[] variables = FormulaEngine.extractVariables(filterScript);
                    Map<String, Object> params = new HashMap<>(variables.length);
                    for (String variable : variables) {
                        params.put(variable, billDynObj.get(variable));
                    }
                    matchPreFilter = (boolean)FormulaEngine.execExcelFormula(filterScript, params);
                }
            }
            if (matchPreFilter) {
                String invFilterJson = filterEntry.getString(INVFILTERJSON_TAG);
                if (StringUtils.isNotEmpty(invFilterJson)) {
                    FilterCondition invFilterCondition =
                        (FilterCondition)SerializationUtils.fromJsonString(invFilterJson, FilterCondition.class);
                    FilterBuilder builder = new FilterBuilder(balEntityType, invFilterCondition);
                    builder.buildFilter();
                    invFilters.add(builder.getQFilter());
                }
            }
        }
        return invFilters;
    }

    /**
     * 根据配置的单据、单据分录、操作建获取库存匹配规则配置
     *
     * @param billtype
     * @param entry
     * @param operatekey
     * @return
     */
    @SdkDeprecated
    public static Map<Object, DynamicObject> getInvQueryCfgs(String billtype, String entry, String operatekey) {
        // Reads cached configurations of im_invqueryconf that match the bill, entry and operation
        // key and are enabled.
        Map<Object, DynamicObject> cfgs =
            BusinessDataServiceHelper.loadFromCache("im_invqueryconf",
                new QFilter("srcbillobj", "=", billtype)
                    .and("srcbillentry", "=", entry).and("operatekey", "=", operatekey)
                    .and("enable", "=", "1").toArray());
        return cfgs;
    }

    /**
     * 获取库存匹配规则配置
     *
     * @param billtype
     * @param entry
     * @param operatekey
     * @return
     */
    public static DynamicObject getInvQueryCfg(String billtype, String entry, String operatekey) {
        // Exactly one enabled configuration must match. None, or more than one, throws a business
        // exception, so callers never get null.
        Map<Object, DynamicObject> cfgs = getInvQueryCfgs(billtype, entry, operatekey);
        if (cfgs == null || cfgs.isEmpty()) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("找不到用于匹配规则出库的库存查询配置。", "MatchingRuleOutHandler_0", "scmc-im-business",
                    new Object[0]), billtype, operatekey));
        } else if (cfgs.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                "配置了多个启用的用于匹配规则出库的匹配库存配置，请禁用或删除多余的规则。", "MatchingRuleOutHandler_1", "scmc-im-business",
                new Object[0]), billtype, operatekey));
        } else {
            return cfgs.values().toArray(new DynamicObject[0])[0];
        }
    }

    /**
     * 从配置中解析映射字段
     *
     * @param cfg
     */
    private void extractMapparamFromCfg(DynamicObject cfg) {
        // 单据体库存不允许修改字段
        noupdateinvfields = cfg.getString("entrynoupdatefieldkey");
        // The entry key is put in front so that getEntryValue reads the field from the entry row.
        // getPure strips that prefix again where a bare key is needed.
        if (StringUtils.isNotEmpty(noupdateinvfields)) {
            noupdateinvfields = new StringBuilder(entry).append('.').append(noupdateinvfields).toString();
        }
        // 单据体申请类型字段
        requireTypeKey = cfg.getString("requireTypeKey");
        if (StringUtils.isNotEmpty(requireTypeKey)) {
            requireTypeKey = new StringBuilder(entry).append('.').append(requireTypeKey).toString();
        }
        // 库存不足的处理方案
        matchshortage = cfg.getString("matchshortage");
        saveshortagerow = cfg.getBoolean("saveshortagerow");
        // 获取可出库主计量数量字段
        proqtyfield = cfg.getString("proqtyfield");
        String unitField = "unit";
        String dUnitField = "unit2nd";
        isAvbQty2nd = false;
        proqty2ndfield = cfg.getString("proqty2ndfield");
        // Example: proqtyfield qty2nd swaps the roles, so the rule unit comes from unit2nd, the
        // auxiliary unit from unit, and isAvbQty2nd is true. proqtyfield must be set, because it
        // is compared against every mapping row below.
        if ("avbqty2nd".equals(proqtyfield) || "qty2nd".equals(proqtyfield)) {
            unitField = "unit2nd";
            dUnitField = "unit";
            isAvbQty2nd = true;
        }
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("entryentity");
        List<Map<String, Object>> updateFieldList = new ArrayList<>(entries.size());
        // Each configuration row maps one inventory column to one bill field. A single row can at
        // once serve as org, material, quantity or unit mapping, required field, first-out field,
        // filter and return field.
        for (DynamicObject entry : entries) {
            boolean isFilterField = entry.getBoolean("qfilter");
            boolean isUpdateField = entry.getBoolean("update");
            boolean isNotNullField = entry.getBoolean("fieldmustinput");
            boolean isMatchFirstField = entry.getBoolean("fristout");
            String invacccol = entry.getString("invacccol");
            String srcbillcol = entry.getString("srcbillcol");
            String srcbillcolno = entry.getString("srcbillcolno");
            if ("org".equals(invacccol)) {
                orgCol = srcbillcol;
            }
            if ("material".equals(invacccol)) {
                materialCol = srcbillcol;
            }
            if ("warehouse".equals(invacccol)) {
                wareHouseCol = srcbillcol;
            }
            if (proqtyfield.equals(invacccol)) {
                invaccQtyCol = invacccol;
                qtyCol = srcbillcol;
            }
            if (!StringUtils.isEmpty(proqty2ndfield) && proqty2ndfield.equals(invacccol)) {
                invaccQtyCol2nd = invacccol;
                qtyCol2nd = srcbillcol;
            }
            if (unitField.equals(invacccol)) {
                unitCol = srcbillcol;
            }
            if (!StringUtils.isEmpty(proqty2ndfield) && "unit".equals(invacccol)) {
                unitCol2nd = srcbillcol;
            }
            if (dUnitField.equals(invacccol)) {
                dUnitCol = srcbillcol;
            }
            // dQtyCol always takes the quantity the rule does not use: the base quantity when the
            // rule quantity is a second quantity, and the second quantity otherwise.
            if (isAvbQty2nd && ("avbqty".equals(invacccol) || "qty".equals(invacccol))) {
                dQtyCol = srcbillcol;
            }
            if (!isAvbQty2nd && ("avbqty2nd".equals(invacccol) || "qty2nd".equals(invacccol))) {
                dQtyCol = srcbillcol;
            }
            // Keyed by bill field, with the configured field number kept as a fallback display
            // name for the error message.
            if (isNotNullField) {
                notNullFields.put(srcbillcol, srcbillcolno);
            }
            if (isMatchFirstField) {
                matchFirstFields.put(invacccol, srcbillcol);
            }
            if (isFilterField) {
                filterFields.put(invacccol, srcbillcol);
            }
            // 处理物料行出库规则的返回字段
            if (srcbillcol.lastIndexOf('.') != -1 && isUpdateField) {
                if (InvqueryCfgConst.OUTRULEQTYFIELDS.contains(invacccol)
                    || !InvqueryCfgConst.ALLQTYFIELDS.contains(invacccol)) {
                    Map<String, Object> updateFieldMap = new HashMap<>(3);
                    updateFieldMap.put("invacccol", invacccol);
                    updateFieldMap.put("srcbillcol", srcbillcol);
                    updateFieldMap.put("returnorder", entry.getInt("returnorder"));
                    updateFieldList.add(updateFieldMap);
                    if ("lotnum".equals(invacccol)) {
                        lotnumCol = srcbillcol;
                    }
                }
                if ("avbqty2nd".equals(invacccol) || "qty2nd".equals(invacccol)) {
                    Map<String, Object> updateFieldMap = new HashMap<>(3);
                    updateFieldMap.put("invacccol", invacccol);
                    updateFieldMap.put("srcbillcol", srcbillcol);
                    updateFieldMap.put("returnorder", entry.getInt("returnorder"));
                    updateFieldList.add(updateFieldMap);
                }
            }
        }
        // Sorted by returnorder in descending order, so for orders 1, 3 and 2 the fields enter
        // updateFields as 3, 2, 1. LinkedHashMap keeps that order for the returned row maps.
        Collections.sort(updateFieldList, (Map<String, Object> field1, Map<String, Object> field2) -> {
            int order1 = (int)field1.get("returnorder");
            int order2 = (int)field2.get("returnorder");
            return order2 - order1;
        });
        for (Map<String, Object> updateFieldMap : updateFieldList) {
            String invacccol = (String)updateFieldMap.get("invacccol");
            String srcbillcol = (String)updateFieldMap.get("srcbillcol");
            updateFields.put(invacccol, srcbillcol);
        }
        currentUpdateFields = new LinkedHashMap<>(updateFields);
    }

    /**
     * 校验单据字段必填
     *
     * @return
     */
    private String checkNotNullFields() {
        // Builds errList with one message or null per selected row. At the first row with an empty
        // required field it stops and returns that row's message, so later rows are not checked.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(formid);
        errList = new ArrayList<>(selectRows.size());
        for (int i = 0; i < selectRows.size(); i++) {
            int index = selectRows.get(i);
            boolean existNull = false;

            // 收集为空的字段名
            Set<String> nullHeadFieldNames = new HashSet<>(notNullFields.size());
            Set<String> nullEntryFieldNames = new HashSet<>(notNullFields.size());
            for (Entry<String, String> notNullField : notNullFields.entrySet()) {
                String col = notNullField.getKey();
                Object value = getEntryValue(col, index);
                // A value counts as empty when it is null, an empty string or a BigDecimal equal
                // to zero. So a required quantity of 0 also fails.
                if (isNullValue(value)) {
                    String eCol = getPure(col);
                    IDataEntityProperty colProp = entityType.findProperty(eCol);
                    String colname = getPure(notNullField.getValue());
                    // 获取字段名称
                    if (colProp != null) {
                        // Uses the form's display name for the bare field key, and falls back to
                        // the configured field number when the form does not have it.
                        colname = colProp.getDisplayName().getLocaleValue();
                    }
                    // 不含实体编码的为表头字段，否则为表体字段
                    if (col.lastIndexOf('.') == -1) {
                        nullHeadFieldNames.add(colname);
                    } else {
                        nullEntryFieldNames.add(colname);
                    }
                }
            }
            StringBuilder msgBuilder = new StringBuilder();
            if (!nullHeadFieldNames.isEmpty()) {
                existNull = true;
                msgBuilder.append(String.join("、", nullHeadFieldNames));
                msgBuilder.append(
                    ResManager.loadKDString("不能为空。", "MatchingRuleOutHandler_2", "scmc-im-business", new Object[0]));
            }
            if (!nullEntryFieldNames.isEmpty()) {
                existNull = true;
                msgBuilder.append(String.format(
                    ResManager.loadKDString("第%s行", "MatchingRuleOutHandler_3", "scmc-im-business", new Object[0]), index + 1));
                msgBuilder.append(String.join("、", nullEntryFieldNames));
                msgBuilder.append(
                    ResManager.loadKDString("不能为空。", "MatchingRuleOutHandler_2", "scmc-im-business", new Object[0]));
            }
            if (existNull) {
                errList.add(msgBuilder.toString());
                return msgBuilder.toString();
            } else {
                errList.add(null);
            }
        }
        return null;
    }

    /**
     * 获取出库规则信息
     *
     * @return
     */
    private Map<Long, MatchingRuleOutOrder> getOrderRules() {
        // Collects the non-zero outbound rule ids of the selected rows' materials and loads them
        // from cache. Each loaded rule becomes a MatchingRuleOutOrder with its sort items in seq
        // order. Along the way it records whether the rule sorts on lot tracking, and builds the
        // null-handling and custom-order expressions keyed by sort item id. Any overall-match
        // column is stored on the rule as well.
        Set<Long> ruleIds = new HashSet<>(selectRows.size());
        for (int index : selectRows) {
            DynamicObject material = (DynamicObject)getEntryValue(materialCol, index);
            if (material != null) {
                // 获取物料的出库规则
                DynamicObject outboundrule = material.getDynamicObject("outboundrule");
                if (outboundrule != null) {
                    long ruleId = outboundrule.getLong("id");
                    if (ruleId != 0) {
                        ruleIds.add(ruleId);
                    }
                }
            }
        }
        Map<Long, MatchingRuleOutOrder> orderRules = new HashMap<>(ruleIds.size());
        if (!ruleIds.isEmpty()) {
            Map<Object, DynamicObject> matchoutRuleMap =
                BusinessDataServiceHelper.loadFromCache(ruleIds.toArray(), "bd_matchout_rule");
            for (Map.Entry<Object, DynamicObject> matchoutRuleEntry : matchoutRuleMap.entrySet()) {
                Long ruleId = (Long)(matchoutRuleEntry.getKey());
                DynamicObject matchoutRule = matchoutRuleEntry.getValue();
                MatchingRuleOutOrder ruleOrder = new MatchingRuleOutOrder(ruleId);
                ruleOrder.setRuleName(matchoutRule.getString("name"));
                DynamicObjectCollection orders = matchoutRule.getDynamicObjectCollection("entryentity");
                List<DynamicObject> orderAttrs = new ArrayList<>(orders.size());
                for (DynamicObject order : orders) {
                    Integer seq = order.getInt("seq");
                    String source = order.getString("source");
                    String srccol = order.getString("srccol");
                    String type = order.getString("type");
                    Long orderId = order.getLong("id");
                    if ("im_lotintrack".equals(source)) {
                        ruleOrder.setIncludeLotinTrack(true);
                    }
                    orderAttrs.add(order);
                    // 获取空值转化特殊处理
                    String valueouttype = order.getString("valueouttype");
                    // Only date columns get a null-handling expression. Example: producedate, asc,
                    // B on the balance source gives "case when producedate is null then
                    // TO_DATE('1970-01-01') else producedate end producedate_nulltrans".
                    if ("B".equals(valueouttype) || "C".equals(valueouttype)) {
                        Class<?> propType = getFieldPropType(source, srccol);
                        if (Date.class == propType) {
                            String limitValue = getKsqlLimitValue(propType, type, valueouttype, srccol);
                            StringBuilder nullTranColBuilder = new StringBuilder("case when ");
                            nullTranColBuilder.append(srccol).append(" is null then ").append(limitValue)
                                .append(" else ").append(srccol).append(" end ");
                            if ("im_lotintrack".equals(source)) {
                                nullTranColBuilder.append(LOTINTRK_PRE);
                            }
                            nullTranColBuilder.append(srccol).append(NULLTRANS_SUF);
                            String nullTranCol = nullTranColBuilder.toString();
                            nulltransCases.put(orderId, nullTranCol);
                        }
                    }
                    // 获取自定义sql排序
                    if ("custom".equals(type)) {
                        String customorder = order.getString("customorder");
                        if (!StringUtils.isEmpty(customorder)) {
                            Class<?> propType = getFieldPropType(source, srccol);
                            if (String.class == propType) {
                                String[] customorderArray = customorder.split(",");
                                // _customtrans
                                StringBuilder customColBuilder = new StringBuilder("case ").append(srccol);
                                int i = 0;
                                for (String customorderItem : customorderArray) {
                                    customColBuilder.append(" when '").append(customorderItem).append("' then ")
                                        .append(i);
                                    i++;
                                }
                                customColBuilder.append(" else ").append(i).append(" end ");
                                if ("im_lotintrack".equals(source)) {
                                    customColBuilder.append(LOTINTRK_PRE);
                                }
                                customColBuilder.append(srccol).append(CUSTOMTRANS_SUF);
                                String customTranCol = customColBuilder.toString();
                                customtransCases.put(orderId, customTranCol);
                            }
                        }
                    }
                    // 获取整体匹配字段
                    Boolean overallmatch = order.getBoolean("overallmatch");
                    // Only the sort item with seq 1 can define the overall-match column. A lot
                    // tracking column gets the trk_ prefix so it names the joined column.
                    if (seq == 1 && overallmatch) {
                        StringBuilder overallMatchColBuilder = new StringBuilder();
                        if ("im_lotintrack".equals(source)) {
                            overallMatchColBuilder.append(LOTINTRK_PRE);
                        }
                        overallMatchColBuilder.append(srccol);
                        ruleOrder.setOverallMatchCol(overallMatchColBuilder.toString());
                    }
                }
                // Sort items are ordered by seq ascending. getOrderBy and getAllSelectors walk
                // them in that order.
                Collections.sort(orderAttrs, (DynamicObject o1, DynamicObject o2) -> {
                    Integer seq1 = o1.getInt("seq");
                    Integer seq2 = o2.getInt("seq");
                    return seq1 - seq2;
                });
                ruleOrder.setOrderAttrs(orderAttrs);
                orderRules.put(ruleId, ruleOrder);
            }
        }
        return orderRules;
    }

    /**
     * 获取匹配结果扩展所需字段表体字段
     */
    private void getHandleExpandNeedFields() {
        // Runs the default and any registered match-rule-out extensions. Each non-null field list
        // they return is added to the entry fields copied into every result map.
        PluginProxy<IInvMatchruleoutExpand> pluginProxy =
            PluginProxy.create(new DefaultMatchingRuleOutExpand(), IInvMatchruleoutExpand.class, "SCMC_IM_INV_MATCHRULEOUT");
        pluginProxy.callAfter(plugin -> {
            List<String> fields = plugin.getHandleNeedFields(formid, entry);
            if (fields != null) {
                handleExpandNeedFields.addAll(fields);
            }
            return fields;
        });
    }

    /**
     * 获取字段属性类型
     *
     * @param source
     * @param srccol
     * @return
     */
    private Class<?> getFieldPropType(String source, String srccol) {
        // Resolves a dotted column path through basedata references to the Java type of its last
        // property. For example, in warehouse.number, warehouse is basedata, so number is looked
        // up on warehouse's base entity. A path step "id" gives Long, and a non-basedata property
        // before the last step returns its own type.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(source);
        String[] keys = srccol.split("\\.");
        // 获取一级字段
        IDataEntityProperty pro = mainType.findProperty(keys[0]);
        if (keys.length > 1) {
            // 逐级解析基础资料的下级字段
            for (int i = 1; i < keys.length; i++) {
                // 非基础资料字段，直接返回属性类型
                if (!(pro instanceof BasedataProp)) {
                    return pro.getPropertyType();
                }
                String propSubContent = keys[i];
                if ("id".equals(propSubContent)) {
                    return Long.class;
                }
                if (pro instanceof FlexProp) {
                    return String.class;
                }
                MainEntityType type = MetadataServiceHelper.getDataEntityType(((BasedataProp)pro).getBaseEntityId());
                pro = type.findProperty(propSubContent);
            }
            return pro.getPropertyType();
        } else {
            return pro.getPropertyType();
        }
    }

    /**
     * 获取KSQL排序限定值
     *
     * @param propType
     * @param type
     * @param valueouttype
     * @param defaultCol
     * @return
     */
    private String getKsqlLimitValue(Class<?> propType, String type, String valueouttype, String defaultCol) {
        // The table: asc with B and desc with C give the earliest date, while asc with C and desc
        // with B give the latest. So B sorts nulls first and C sorts them last in either
        // direction. For any other type the column name itself is returned, so the expression
        // leaves values as they are.
        if (Date.class == propType) {
            if ("asc".equals(type)) {
                if ("B".equals(valueouttype)) {
                    return DATE_MIN_VALUE;
                } else if ("C".equals(valueouttype)) {
                    return DATE_MAX_VALUE;
                }
            } else if ("desc".equals(type)) {
                if ("B".equals(valueouttype)) {
                    return DATE_MAX_VALUE;
                } else if ("C".equals(valueouttype)) {
                    return DATE_MIN_VALUE;
                }
            }
        }
        return defaultCol;
    }

    /**
     * 获取库存过滤条件
     *
     * @param index
     * @return
     */
    private List<QFilter> buildBalanceFilters(Map<String, String> filterFields, int index, Long materialmasterid,
        List<String> entryNoUpdateFieldValueList) {
        // Builds one equality filter per mapped field with a value. The same method serves normal
        // filters and first-out filters. Empty values (null, empty string, zero) add no filter,
        // and a material becomes its master id while basedata becomes its primary key.
        List<QFilter> filters = new ArrayList<>(filterFields.size());
        boolean isBaseUtilUpdInv = SupplyChainParameterHelper.isEnableScmParam("INV0009");
        for (Entry<String, String> filterField : filterFields.entrySet()) {
            String srcbillcol = filterField.getValue();
            Object value = getEntryValue(srcbillcol, index);
            if (!isNullValue(value)) {
                if (entryNoUpdateFieldValueList.contains(getPure(srcbillcol))) {
                    continue;
                }
                // “库存不允许修改的基本单位跟随基本数量库存更新”参数启用时，单据基本单位不参与过滤条件
                if (isBaseUtilUpdInv && unitCol.equals(srcbillcol)) {
                    continue;
                }
                if (materialCol.equals(srcbillcol)) {
                    value = materialmasterid;
                } else if (value instanceof DynamicObject) {
                    value = ((DynamicObject)value).getPkValue();
                }
                String invacccol = filterField.getKey();
                QFilter filter = new QFilter(invacccol, "=", value);
                filters.add(filter);
            }
        }
        return filters;
    }

    /**
     * 获取扩展方式返回的过滤条件
     *
     * @param index
     * @return
     */
    private List<QFilter> getExtendFilters(int index) {
        // Each extension gets a reader for this row's field values plus the form and entry keys.
        // Any non-empty filter lists they return are merged in order.
        List<QFilter> extendFilters = new ArrayList<>();
        // 扩展插件
        PluginProxy<IInvMatchruleoutExpand> pluginProxy =
            PluginProxy.create(new DefaultMatchingRuleOutExpand(), IInvMatchruleoutExpand.class, "SCMC_IM_INV_MATCHRULEOUT");
        List<List<QFilter>> filterList = pluginProxy.callAfter(plugin -> plugin.getFilter(field -> {
            return getEntryValue(field, index);
        }, formid, entry));
        if (filterList != null && !filterList.isEmpty()) {
            for (List<QFilter> qFilters : filterList) {
                if (qFilters != null && !qFilters.isEmpty()) {
                    extendFilters.addAll(qFilters);
                }
            }
        }
        return extendFilters;
    }

    /**
     * 构建批号跟踪号查询过滤条件
     *
     * @param needCheckLotinTrack
     * @param orgid
     * @param materialMasterid
     * @return
     */
    private List<QFilter> buildLotintrkFilters(boolean needCheckLotinTrack, Long orgid, Long materialMasterid) {
        // Lot tracking records are limited to the row's org and material master. Without lot
        // tracking the list stays empty and is not used.
        if (needCheckLotinTrack) {
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("org", "=", orgid));
            filters.add(new QFilter("materialmaster", "=", materialMasterid));
            return filters;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * 添加仓库隔离
     *
     * @param balanceFilters
     * @param orgid
     */
    private void addWarehouseIsolateFilter(List<QFilter> balanceFilters, Long orgid) {
        // Limits balances to the warehouses the current user may use in this org. This applies
        // only when no filter on warehouse is present yet and a warehouse field is mapped. An
        // empty or null permitted set adds no limit.
        boolean hasWarehouseFilter = false;
        for (QFilter filter : balanceFilters) {
            String property = filter.getProperty();
            if (property.equals("warehouse")) {
                hasWarehouseFilter = true;
                break;
            }
        }
        if (!hasWarehouseFilter && !StringUtils.isEmpty(wareHouseCol)) {
            Set<Long> warehouseIds = InvBizDataCtrlHelper.buildLimitHelper(new WarehouseIsolateResultHandle())
                .getDataByUser(Collections.singletonList(orgid), formid, wareHouseCol);
            if (warehouseIds != null && !warehouseIds.isEmpty()) {
                balanceFilters.add(new QFilter("warehouse", "in", warehouseIds));
            }
        }
    }

    /**
     * 获取所有实时库存及批号跟踪查询字段
     */
    private void getAllSelectors(boolean needCheckLotinTrack, MatchingRuleOutOrder orderRule,
        Set<String> balanceSelectorSet, Set<String> balanceTranSelectorSet, Set<String> balanceNullTranSelectorSet,
        Set<String> lotintrkSelectorSet) {
        // Fills four column sets. Plain balance columns go into the base query. Renamed or
        // computed columns are selected after ReserveHelper.getAvbbaseqty. Null-handling
        // expressions are computed in the base query. Lot tracking columns are aliased with trk_.
        // id is always needed for the first-out and reserve joins and the final id sort.
        balanceSelectorSet.add("id");
        for (Entry<String, String> matchFirstField : matchFirstFields.entrySet()) {
            addBalanceSelectorSet(balanceSelectorSet, balanceTranSelectorSet, matchFirstField.getKey());
        }
        for (Entry<String, String> updateField : updateFields.entrySet()) {
            addBalanceSelectorSet(balanceSelectorSet, balanceTranSelectorSet, updateField.getKey());
        }
        // 解析查询字段
        if (needCheckLotinTrack) {
            // 关联批号跟踪所需字段
            balanceSelectorSet.add("lotnum");
            balanceSelectorSet.add("producedate");
            balanceSelectorSet.add("expirydate");
            addLotintrkSelectorSet(lotintrkSelectorSet, "lotnumber");
            addLotintrkSelectorSet(lotintrkSelectorSet, "producedate");
            addLotintrkSelectorSet(lotintrkSelectorSet, "expirydate");
        }
        // 解析排序字段
        List<DynamicObject> orderAttrs = orderRule.getOrderAttrs();
        if (!orderAttrs.isEmpty()) {
            for (DynamicObject orderAttr : orderAttrs) {
                String source = orderAttr.getString("source");
                String srccol = orderAttr.getString("srccol");
                String type = orderAttr.getString("type");
                Long orderId = orderAttr.getLong("id");
                if ("im_inv_realbalance".equals(source)) {
                    addBalanceSelectorSet(balanceSelectorSet, balanceTranSelectorSet, srccol);
                } else if ("im_lotintrack".equals(source) && needCheckLotinTrack) {
                    addLotintrkSelectorSet(lotintrkSelectorSet, srccol);
                } else {
                    // Sort items on any other source, and lot tracking items when no lot tracking
                    // join is made, add no columns.
                    continue;
                }
                String valueouttype = orderAttr.getString("valueouttype");
                if ("B".equals(valueouttype) || "C".equals(valueouttype)) {
                    String nullTranCol = nulltransCases.get(orderId);
                    if (nullTranCol != null) {
                        if ("im_inv_realbalance".equals(source)) {
                            // The expression is computed in the base query. Only its alias, such
                            // as producedate_nulltrans, is carried into the final select.
                            balanceNullTranSelectorSet.add(nullTranCol);
                            balanceTranSelectorSet.add(srccol.concat(NULLTRANS_SUF));
                        } else if ("im_lotintrack".equals(source) && needCheckLotinTrack) {
                            lotintrkSelectorSet.add(nullTranCol);
                        }
                    }
                }
                if ("custom".equals(type)) {
                    // 获取自定义sql排序
                    String customTranCol = customtransCases.get(orderId);
                    if (customTranCol != null) {
                        if ("im_inv_realbalance".equals(source)) {
                            // The custom case expression is evaluated on the final select, after
                            // the reserve and availability steps.
                            balanceTranSelectorSet.add(customTranCol);
                        } else if ("im_lotintrack".equals(source) && needCheckLotinTrack) {
                            lotintrkSelectorSet.add(customTranCol);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reserve and available quantity keys are read under aliases from the dataset returned by
     * ReserveHelper.getAvbbaseqty. For example, avbqty comes from avbbqty and lockqty from
     * reserveqty. avbbaseqty keeps its name, and every other key is a plain balance column.
     */
    private void addBalanceSelectorSet(Set<String> normalSet, Set<String> tranSet, String key) {
        if (RESERVE_QTYFIELDS.contains(key)) {
            switch (key) {
                case "avbqty":
                    tranSet.add("avbbqty as avbqty");
                    break;
                case "avbbaseqty":
                    tranSet.add(key);
                    break;
                case "avbqty2nd":
                    tranSet.add("avbbtndqty as avbqty2nd");
                    break;
                case "lockqty":
                    tranSet.add("reserveqty as lockqty");
                    break;
                case "lockbaseqty":
                    tranSet.add("reservebaseqty as lockbaseqty");
                    break;
                case "lockqty2nd":
                    tranSet.add("reserveunit2ndqty as lockqty2nd");
                    break;
                default:
                    break;
            }
        } else {
            normalSet.add(key);
        }
    }

    /**
     * 添加批号跟踪查询字段
     *
     * @param selectorSet
     * @param key
     */
    private void addLotintrkSelectorSet(Set<String> selectorSet, String key) {
        // For example, lotnumber becomes "lotnumber as trk_lotnumber".
        selectorSet.add(new StringBuilder(key).append(" as ").append(LOTINTRK_PRE).append(key).toString());
    }

    /**
     * 获取实时库存+批号跟踪数据集
     *
     * @param orderRule
     * @param balanceFilters
     * @param lotintrkFilters
     * @param matchFirstFilters
     * @return
     */
    private DataSet getInvAccAndLotTrkDataSet(boolean needCheckLotinTrack, MatchingRuleOutOrder orderRule,
        List<QFilter> balanceFilters, List<QFilter> lotintrkFilters, List<QFilter> matchFirstFilters,
        Map<Long, BigDecimal[]> reserveQtyMap) {
        // 实时库存字段
        Set<String> balanceSelectorSet = new HashSet<>();
        // Builds the sorted candidate balances for one row. The steps are: base balances with
        // reserve rows added, an optional first-out flag, an optional lot tracking join, the rule
        // sort, and finally a sort putting reserve rows first and lot-tracked rows next.
        Set<String> balanceTranSelectorSet = new HashSet<>();
        Set<String> balanceNullTranSelectorSet = new HashSet<>();
        // 批号跟踪字段
        Set<String> lotintrkSelectorSet = new HashSet<>();
        // 解析所需的实时库存和批号跟踪字段
        getAllSelectors(needCheckLotinTrack, orderRule, balanceSelectorSet, balanceTranSelectorSet,
            balanceNullTranSelectorSet, lotintrkSelectorSet);
        // 获取实时库存数据集
        DataSet invAccDataSet = getInvAccDataSet(balanceSelectorSet, balanceTranSelectorSet, balanceNullTranSelectorSet,
            balanceFilters, reserveQtyMap);
        // 首次出库处理
        boolean hasMatchFirst = false;
        // First-out balances are those that match both the first-out fields and every normal
        // filter. The left join marks them matchfirst 1 and others 0, and getOrderBy sorts that
        // flag first. The list is extended in place, but it is built new for each row.
        if (!matchFirstFilters.isEmpty()) {
            hasMatchFirst = true;
            matchFirstFilters.addAll(balanceFilters);
            DataSet matchFirstDataSet = QueryServiceHelper.queryDataSet(MatchingRuleOutNewHelper.class.getName(),
                InvAccConst.getBalTb(), "id as matchfirstId",
                matchFirstFilters.toArray(new QFilter[matchFirstFilters.size()]), "");
            invAccDataSet = invAccDataSet.leftJoin(matchFirstDataSet).on("id", "matchfirstId")
                .select(invAccDataSet.getRowMeta().getFieldNames(),
                    new String[] {"case when matchFirstId is null then 0 else 1 end matchfirst"})
                .finish();
        }
        // 需要返回批号跟踪号相关值或者根据批号跟踪号相关字段排序
        if (needCheckLotinTrack) {
            // One lot tracking record per lot number, production date and expiry date is used. The
            // join needs all three to match, and distinct removes repeated lot tracking rows
            // before the join.
            Set<Long> ids = getLotTrakIds(lotintrkFilters);
            QFilter idFilter = new QFilter("id", "in", ids);
            DataSet lotintrkDataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                "im_lotintrack", String.join(",", lotintrkSelectorSet), idFilter.toArray(), "").distinct();
            // 根据批号进行左关联
            invAccDataSet = invAccDataSet.join(lotintrkDataSet, JoinType.LEFT).on("lotnum", "trk_lotnumber")
                .on("producedate", "trk_producedate").on("expirydate", "trk_expirydate")
                .select(invAccDataSet.getRowMeta().getFieldNames(), lotintrkDataSet.getRowMeta().getFieldNames())
                .finish();
        }
        // 排序
        List<String> orderbys = getOrderBy(orderRule, hasMatchFirst, needCheckLotinTrack);
        invAccDataSet = invAccDataSet.orderBy(orderbys.toArray(new String[orderbys.size()]));
        // 有批号跟踪的存前面
        if (invAccDataSet.getRowMeta().getFieldIndex("trk_lotnumber", false) != -1) {
            invAccDataSet = invAccDataSet.addField("case when trk_lotnumber is null then 0 else 1 end ", "isLotTrack");
        } else {
            invAccDataSet = invAccDataSet.addField("0", "isLotTrack");
        }
        // 优先取预留，其次有批号跟踪的，再次取原顺序
        invAccDataSet = invAccDataSet.orderBy(new String[] {"isreserve desc", "isLotTrack desc"})
            .removeFields(new String[] {"isreserve", "isLotTrack"});
        return invAccDataSet;
    }

    /**
     * 获取批号跟踪的id
     *
     * @param lotintrkFilters
     * @return
     */
    private Set<Long> getLotTrakIds(List<QFilter> lotintrkFilters) {
        // Groups the org and material's lot tracking records by lot number, production date and
        // expiry date. For each group it keeps the id picked by maxP on biztime.
        Set<Long> ids = new HashSet<>(16);
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "im_lotintrack",
            "id,biztime,lotnumber,producedate,expirydate", lotintrkFilters.toArray(new QFilter[lotintrkFilters.size()]), "");
        dataSet = dataSet.groupBy(new String[] {"lotnumber","producedate","expirydate"}).maxP("biztime", "id").finish();
        try {
            // 获取必要的字段数据
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
            }
        } finally {
            dataSet.close();
        }
        return ids;
    }

    /**
     * 获取实时库存数据集
     *
     * @param balanceSelectorSet
     * @param balanceNullTranSelectorSet
     * @param balanceFilters
     * @return
     */
    private DataSet getInvAccDataSet(Set<String> balanceSelectorSet, Set<String> balanceTranSelectorSet,
        Set<String> balanceNullTranSelectorSet, List<QFilter> balanceFilters, Map<Long, BigDecimal[]> reserveQtyMap) {
        // Queries every balance column plus the extra selectors with the row's filters. It then
        // adds reserve rows, applies the base-unit swap for INV0009 and merges reserve-balance
        // quantities. Finally it derives available quantities through ReserveHelper and keeps rows
        // whose current quantity column is above zero.
        MainEntityType invaccEntityType = EntityMetadataCache.getDataEntityType(InvAccConst.getBalTb());
        // 获取实时库存所有字段
        Set<String> allBalanceSelectorSet = new HashSet<>();
        allBalanceSelectorSet.addAll(invaccEntityType.getAllFields().keySet());
        allBalanceSelectorSet.addAll(balanceSelectorSet);
        allBalanceSelectorSet.addAll(balanceNullTranSelectorSet);
        DataSet balanceDataSet = QueryServiceHelper.queryDataSet(MatchingRuleOutNewHelper.class.getName(),
            InvAccConst.getBalTb(), String.join(",", allBalanceSelectorSet),
            balanceFilters.toArray(new QFilter[balanceFilters.size()]), "");
        // Each reservation for this entry becomes an extra copy of its balance row. The copy has a
        // newly generated id, quantities equal to the reserved ones, lock quantities of 0 and
        // isreserve 1. For example, balance 10 with 20 reserved yields the original row 10 plus a
        // reserve row with quantity 20. Its generated id is what the match returns as invaccId.
        if (reserveQtyMap != null && !reserveQtyMap.isEmpty()) {
            RowMeta sourceMeta =
                new RowMeta(new Field[] {new Field("bal_id", DataType.LongType), new Field("re_qty", DataType.BigDecimalType),
                    new Field("re_baseqty", DataType.BigDecimalType), new Field("re_qty2nd", DataType.BigDecimalType),
                    new Field("bal_genid", DataType.LongType)});
            DataSetBuilder dataSetBuilder =
                Algo.create(getClass().getName()).createDataSetBuilder((RowMeta)sourceMeta);
            long[] genIds = ID.genLongIds(reserveQtyMap.size());
            int i = 0;
            for (Entry<Long, BigDecimal[]> entry : reserveQtyMap.entrySet()) {
                BigDecimal[] qtys = entry.getValue();
                dataSetBuilder.append(new Object[] {entry.getKey(), qtys[0], qtys[1], qtys[2], genIds[i++]});
            }
            DataSet reserveQtyData = dataSetBuilder.build();
            reserveQtyData = balanceDataSet.copy().join(reserveQtyData, JoinType.INNER).on("id", "bal_id")
                .select(balanceDataSet.getRowMeta().getFieldNames(),
                    new String[] {"re_qty", "re_baseqty", "re_qty2nd", "bal_genid"})
                .finish();
            reserveQtyData = reserveQtyData.addField("1", "isreserve");
            // Both sides need isreserve before the union. The select above puts the reserve rows'
            // columns in the balance set's order so they line up.
            balanceDataSet = balanceDataSet.addField("0", "isreserve");
            reserveQtyData = reserveQtyData.updateFields(
                new String[] {"id", "qty", "baseqty", "qty2nd",
                    "lockqty", "lockbaseqty", "lockqty2nd"},
                new String[] {"bal_genid", "re_qty", "re_baseqty", "re_qty2nd",
                    "0", "0", "0"})
                .select(balanceDataSet.getRowMeta().getFieldNames());
            balanceDataSet = balanceDataSet.union(reserveQtyData);
        } else {
            balanceDataSet = balanceDataSet.addField("0", "isreserve");
        }
        boolean isBaseUtilUpdInv = SupplyChainParameterHelper.isEnableScmParam("INV0009");
        // With INV0009 on, unit and quantity are replaced by base unit and base quantity.
        // getEntryAllInfoListMap converts matched quantities back to the row unit.
        if (isBaseUtilUpdInv) {
            balanceDataSet = balanceDataSet.updateFields(
                new String[] {"unit", "qty", "lockqty"},
                new String[] {"baseunit", "baseqty", "lockbaseqty"});
        }
        balanceDataSet = mergeReserveQty(balanceDataSet);
        // 数据集处理
        Set<String> allResultSelectorSet = new HashSet<>(balanceSelectorSet.size() + balanceTranSelectorSet.size());
        allResultSelectorSet.addAll(balanceSelectorSet);
        allResultSelectorSet.addAll(balanceTranSelectorSet);
        // 是否预留标记字段
        allResultSelectorSet.add("isreserve");
        // Example: currentInvaccQtyCol avbqty gives "avbqty > 0", which drops balances with no
        // positive quantity in the rule's column.
        String qtyNotZerofilter = new StringBuilder(currentInvaccQtyCol).append(" > 0").toString();
        DataSet avbbaseqtyDataSet = ReserveHelper.getAvbbaseqty(balanceDataSet)
            .select(allResultSelectorSet.toArray(new String[allResultSelectorSet.size()])).filter(qtyNotZerofilter);
        return avbbaseqtyDataSet;
    }

    /**
     * 获取排序字段
     *
     * @param orderRule
     * @return
     */
    private List<String> getOrderBy(MatchingRuleOutOrder orderRule, boolean hasMatchFirst,
        boolean needCheckLotinTrack) {
        // The sort list has three parts: the first-out flag when used, then each rule item in seq
        // order, then "id asc" to fix ties. Example: producedate asc with null handling plus lot
        // tracking expirydate desc gives matchfirst desc, producedate_nulltrans asc,
        // trk_expirydate desc, id asc.
        List<DynamicObject> orderAttrs = orderRule.getOrderAttrs();
        List<String> orderbys = new ArrayList<>(orderAttrs.size() + 2);
        if (hasMatchFirst) {
            orderbys.add("matchfirst desc");
        }
        // 所有条件设置orderby
        for (DynamicObject orderAttr : orderAttrs) {
            Long orderId = orderAttr.getLong("id");
            String source = orderAttr.getString("source");
            String srccol = orderAttr.getString("srccol");
            String type = orderAttr.getString("type");
            String valueouttype = orderAttr.getString("valueouttype");
            if ("im_lotintrack".equals(source) && !needCheckLotinTrack) {
                continue;
            }
            if ("im_lotintrack".equals(source)) {
                srccol = LOTINTRK_PRE.concat(srccol);
            }
            // 通过自定义的新的sql排序
            if ("custom".equals(type)) {
                String customTranCol = customtransCases.get(orderId);
                if (customTranCol != null) {
                    // 取转换后的自定义排序字段
                    srccol = srccol.concat(CUSTOMTRANS_SUF);
                    orderbys.add(new StringBuilder(srccol).append(' ').append("asc").toString());
                }
            } else {
                if ("B".equals(valueouttype) || "C".equals(valueouttype)) {
                    String nullTranCol = nulltransCases.get(orderId);
                    if (nullTranCol != null) {
                        // 取转换后的空结果排序字段
                        srccol = srccol.concat(NULLTRANS_SUF);
                    }
                }
                orderbys.add(new StringBuilder(srccol).append(' ').append(type).toString());
            }
        }
        // 确保排序结果的稳定性
        orderbys.add("id asc");
        return orderbys;
    }

    /**
     * 获取表体出库数据
     *
     * @param invAccDataSet
     * @param index
     * @param qty
     * @param orgid
     * @param material
     * @param unit
     * @param orderRule
     * @return
     */
    private Map<String, Object> getEntryAllInfoListMap(DataSet invAccDataSet, int index, Long srcEntryId,
        BigDecimal qty, BigDecimal dQty, Long orgid, DynamicObject material, DynamicObject unit, DynamicObject dunit,
        MatchingRuleOutOrder orderRule, List<String> entryNoUpdateFieldValueList, boolean needCheckLotinTrack) {
        // 获取物料
        Long materialid = (Long)(material.getPkValue());
        // Walks the sorted balances and takes quantity from each until the row quantity is
        // covered. Every taken balance becomes one result line with its own entry id. The
        // remaining balance quantity is written back to the page cache or the inner map for later
        // rows. It then returns the row summary with the rounded shortage in plusQty.
        DynamicObject materialmaster = material.getDynamicObject("masterid");
        Long materialmasterid = (Long)materialmaster.getPkValue();
        // 获取物料主档信息
        Long masterId = (Long)((DynamicObject)material.get("masterId")).getPkValue();
        DynamicObject baseUnit = materialmaster.getDynamicObject("baseunit");
        Map<String, Object> info = materialInfo.get(masterId);
        String unitConvertDir = (String)info.get("unitconvertdir");
        boolean isBaseUtilUpdInv = SupplyChainParameterHelper.isEnableScmParam("INV0009");
        // 单据行剩余待匹配数量
        BigDecimal plusQty = qty;
        // 整体匹配字段
        String overallMatchCol = orderRule.getOverallMatchCol();
        String preOverallMatchVal = null;
        String overallMatchVal = null;
        boolean needOverallMatch = false;
        // Overall matching is turned off when its column is a lot tracking column but no lot
        // tracking join was made, because that column would not exist.
        if (overallMatchCol != null) {
            if (overallMatchCol.startsWith(LOTINTRK_PRE) && !needCheckLotinTrack) {
                needOverallMatch = false;
            } else {
                needOverallMatch = true;
            }
        }
        // 获取处理扩展所需字段值
        Map<String, Object> handleExpandNeedFieldValues = getHandleExpandNeedFieldValues(index);
        int seq = 0;
        List<Map<String, Object>> singleEntryInfoList = new ArrayList<>(16);
        Map<String, String> unitCacheMap = new HashMap<>(16);
        for (Row row : invAccDataSet) {
            // Once the row is covered and there is no overall matching, no further balances are
            // read.
            if (plusQty.compareTo(BigDecimal.ZERO) <= 0 && !needOverallMatch) {
                break;
            }
            Long invaccId = row.getLong("id");
            // 剩余数量
            BigDecimal invaccQty = row.getBigDecimal(currentInvaccQtyCol);
            // “库存不允许修改的基本单位跟随基本数量库存更新”参数启用时，此单据的基本数量均转为对应的单位余额数量
            if (isBaseUtilUpdInv) {
                BigDecimal unitRate = BillUnitHelper.getUnitRateConv(materialmasterid, (Long)(baseUnit.getPkValue()),
                    (Long)(unit.getPkValue()), unitCacheMap);
                invaccQty = PrecisionAccountHelper.dealWithprecision(unit, invaccQty.multiply(unitRate));
            }
            // A remaining quantity left by an earlier row for the same balance id replaces the
            // queried quantity. With a view it comes from the page cache, otherwise from
            // remainRecordQtyMapInner.
            BigDecimal remainRecordQty = MatchingRuleOutPageCache.getRemainQtyByPageCache(view, invaccId);
            if (view == null) {
              remainRecordQty = remainRecordQtyMapInner.get(invaccId);
            }
            if (remainRecordQty != null) {
                invaccQty = remainRecordQty;
            }
            // 跳过无可用和无预留数量数据
            if (BigDecimal.ZERO.compareTo(invaccQty) >= 0) {
                continue;
            }
            // 当前库存行是否需整体匹配
            boolean currentRowOverall = false;
            // 整体匹配值相同的库存行需全部匹配
            if (needOverallMatch) {
                Object overallMatchObj = row.get(overallMatchCol);
                if (overallMatchObj != null) {
                    overallMatchVal = overallMatchObj.toString();
                } else {
                    overallMatchVal = NULL_STR;
                }
                if (preOverallMatchVal == null || overallMatchVal.equals(preOverallMatchVal)
                    || plusQty.compareTo(BigDecimal.ZERO) > 0) {
                    currentRowOverall = true;
                }
                preOverallMatchVal = overallMatchVal;
            }
            // 数量已匹配结束且无需整体匹配时结束
            if (plusQty.compareTo(BigDecimal.ZERO) <= 0 && !currentRowOverall) {
                break;
            }

            // 首行占用单据原行id
            long entryId = srcEntryId;
            // The first matched balance keeps the bill row's own entry id unless it is 0. Each
            // further line gets a new id from entryTable.
            if (entryId == 0 || seq > 0) {
                entryId = getEntryId();
            }
            BigDecimal currentQty;
            // 预计减少数量
            if (plusQty.compareTo(invaccQty) >= 0 || currentRowOverall) {
                currentQty = invaccQty;
            } else {
                currentQty = plusQty;
            }
            // 库存行匹配后剩余数量
            BigDecimal invaccPlusQty = invaccQty.subtract(currentQty);
            // 单据行剩余待匹配数量
            plusQty = plusQty.subtract(currentQty);
            Map<String, Object> singleEntryMap =
                putReturnEntryMap(row, invaccId, entryId, materialid, currentQty, entryNoUpdateFieldValueList);
            singleEntryMap.put("materialmasterid", materialmasterid);
            singleEntryInfoList.add(singleEntryMap);
            // Records the matched line and the balance's remaining quantity, so later rows see the
            // reduced quantity.
            MatchingRuleOutPageCache.updateMatchPageCache(view, entryId, invaccId, currentQty, invaccPlusQty);
            if (view == null) {
              remainRecordQtyMapInner.put(invaccId, invaccPlusQty);
            }
            seq++;
        }
        // Quantities are rounded half-up to the row unit's precision. The auxiliary quantity uses
        // the auxiliary unit's precision, or scale 0 when there is no auxiliary unit.
        Integer precision = (Integer)(unit.get("precision"));
        Integer dPrecision = (dunit != null ? (Integer)(dunit.get("precision")) : 0);
        Map<String, Object> entryMap = new HashMap<>(10);
        // 传递匹配的配置主数据id
        entryMap.put("orgid", orgid);
        entryMap.put("materialmasterid", materialmasterid);
        entryMap.put("materialname", materialmaster.getString("name"));
        entryMap.put("rulename", orderRule.getRuleName());
        entryMap.put("qtyCol", getPure(currentQtyCol));
        entryMap.put("unitCol", getPure(currentUnitCol));
        // plusQty is above zero on a shortage and can be below zero after overall matching
        // over-takes. showConfirmIfNeed only reacts to values above zero.
        entryMap.put("qty", qty.setScale(precision, RoundingMode.HALF_UP));
        entryMap.put("dQty", dQty.setScale(dPrecision, RoundingMode.HALF_UP));
        entryMap.put("plusQty", plusQty.setScale(precision, RoundingMode.HALF_UP));
        entryMap.put("saveshortagerow", saveshortagerow);
        entryMap.put("expandNeedFieldValues", handleExpandNeedFieldValues);
        entryMap.put("entryInfo", singleEntryInfoList);
        entryMap.put("isUseAuxQty", materialUseAuxUnit);
        if (!StringUtils.isEmpty(dQtyCol)) {
            entryMap.put("dQtyCol", getPure(dQtyCol));
        }
        entryMap.put("unitConvertDir", unitConvertDir);
        entryMap.put("qtyCol2nd", qtyCol2nd);
        // Carries this row's isZero so the shortage message can choose between the base and the
        // auxiliary quantity wording.
        entryMap.put("isZero", info.get("isZero"));
        return entryMap;
    }

    /**
     * 获取匹配结果扩展所需字段值
     *
     * @param index
     * @return
     */
    private Map<String, Object> getHandleExpandNeedFieldValues(int index) {
        // Reads each extension field from the entry row. Basedata values are reduced to their
        // primary key, and keys are stored as bare field names.
        Map<String, Object> handleExpandNeedFieldValues = new HashMap<>(handleExpandNeedFields.size());
        for (String field : handleExpandNeedFields) {
            Object fieldValue = getEntryValue(new StringBuilder(entry).append('.').append(field).toString(), index);
            if (fieldValue instanceof DynamicObject) {
                fieldValue = ((DynamicObject)fieldValue).getPkValue();
            }
            handleExpandNeedFieldValues.put(getPure(field), fieldValue);
        }
        return handleExpandNeedFieldValues;
    }

    /**
     * 处理单据返回字段值
     *
     * @param row
     * @param invaccId
     * @param entryId
     * @param materialid
     * @param currentQty
     * @param entryNoUpdateFieldValueList
     * @return
     */
    private Map<String, Object> putReturnEntryMap(Row row, Long invaccId, Long entryId, Long materialid,
        BigDecimal currentQty, List<String> entryNoUpdateFieldValueList) {
        // Starts every line with entryId and invaccId, then adds the return fields in returnorder
        // order under bare bill field names. Material gets the bill's material id, and the current
        // quantity column gets the matched quantity. Other quantity keys are skipped, fields
        // listed in the row's no-update value are skipped, and every other field is copied from
        // the balance row by its inventory column name.
        Map<String, Object> singleEntryMap = new LinkedHashMap<>(updateFields.size() * 2);
        singleEntryMap.put("entryId", entryId);
        singleEntryMap.put("invaccId", invaccId);
        for (Entry<String, String> updateField : updateFields.entrySet()) {
            String invacccol = updateField.getKey();
            // 过滤被参数配置的字段
            String srcbillcol = getPure(updateField.getValue());
            if (entryNoUpdateFieldValueList.contains(srcbillcol)) {
                continue;
            }
            if ("material".equals(invacccol)) {
                singleEntryMap.put(srcbillcol, materialid);
            } else if (currentInvaccQtyCol.equals(invacccol)) {
                singleEntryMap.put(srcbillcol, currentQty);
            } else if (ALL_QTYFIELDS.contains(invacccol)) {
                // 其余数量字段不返回
                continue;
            } else {
                Object value = row.get(invacccol);
                singleEntryMap.put(srcbillcol, value);
            }
        }
        return singleEntryMap;
    }

    /**
     * 添加批号主档信息回写
     *
     * @param entryInfoList
     */
    private void addLotMainFileReturn(List<Map<String, Object>> entryInfoList) {
        // Works only when the lot master file is in use. It collects the lot number of every
        // result line, loads the lot configuration and lot master records, joins them to the lines
        // by lot number and material, and copies the lot id and mapped return fields into each
        // line.
        boolean isUseLotMF = LotMainFileHelper.isUseLotMainFile();
        if (isUseLotMF) {
            String lotnumKey = getPure(lotnumCol);
            RowMeta lotRowMeta = new RowMeta(new Field[] {new Field("invaccId", DataType.LongType),
                new Field("entry_materialid", DataType.LongType), new Field("entry_orgid", DataType.LongType),
                new Field("entry_lotnum", DataType.StringType)});
            DataSetBuilder lotDsBuilder = Algo.create(getClass().getName()).createDataSetBuilder(lotRowMeta);
            Set<String> lotnums = new HashSet<>();
            for (Map<String, Object> entryMap : entryInfoList) {
                // Empty maps (rows without a rule) and error maps have no match lines to read.
                if (entryMap.isEmpty() || entryMap.containsKey("errMsg")) {
                    continue;
                }
                Long orgid = (Long)entryMap.get("orgid");
                Long materialmasterid = (Long)entryMap.get("materialmasterid");
                List<Map<String, Object>> singleEntryInfoList =
                    (List<Map<String, Object>>)entryMap.get("entryInfo");
                for (Map<String, Object> singleEntryMap : singleEntryInfoList) {
                    Long invaccId = (Long)(singleEntryMap.get("invaccId"));
                    String lotnum = (String)(singleEntryMap.get(lotnumKey));
                    if (lotnum == null || lotnum.isEmpty()) {
                        continue;
                    }
                    lotnums.add(lotnum);
                    lotDsBuilder.append(new Object[] {invaccId, materialmasterid, orgid, lotnum});
                }
            }
            if (!lotnums.isEmpty()) {
                // 获取批号配置信息
                Set<DynamicObject> lotCfgs =
                    (Set<DynamicObject>)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                        "LotMainFileService", "getLotMainFileBillConfigByBillAndLotNum",
                        new Object[] {formid, entry, billDynObj, lotnumCol});
                if (lotCfgs == null || lotCfgs.size() == 0) {
                    return;
                }
                // Only the first configuration in the returned set is used.
                DynamicObject lotCfg = (DynamicObject)(new ArrayList<>(lotCfgs)).get(0);
                String lotidCol = lotCfg.getString("lotidfield");
                Long lottypeid = lotCfg.getDynamicObject("masterfiletype").getLong("id");
                // 获取批号主档唯一性控制参数
                Integer lotUnqCtrl = (Integer)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                    "LotMainFileService", "getUnqctrl", new Object[0]);
                // 批量获取批号主档返回参数
                DynamicObject firstEntry;
                if (model != null) {
                    firstEntry = model.getEntryRowEntity(entry, selectRows.get(0));
                } else {
                    firstEntry = entriesDynObj.get(0);
                }
                Map<String, String> lotMainFileReturnParamMaps =
                    (Map<String, String>)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                        "LotMainFileService", "getReturnParamMapping",
                        new Object[] {billDynObj, firstEntry, lotidCol});
                DataSet lotEntryDataSet = lotDsBuilder.build();
                Set<String> lotSelectorSet = new HashSet<>(4 + lotMainFileReturnParamMaps.size());
                lotSelectorSet.add("id");
                lotSelectorSet.add("number");
                lotSelectorSet.add("material");
                lotSelectorSet.add("createorg");
                lotSelectorSet.addAll(lotMainFileReturnParamMaps.keySet());
                DataSet lotMainFileDataSet =
                    QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_lot",
                        String.join(",", lotSelectorSet),
                        new QFilter("number", "in", lotnums).and("masterfiletype", "=", lottypeid).toArray(), "");
                JoinDataSet tempDataSet =
                    lotEntryDataSet.join(lotMainFileDataSet).on("entry_lotnum", "number").on("entry_materialid", "material");
                // With uniqueness control 3 or 4 the lot must also belong to the row's org, so the
                // join adds org as a key.
                if (lotUnqCtrl == 3 || lotUnqCtrl == 4) {
                    tempDataSet.on("entry_orgid", "createorg");
                }
                DataSet result =
                    tempDataSet.select(new String[] {"invaccId"}, lotMainFileDataSet.getRowMeta().getFieldNames())
                        .finish();
                Map<Long, Map<String, Object>> lotReturnMap = new HashMap<>();
                for (Row row : result) {
                    Map<String, Object> lotReturnAttrs = new HashMap<>(lotMainFileReturnParamMaps.size());
                    Long invaccId = row.getLong("invaccId");
                    Long lotid = row.getLong("id");
                    lotReturnAttrs.put(getPure(lotidCol), lotid);
                    for (Entry<String, String> returnEntry : lotMainFileReturnParamMaps.entrySet()) {
                        String lotKey = returnEntry.getKey();
                        String billKey = returnEntry.getValue();
                        // Header fields (no '.') and the lot number itself are not copied back to
                        // the entry lines.
                        if (billKey.lastIndexOf('.') == -1 || "number".equals(lotKey)) {
                            continue;
                        }
                        lotReturnAttrs.put(getPure(billKey), row.get(lotKey));
                    }
                    // When one balance id joins several lots, the last result row wins.
                    lotReturnMap.put(invaccId, lotReturnAttrs);
                }
                for (Map<String, Object> entryMap : entryInfoList) {
                    if (entryMap.isEmpty() || entryMap.containsKey("errMsg")) {
                        continue;
                    }
                    List<Map<String, Object>> singleEntryInfoList =
                        (List<Map<String, Object>>)entryMap.get("entryInfo");
                    for (Map<String, Object> singleEntryMap : singleEntryInfoList) {
                        Long invaccId = (Long)(singleEntryMap.get("invaccId"));
                        Map<String, Object> lotReturnAttrs = lotReturnMap.get(invaccId);
                        if (lotReturnAttrs != null) {
                            for (Entry<String, Object> lotReturnAttr : lotReturnAttrs.entrySet()) {
                                String lotReturnCol = lotReturnAttr.getKey();
                                Object lotReturnValue = lotReturnAttr.getValue();
                                // putIfAbsent keeps values the line already has from the balance
                                // row, so lot master values only fill missing fields.
                                singleEntryMap.putIfAbsent(lotReturnCol, lotReturnValue);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when a shortage dialog was shown. With no view, or matchshortage "match",
     * it returns false without checking. The dialog's callback receives the form, entry, operation
     * key, selected rows and all results as JSON.
     */
    public boolean showConfirmIfNeed(List<Map<String, Object>> entryInfoList) {
        if (view == null) {
            return false;
        }
        if (!"match".equals(matchshortage)) {
            boolean isEnough = true;
            int selectRowIndex = 0;
            StringBuilder notEnoughMsgBuilder = new StringBuilder();
            for (Map<String, Object> entryInfo : entryInfoList) {
                // Empty maps still take a position, so selectRowIndex stays aligned with
                // selectRows.
                if (entryInfo.isEmpty()) {
                    selectRowIndex++;
                    continue;
                }
                BigDecimal plusQty = (BigDecimal)entryInfo.get("plusQty");
                if (plusQty.compareTo(BigDecimal.ZERO) > 0) {
                    isEnough = false;
                    int index = selectRows.get(selectRowIndex);
                    String materialName = (String)entryInfo.get("materialname");
                    String ruleName = (String)entryInfo.get("rulename");
                    boolean isZero = (Boolean)entryInfo.get("isZero");
                    String notEnoughMsg = "";
                    // The wording names a base quantity unless the rule quantity is a second
                    // quantity and the row quantity was non-zero, in which case it names an
                    // auxiliary quantity.
                    if (!isAvbQty2nd || isAvbQty2nd && isZero) {
                        notEnoughMsg =
                            String.format(ResManager.loadKDString("第%1$d行的物料：%2$s，%3$s，不足数量为：%4$s。",
                                "MatchingRuleOutHandler_4", "scmc-im-business", new Object[0]), index + 1, materialName, ruleName,
                                plusQty);
                    } else {
                        notEnoughMsg =
                            String.format(ResManager.loadKDString("第%1$d行的物料：%2$s，%3$s，不足辅助数量为：%4$s。",
                                "MatchingRuleOutHandler_8", "scmc-im-business", new Object[0]), index + 1, materialName,
                                ruleName, plusQty);
                    }
                    notEnoughMsgBuilder.append(notEnoughMsg).append("\n");
                }
                selectRowIndex++;
            }
            if (!isEnough) {
                ConfirmCallBackListener cb = new ConfirmCallBackListener("cb_matchruleout_new", formPlugin);
                Map<String, Object> matchResult = new HashMap<>(5);
                matchResult.put("formid", formid);
                matchResult.put("entry", entry);
                matchResult.put("operatekey", operatekey);
                matchResult.put("selectRows", selectRows);
                matchResult.put("entryInfoList", entryInfoList);
                // "notmatch" shows an information box without a choice. Any other setting asks OK
                // or Cancel about matching with current stock, and both send the same payload to
                // cb_matchruleout_new.
                if ("notmatch".equals(matchshortage)) {
                    view.showConfirm(ResManager.loadKDString("以下物料库存不足", "MatchingRuleOutHandler_5", "scmc-im-business", new Object[0]),
                        notEnoughMsgBuilder.toString(), MessageBoxOptions.None, ConfirmTypes.Default, cb, null,
                        SerializationUtils.toJsonString(matchResult));
                } else {
                    view.showConfirm(
                        ResManager.loadKDString("以下物料库存不足，是否按现有库存匹配？", "MatchingRuleOutHandler_6", "scmc-im-business", new Object[0]),
                        notEnoughMsgBuilder.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null,
                        SerializationUtils.toJsonString(matchResult));
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 获取纯字段，去掉实体编码部分， 例如：a.b.c.d 变成d
     *
     * @param currentValue
     * @return
     */
    protected static String getPure(String currentValue) {
        int lastIndex = currentValue.lastIndexOf('.');
        if (lastIndex != -1) {
            return currentValue.substring(lastIndex + 1);
        } else {
            return currentValue;
        }
    }

    /**
     * 判断值是为null的
     *
     * @param value
     * @return 为null、空字符串或零返回true，否则返回false
     */
    private static boolean isNullValue(Object value) {
        // Values of any other type, including basedata objects and Boolean false, count as
        // present.
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String)value).isEmpty();
        } else if (value instanceof BigDecimal) {
            if (BigDecimal.ZERO.compareTo((BigDecimal)value) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generates a new id from the entry table for each extra match line of a row.
     */
    private long getEntryId() {
        return DB.genLongId(entryTable);
    }

    /**
     * Assumes row index i of the view is row i of entriesDynObj.
     */
    private Long getEntryId(int index) {
        return (Long)entriesDynObj.get(index).getPkValue();
    }

    /**
     * key is a configured path, either header field or "entry.field". index is an entry row index,
     * and the value is returned as stored: basedata object, BigDecimal, String and so on.
     */
    protected abstract Object getEntryValue(String key, int index);

    /**
     * When the supply chain parameter is on, every reserve-balance record is summed per inventory
     * id and added to the matching balance's lock quantities. For example, lockqty 5 with records
     * of 3 and 4 becomes 12. If there are no records, the dataset is returned unchanged.
     */
    private DataSet mergeReserveQty(DataSet invAccDataSet) {
        if (!SupplyChainParameterHelper.getScmParam()) {
            return invAccDataSet;
        }
        DataSet spDataSet = QueryServiceHelper.queryDataSet(MatchingRuleOutNewHelper.class.getName(),
            "msmod_reserve_bal_sp", "invid,baseqty as spbaseqty,qty as spqty ,qty2nd as spqty2nd", null, null);
        if (!spDataSet.hasNext()) {
            return invAccDataSet;
        }
        spDataSet = spDataSet.groupBy(new String[] {"invid"}).sum("spbaseqty").sum("spqty").sum("spqty2nd").finish();
        String[] invaccFields = invAccDataSet.getRowMeta().getFieldNames();
        DataSet qty = invAccDataSet.join(spDataSet, JoinType.LEFT).on("id", FILED_INVID).select(invaccFields, RESERVE_SP_FIELDS)
            .finish();
        return calReverseQty(qty);
    }

    /**
     * Rewrites the selected field list in place, so each lock column is replaced by its sum with
     * the joined reserve-balance quantity under the same name.
     */
    private DataSet calReverseQty(DataSet qty) {
        String[] spFieldNames = qty.getRowMeta().getFieldNames();
        for (int i = 0; i < spFieldNames.length; i++) {
            if ("lockqty".equals(spFieldNames[i])) {
                spFieldNames[i] = "(lockqty + spqty) AS lockqty";
            }
            if ("lockbaseqty".equals(spFieldNames[i])) {
                spFieldNames[i] = "(spbaseqty + lockbaseqty) AS lockbaseqty";
            }
            if ("lockqty2nd".equals(spFieldNames[i])) {
                spFieldNames[i] = "(spqty2nd + lockqty2nd) AS lockqty2nd";
            }
        }
        return qty.select(spFieldNames);
    }
}
