/*
 * Turns an audited inventory count scheme into inventory count bills and saves them. handleLogic
 * marks the scheme as audited. It then builds query filters from the scheme's owners, warehouses,
 * locations, materials and saved filter string, and reads either end-of-date balances or the live
 * balance table. Rows are sorted by the scheme's split dimensions plus its sort entries: each new
 * combination of dimension values opens a new bill with a header copied from the scheme, and
 * further rows of that combination become more entries. Entry quantities come from the book
 * quantity and the scheme's default-value and check settings, serial numbers are attached when
 * counting serials on live stock, and all bills go through one save operation whose validation
 * errors become a single exception.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.mvc.bill.BillTypeApHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.consts.InvCountSchemeConst;
import kd.scmc.im.enums.InvCountInfoDefultValueEnum;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.utils.DateUtils;
import kd.sdk.scmc.im.extpoint.IInvCountSchemeAuditExpand;

/**
 * Holds no state apart from the constant query key. getInstance returns a fresh instance on each
 * call, and the private constructor keeps other code from creating one directly.
 */
public class InvCountSchemeServiceHelper {
	/**
	 * Passed as the algorithm key to each dataset query in this class, both QueryServiceHelper and
	 * raw DB queries.
	 */
	private static final String algoKey = InvCountSchemeServiceHelper.class.getName();

	public static InvCountSchemeServiceHelper getInstance() {
		return new InvCountSchemeServiceHelper();
	}

	private InvCountSchemeServiceHelper() {
	}

	/**
	 * 处理审核逻辑
	 * 
	 * @param invCountScheme 盘点方案单据头
	 */
	public void handleLogic(DynamicObject invCountScheme) {
		// 16 is only an initial capacity; the list holds every bill produced for the scheme.
		List<DynamicObject> finallyInvCountData = new ArrayList<>(16);
		finallyInvCountData.addAll(handleDetailLogic(invCountScheme));
		// All bills go through a single save operation on im_invcountbill with no options, so each
		// bill passes the save operation's validators in the same batch.
		OperationResult result = OperationServiceHelper.executeOperate("save", "im_invcountbill",
				finallyInvCountData.toArray(new DynamicObject[0]), null);
		// A null or empty result message is taken as success and the method returns without
		// throwing.
		if (null == result.getMessage() || 0 == result.getMessage().length()) {
			return;
		}
		StringBuilder errMsg = new StringBuilder();
		List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
		for (ValidateResult validateError : validateErrors) {
			List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
			for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
				String message = operateErrorInfo.getMessage();
				// Deduplicates by substring search in the text built so far, so a failure reported
				// for several bills is listed once. A message already contained in an earlier one
				// is also left out.
				if (!errMsg.toString().contains(message)) {
					errMsg.append(message).append("\n");
				}
			}
		}
		throw new KDBizException(errMsg.toString());
	}

	/**
	 * 详细处理
	 * 
	 * @param invCountSchemeObj 盘点方案对象
	 * @return List集合
	 */
	@SuppressWarnings("unchecked")
	private List<DynamicObject> handleDetailLogic(DynamicObject invCountSchemeObj) {
		// Status C is set only on the in-memory scheme object; nothing in this helper saves the
		// scheme itself.
		invCountSchemeObj.set("billstatus", "C");
		// The backup condition chooses the data source: enddateinvacc reads balances as of the
		// scheme's end date, and invacc reads the live balance table.
		String backupcondition = invCountSchemeObj.getString("backupcondition");
		DataSet invCountDataSet;
		// 数据备份条件
		if (new String("enddateinvacc").equals(backupcondition)) {
			// Built without a baseqty filter for this condition, so zero quantities are removed by
			// the qty <> 0 filter below instead.
			Set<QFilter> setQFilter = getListQFilterFromInvCountScheme(invCountSchemeObj);
			invCountDataSet = InvCountSchemeAuditHelper.handleEndDateInvAccToInvCountOp(invCountSchemeObj, setQFilter);
			// 2.2 过滤数量为0的单据明细
			invCountDataSet = invCountDataSet.filter("qty <> 0");
			// 2.3 根据维度生成盘点单；单据明细根据排序生成
			return getInvOrEndDateInvAccToInvCountData(invCountSchemeObj, invCountDataSet, setQFilter);
		} else if (new String("invacc").equals(backupcondition)) {
			// 1.取出实时结存所有数据
			Set<QFilter> listQFilter = getListQFilterFromInvCountScheme(invCountSchemeObj);
			// Live balances are read straight from the balance table, using the field list built
			// in getInvAccQueryField, which includes the balance id as invaccid.
			invCountDataSet = QueryServiceHelper.queryDataSet(algoKey, InvAccConst.getBalTb(), getInvAccQueryField(),
					listQFilter.toArray(new QFilter[listQFilter.size()]), null);
			// 2.2根据维度生成盘点单；单据明细根据排序生成
			return getInvOrEndDateInvAccToInvCountData(invCountSchemeObj, invCountDataSet, listQFilter);
		} else {
			// Reached for a null or empty condition as well as for unknown values.
			throw new KDBizException(ResManager.loadKDString("只支持数据备份条件为“截止业务日期库存”和“即时库存”两种方式。",
					"InvCountSchemeAuditServiceImpl_1", "scmc-im-mservice", new Object[0]));
		}

	}

	/**
	 * 获取即时库存或者截至库存单据信息
	 * 
	 * @param invCountSchemeObj 盘点方案单据头对象
	 * @param dataSet           数据集
	 * @param listQFilter       过滤集合，这里没有使用
	 * @return 单据
	 */
	private List<DynamicObject> getInvOrEndDateInvAccToInvCountData(DynamicObject invCountSchemeObj, DataSet dataSet,
			Set<QFilter> listQFilter) {
		// 生成单据
		Set<String> dimensions = getDimenFields(invCountSchemeObj);
		// 必须按货主同并组
		dimensions.add("org");
		// Dimensions come first in the sort so all rows of one bill are contiguous.
		// preInsertInvCountBillByDimensions relies on this when it appends repeated keys to the
		// most recently opened bill. Order among the dimension fields follows HashSet iteration.
		List<String> sorts = new ArrayList<>(dimensions);
		// 获取物料ID和物料盘点信息ID Map
		DataSet copyDataSet = dataSet.copy();
		boolean isCountSn = invCountSchemeObj.getBoolean("countsn");
		// The lookup reads a copy so the original dataSet stays available for the join and sort
		// below.
		Map<String, Object> matIdAndMatInvIdMap = this.getMatIdAndMatInvIdMap(copyDataSet, isCountSn);
		// 排序
		List<String> sortFields = getSortFields(invCountSchemeObj);
		// Each sort entry arrives as a "field direction" string and is appended after the
		// dimensions.
		for (String sortField : sortFields) {
			if (!dimensions.contains(sortField)) {
				sorts.add(sortField);
			}
		}
		// Field names are captured before the join, so the later select drops the helper .number
		// columns that are added only for sorting.
		String[] fieldNames = dataSet.getRowMeta().getFieldNames();
		// 追加排序所需的字段
		DataSet orderByData = addOrderByData(dataSet, invCountSchemeObj);
		// 按分组维度 + 排序排序
		dataSet = orderByData.orderBy(sorts.toArray(new String[sorts.size()])).select(fieldNames);
		return preInsertInvCountBillByDimensions(dataSet, invCountSchemeObj, dimensions, matIdAndMatInvIdMap);
	}

	/**
	 * 追加排序所需的字段
	 * 
	 * @param data              要增加字段的数据，不修改原数据集
	 * @param invCountSchemeObj 盘点方案单据头对象
	 * @return 增加字段后的新数据集
	 */
	private DataSet addOrderByData(DataSet data, DynamicObject invCountSchemeObj) {
		// A sort field counts as base data only if im_inv_realbalance declares it as a
		// BasedataProp, whichever source the rows came from.
		MainEntityType realBalanceType = MetadataServiceHelper.getDataEntityType("im_inv_realbalance");

		DynamicObjectCollection sortInfo = (DynamicObjectCollection) invCountSchemeObj.get("sortentry");
		// 需要关联的基础资料
		Map<String, Set<Long>> baseIdMap = new HashMap<>(16);

		// Collects the distinct ids that occur in the rows for each base-data sort field. A copy
		// is iterated so data can still be joined afterwards.
		if (sortInfo != null && sortInfo.size() > 0) {
			DataSet copy = data.copy();
			for (Row row : copy) {
				for (int i = 0; i < sortInfo.size(); i++) {
					String sort = (String) ((DynamicObject) sortInfo.get(i)).get("sort");
					if (null != sort && !sort.isEmpty()) {
						IDataEntityProperty sortProp = realBalanceType.findProperty(sort);
						if (sortProp instanceof BasedataProp) {
							// 基础资料排序
							Set<Long> ids = baseIdMap.get(sort);
							if (ids == null) {
								ids = new HashSet<>(16);
								baseIdMap.put(sort, ids);
							}
							ids.add(row.getLong(sort));
						}
					}
				}
			}
		}

		// Each base-data sort field gets one left join that adds a <field>.number column. Rows
		// whose id has no match are kept, with a null number.
		for (Map.Entry<String, Set<Long>> entry : baseIdMap.entrySet()) {
			String key = entry.getKey();
			Set<Long> ids = entry.getValue();
			// An empty id set gets a blank constant column under the same name instead of a query.
			if (ids == null || ids.isEmpty()) {
				data.addField(" ", key + ".number");
				continue;
			}
			// The cast holds because only keys whose property was a BasedataProp were put into
			// baseIdMap.
			BasedataProp baseProp = (BasedataProp) realBalanceType.findProperty(key);
			String formId = baseProp.getBaseEntityId();
			// Number is aliased to names such as warehouse.number, which is exactly the name
			// getSortFields sorts on.
			String numKey = key + ".number";
			// 查询基础资料的number
			DataSet baseData = QueryServiceHelper.queryDataSet(algoKey, formId, "id,number as " + numKey,
					new QFilter("id", "in", ids).toArray(), null);
			// 数据关联回去
			data = data.leftJoin(baseData).on(key, "id")
					.select(data.getRowMeta().getFieldNames(), new String[] { numKey }).finish();
		}

		// The result has the original fields plus one .number field per base-data sort entry.
		return data;
	}

	/**
	 * 获取物料和物料id和盘点信息ID Map集合
	 * 
	 * @param dataSet   数据集
	 * @param isCountSn 是否盘点序列号
	 * @return Map<String,Object>，orgId_meterialId和物料盘点信息 ；库存id集合
	 */
	private Map<String, Object> getMatIdAndMatInvIdMap(DataSet dataSet, boolean isCountSn) {
		// Carries entries under fixed keys read by preInsertInvCountBillByDimensions:
		// MatIdAndMatInvId and invaccIds always, and orgMap only when at least one row had both
		// org and material.
		Map<String, Object> result = new HashMap<>(2);
		Set<Long> invIds = new HashSet<>(16);
		Map<Long, Set<Long>> orgMaterialMap = new HashMap<>(16);
		Map<String, DynamicObject> materialIDAndMaterialInvInfoIdMap = new HashMap<>(16);
		result.put("MatIdAndMatInvId", materialIDAndMaterialInvInfoIdMap);
		result.put("invaccIds", invIds);
		// A single pass collects balance ids when counting serials and groups material master ids
		// by org.
		for (Row row : dataSet) {
			Long materialFid = row.getLong("material");
			Long orgId = row.getLong("org");
			// 序列号物料
			if (isCountSn) {
				// invaccid is collected even when the row lacks org or material, because the null
				// check comes after it.
				Long invaccId = row.getLong("invaccid");
				if (invaccId != null) {
					invIds.add(invaccId);
				}
			}
			if (orgId == null || materialFid == null) {
				continue;
			}
			orgMaterialMap.computeIfAbsent(orgId, k -> new HashSet<>()).add(materialFid);
		}
		for (Map.Entry<Long, Set<Long>> orgMaterialEntry : orgMaterialMap.entrySet()) {
			Long orgId = orgMaterialEntry.getKey();
			Set<Long> materialIds = orgMaterialEntry.getValue();
			// Inventory info is loaded per org through that org's base-data filter, so one
			// material master can map to different info records in different orgs. Keys take the
			// form "100_200" for org 100 and master 200.
			QFilter materialInfoQfilter = BaseDataServiceHelper.getBaseDataFilterNoAudit("bd_materialinventoryinfo",
					orgId);
			if (!materialIds.isEmpty()) {
				materialInfoQfilter.and("masterid", "in", materialIds);
			}
			// Results are ordered by status. If several info records share one master in an org,
			// the later one overwrites the earlier under the same key.
			Map<Object, DynamicObject> matInfos = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
					"id,masterid,enableserial", materialInfoQfilter.toArray(), "status");
			for (DynamicObject matInfo : matInfos.values()) {
				DynamicObject master = matInfo.getDynamicObject("masterid");
				if (master == null) {
					continue;
				}
				materialIDAndMaterialInvInfoIdMap.put(orgId + "_" + master.getPkValue(), matInfo);
			}
		}

		// Orgs are loaded once for all orgs seen and keyed by Long id, so bill headers receive a
		// full org object rather than an id.
		if (!orgMaterialMap.isEmpty()) {
			Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org",
					new QFilter[] { new QFilter("id", "in", orgMaterialMap.keySet()) });
			Map<Long, DynamicObject> orgMap = new HashMap<>(orgObjMap.size());
			for (Map.Entry<Object, DynamicObject> entry : orgObjMap.entrySet()) {
				// The cast assumes the cache keys are Long primary keys.
				orgMap.put((Long) entry.getKey(), entry.getValue());
			}
			result.put("orgMap", orgMap);
		}

		return result;
	}

	/**
	 * 获取维度
	 * 
	 * @param invCountSchemeObj 盘点方案单据头对象
	 * @return 维度集合
	 */
	private Set<String> getDimenFields(DynamicObject invCountSchemeObj) {
		// The caller adds org afterwards, so an empty rule list still yields one bill per owner.
		DynamicObjectCollection dimensionInfo = (DynamicObjectCollection) invCountSchemeObj.get("dimensionentity");
		Set<String> dimen = new HashSet<>(2);
		if (dimensionInfo != null && dimensionInfo.size() > 0) {
			for (int i = 0; i < dimensionInfo.size(); i++) {
				String dimension = (String) ((DynamicObject) dimensionInfo.get(i)).get("dimension");
				// A blank dimension row stops the audit with an error instead of being skipped.
				if (null == dimension || dimension.isEmpty()) {
					throw new KDBizException(ResManager.loadKDString("盘点方案分单规则存在空行，请检查后再进行操作。",
							"InvCountSchemeAuditServiceImpl_2", "scmc-im-mservice", new Object[0]));
				}
				dimen.add(((DynamicObject) dimensionInfo.get(i)).get("dimension").toString());
			}
		}
		// Because this is a set, repeating a dimension in two rows has no effect.
		return dimen;
	}

	/**
	 * Builds orderBy terms from the scheme's sort rows and skips blank rows. Base-data fields of
	 * im_inv_realbalance are sorted by the .number column that addOrderByData joins in. A missing
	 * direction defaults to ASC, so a row with sort x and no orderby becomes "x ASC".
	 */
	private List<String> getSortFields(DynamicObject invCountSchemeObj) {
		// 排序字段
		MainEntityType realBalanceType = MetadataServiceHelper.getDataEntityType("im_inv_realbalance");
		DynamicObjectCollection sortInfo = (DynamicObjectCollection) invCountSchemeObj.get("sortentry");
		List<String> sorts = new ArrayList<>(2);
		if (sortInfo != null && sortInfo.size() > 0) {
			for (int i = 0; i < sortInfo.size(); i++) {
				String sort = (String) ((DynamicObject) sortInfo.get(i)).get("sort");
				if (null != sort && !sort.isEmpty()) {
					IDataEntityProperty sortProp = realBalanceType.findProperty(sort);
					if (sortProp instanceof BasedataProp) {
						// 基础资料排序
						sort = sort + ".number";
					}
					String orderBy = (String) ((DynamicObject) sortInfo.get(i)).get("orderby");
					if (StringUtils.isEmpty(orderBy)) {
						orderBy = "ASC";
					}
					sorts.add(sort + " " + orderBy);
				}
			}
		}
		return sorts;
	}

	/**
	 * 设置盘点表单据头值
	 * 
	 * @param invCountSchemeObj 盘点方案单据头对象
	 * @param invCountObj       盘点表单据头对象
	 * @param sbDimenStr        盘点表分组键
	 */
	private void setHeadValueNewInvCountDys(DynamicObject invCountSchemeObj, DynamicObject invCountObj,
			String sbDimenStr) {
		// New count bills start in status A, while the scheme itself was set to C.
		invCountObj.set("billstatus", "A");
		// 单据类型
		Long billtype = BillTypeApHelper.getDefaultBillTypeId("im_invcountbill");
		// The default bill type is looked up for every new bill; if none is configured, bill
		// generation stops with an error.
		if (billtype == null) {
			throw new KDBizException(ResManager.loadKDString("请先设置盘点表的单据类型，稍后再试。",
					"InvCountSchemeAuditServiceImpl_3", "scmc-im-mservice", new Object[0]));
		}
		invCountObj.set("billtype", billtype);
		// 数据备份条件
		invCountObj.set("backupcondition", invCountSchemeObj.get("backupcondition"));
		// The creator comes from the request context. The caller must set org on invCountObj
		// before this method, because initBizDataByOrg reads it for the operator and department
		// lookup.
		invCountObj.set("creator", RequestContext.get().getUserId());
		// 设置部门和库存管理员
		initBizDataByOrg(invCountObj);
		invCountObj.set("createtime", new Date());
		// 带出盘点方案中盘点信息的默认值
		invCountObj.set("defaultvalue", invCountSchemeObj.get("defaultvalue"));
		// 盘点类型
		invCountObj.set("counttype", invCountSchemeObj.get("counttype"));
		// 方案编号
		invCountObj.set("schemenumber", invCountSchemeObj.get("billno"));
		// 方案名称
		invCountObj.set("schemename", invCountSchemeObj.get("schemename"));
		// 单据日期
		invCountObj.set("biztime", new Date());
		// 如果是截止业务日期，库存日期=方案的截止日期，否则直接是当前时间
		if (new String("enddateinvacc").equals(invCountSchemeObj.getString("backupcondition"))) {
			// 库存日期
			invCountObj.set("invaccdate", invCountSchemeObj.getDate("enddate"));
		} else {
			// For live stock the inventory date is the moment of audit, the same as the bill date.
			invCountObj.set("invaccdate", new Date());
		}
		invCountObj.set("schemeid", invCountSchemeObj.getPkValue());
		// 启用盘点后校验截止时间前后单据
		invCountObj.set("enablecheck", invCountSchemeObj.get("enablecheck"));
		// 库存节点
		invCountObj.set("accessnode", invCountSchemeObj.get("accessnode"));
		// 剔除截止业务日期之后的单据
		invCountObj.set("excludeenddate", invCountSchemeObj.get("excludeenddate"));
		// 不同步生成其他出入库
		invCountObj.set("nogenotherinout", invCountSchemeObj.get("nogenotherinout"));
		// 扩展插件映射的字段设置盘点方案中对应的值
		Map<String, String> fieldMap = getFieldMap();
		// Extension plugins can map extra scheme fields to bill fields. This runs after the fixed
		// fields, so a mapping can overwrite them.
		for (Map.Entry<String, String> map : fieldMap.entrySet()) {
			String countSchemeFiledKey = map.getKey();
			String countFieldKey = map.getValue();
			invCountObj.set(countFieldKey, invCountSchemeObj.get(countSchemeFiledKey));
		}
	}

	/**
	 * Gathers field mappings from every plugin registered for the SCMC_IM_INV_COUNTSCHEMEAUDIT
	 * extension point. When two plugins map the same scheme field, the later plugin in getPlugins
	 * order wins. It is called once per new bill.
	 */
	private Map<String, String> getFieldMap() {
		PluginProxy<IInvCountSchemeAuditExpand> proxyPlugins = PluginProxy.create(IInvCountSchemeAuditExpand.class,
				"SCMC_IM_INV_COUNTSCHEMEAUDIT");
		List<IInvCountSchemeAuditExpand> plugins = proxyPlugins.getPlugins();
		Map<String, String> fieldMap = new HashMap<>(16);
		for (IInvCountSchemeAuditExpand plugin : plugins) {
			fieldMap.putAll(plugin.getFieldMap());
		}
		return fieldMap;
	}

	/**
	 * 设置部门和库存管理员
	 * 
	 * @param invCountObj 盘点表单据头对象
	 */
	private void initBizDataByOrg(DynamicObject invCountObj) {
		Object orgVal = invCountObj.get("org");
		// A bill with no org gets no operator, operator group or department.
		if (orgVal == null) {
			return;
		}
		// Org may be held as an object or as a raw id; both reduce to the Long id.
		Long orgId = orgVal instanceof DynamicObject ? (Long) ((DynamicObject) orgVal).getPkValue() : (Long) orgVal;
		long userId = UserServiceHelper.getCurrentUserId();
		initDept(userId, orgId, invCountObj);
	}

	/**
	 * 初始化部门
	 * 
	 * @param userId    用户id
	 * @param orgId     组织id
	 * @param invCountObj 盘点表单据头对象
	 */
	private void initDept(long userId, Long orgId, DynamicObject invCountObj) {

		// Qualifying operator records must belong to an enabled inventory-type group available to
		// the bill's org, match the current user, and not be marked invalid.
		QFilter qFilter11 = new QFilter("operatorgrpid", "in", getOperatorGroupMap(orgId).keySet());
		QFilter qFilter12 = new QFilter("operatorid", "=", userId);
		QFilter qFilter3 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
		DynamicObject operator = BusinessDataServiceHelper.loadSingle("bd_operator", "operatorid,operatorgrpid",
				new QFilter[] { qFilter11, qFilter12, qFilter3 });
		// When no operator is found, dept is cleared and operator and operatorgroup stay unset.
		if (null == operator) {
			invCountObj.set("dept", null);
		} else {
			invCountObj.set("operator", operator);
			invCountObj.set("operatorgroup", operator.getLong("operatorgrpid"));
			// The department comes from the operator's user, not from the group, and the first
			// department in the returned list is used.
			List<Long> userDepartments = UserServiceHelper.getUserDepartments(
					(Long) operator.getDynamicObject("operatorid").getPkValue(), Boolean.TRUE, Boolean.FALSE);
			if (CollectionUtils.isNotEmpty(userDepartments)) {
				Long deptId = userDepartments.get(0);
				invCountObj.set("dept", deptId);
			}
		}
	}

	/**
	 * 获取组织下可用的库存组数据
	 * 
	 * @param orgId 组织id
	 * @return 库存组Map集合
	 */
	private Map<Object, DynamicObject> getOperatorGroupMap(Long orgId) {
		Map<Object, DynamicObject> map;
		// The org's base-data filter limits groups to those the org may use, and type and enable
		// status narrow them further. initDept uses only the map keys, the group ids.
		QFilter qFilter01 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
		QFilter qFilter02 = new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.INVENTORYGRP.getValue());
		qFilter02.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
		map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[] { qFilter01, qFilter02 });
		return map;
	}

	/**
	 * 根据维度，按行插入盘点单数据
	 * 
	 * @param dataSet           明细数据
	 * @param invCountSchemeObj 盘点方案单据头对象
	 * @param dimensions        盘点表维度的字段集合
	 * @param matIdAndMatInvIdMap 物料和物料盘点信息Map对象
	 * @return List<DynamicObject> 盘点表对象集合
	 */
	private List<DynamicObject> preInsertInvCountBillByDimensions(DataSet dataSet, DynamicObject invCountSchemeObj,
			Set<String> dimensions, Map<String, Object> matIdAndMatInvIdMap) {

		// Unchecked casts read the entries that getMatIdAndMatInvIdMap stored under the same keys.
		Map<String, DynamicObject> materialIDAndMaterialInvInfoIdMap = (Map<String, DynamicObject>) matIdAndMatInvIdMap
				.get("MatIdAndMatInvId");
		Set<Long> invIds = (Set<Long>) matIdAndMatInvIdMap.get("invaccIds");
		// orgMap is absent when no row had both org and material, and an empty map stands in.
		Map<Long, DynamicObject> orgMap = (Map<Long, DynamicObject>) matIdAndMatInvIdMap.getOrDefault("orgMap",
				new HashMap<>(0));

		List<DynamicObject> listInvCountObj = new ArrayList<>(16);
		DynamicObject invCountObj = null;
		DynamicObjectCollection billentryCollection = null;
		DynamicObject entryDynamicObject = null;
		StringBuilder sbDimensions = new StringBuilder();
		Set<String> setDimensionsValueHash = new HashSet<>(16);
		List<Long> materialIdIsProblem = new ArrayList<>(16);
		// When parameter INV0009 is on, each entry's main-unit quantity fields are overwritten
		// with the base-unit values after the row is filled.
		boolean isBaseUtilUpdInv = SupplyChainParameterHelper.isEnableScmParam("INV0009");
		String backupcondition = invCountSchemeObj.getString("backupcondition");
		// Serials are counted only for live stock; end-date entries carry invaccid 0, as set in
		// setValueForInvCountByRow.
		boolean isCountSn = invCountSchemeObj.getBoolean("countsn") && "invacc".equals(backupcondition);

		// 库存id对应的序列号
		Map<Long, List<String>> snInvIdMap = new HashMap<>(16);
		// Serials are fetched in one query for all collected balance ids. Only serials in status B
		// or C are kept, and only through the move-track relation row that the serial master file
		// names as its final audit trail.
		if (isCountSn && !invIds.isEmpty()) {
			StringBuilder sb = new StringBuilder(
					"SELECT m.fnumber,m.fsnstatus,t.fnowinvaccid  FROM T_BD_SNMOVETRACK t  INNER JOIN T_BD_SNMOVETRACK_REL r ON r.ftrackid = t.fid  INNER JOIN T_BD_SNMAINFILE m ON m.fid = r.fsnmainfileid  AND m.ffinalaudittrailid = r.fid  WHERE m.fsnstatus in ('B','C') AND t.fnowinvaccid IN (");
			// i counts the ids already written so no separator follows the last one; ids a and b
			// give "a ,b".
			int i = 1;
			for (Long invId : invIds) {
				sb.append(invId);
				if (i < invIds.size()) {
					sb.append(" ,");
				}
				i++;
			}
			sb.append(" ) ;");
			DataSet snData = DB.queryDataSet(algoKey, new DBRoute("sys"), sb.toString());
			for (Row row : snData) {
				Long invId = row.getLong("fnowinvaccid");
				String snNum = row.getString("fnumber");
				// Groups serial numbers by current balance id, so a balance holding three serials
				// gets a list of three.
				List<String> snNums = snInvIdMap.get(invId);
				if (snNums == null) {
					snNums = new ArrayList<>(16);
					snInvIdMap.put(invId, snNums);
				}
				snNums.add(snNum);
			}

		}

		// seq numbers the entries within each bill and restarts at 1 when a new bill opens.
		int seq = 1;
		String[] fieldNames = dataSet.getRowMeta().getFieldNames();
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			Long materialFid = row.getLong("material");
			Long orgId = row.getLong("org");
			// Rows lacking material or org are skipped entirely and produce no entry.
			if (materialFid != null && orgId != null) {
				// The group key joins the non-null dimension values with commas in set iteration
				// order: warehouse 11 and org 22 give "11,22" or "22,11". A null value is left out
				// rather than written as empty.
				for (String dimension : dimensions) {
					Object valueByDimension = row.get(dimension);
					if (valueByDimension != null) {
						sbDimensions.append(valueByDimension);
						sbDimensions.append(",");
					}
				}
				String sbDimenStr = sbDimensions.substring(0, sbDimensions.lastIndexOf(","));
				// Relies on rows arriving sorted by the dimensions: a key seen before is taken to
				// belong to the bill opened last.
				if (setDimensionsValueHash.add(sbDimenStr)) {
					invCountObj = BusinessDataServiceHelper.newDynamicObject("im_invcountbill");
					// The header gets the loaded org object of the row's owner, so each bill has
					// exactly one owner; this is why org is always a dimension.
					invCountObj.set("org", orgMap.get(row.getLong("org")));
					invCountObj.set("isnoinvcount", invCountSchemeObj.getBoolean("isnoinvcount"));
					invCountObj.set("countsn", isCountSn);
					// 单据头信息设置
					setHeadValueNewInvCountDys(invCountSchemeObj, invCountObj, sbDimenStr);
					billentryCollection = (DynamicObjectCollection) invCountObj.get("billentry");
					// Creates the first entry of a new bill; later rows with the same key add
					// entries in the else branch.
					entryDynamicObject = billentryCollection.addNew();
					listInvCountObj.add(invCountObj);
					seq = 1;
				} else {
					if (invCountObj == null) {
						invCountObj = BusinessDataServiceHelper.newDynamicObject("im_invcountbill");
						invCountObj.set("countsn", isCountSn);
						invCountObj.set("isnoinvcount", invCountSchemeObj.getBoolean("isnoinvcount"));
					}
					if (billentryCollection == null) {
						entryDynamicObject = ((DynamicObjectCollection) invCountObj.get("billentry")).addNew();
					} else {
						entryDynamicObject = billentryCollection.addNew();
					}
				}
				// Reset so the next row builds its key from scratch.
				sbDimensions = new StringBuilder();
				// 盘点表行设置
				setValueForInvCountByRow(entryDynamicObject, row, invCountSchemeObj, materialIDAndMaterialInvInfoIdMap,
						materialIdIsProblem, fieldNames);
				if (isBaseUtilUpdInv) {
					entryDynamicObject.set("unit", entryDynamicObject.get("baseunit"));
					entryDynamicObject.set("qty", entryDynamicObject.get("baseqty"));
					entryDynamicObject.set("checkqty", entryDynamicObject.get("checkbaseqty"));
					entryDynamicObject.set("qtyacc", entryDynamicObject.get("baseqtyacc"));
					entryDynamicObject.set("lossqty", entryDynamicObject.get("baselossqty"));
					entryDynamicObject.set("gainqty", entryDynamicObject.get("basegainqty"));
				}
				entryDynamicObject.set("seq", seq);
				// Sub-entries are added only when serials were found. Each serial tied to the
				// entry's invaccid becomes one sub-entry with count status 0 and source type 0,
				// copying material master, auxiliary property, warehouse, location and lot from
				// the entry.
				if (isCountSn && !snInvIdMap.isEmpty()) {
					long invAccId = entryDynamicObject.getLong("invaccid");
					DynamicObjectCollection subEntrys = entryDynamicObject.getDynamicObjectCollection("subentryentity");
					List<String> snNums = snInvIdMap.get(invAccId);
					if (snNums != null) {
						for (String snNum : snNums) {
							DynamicObject subEntry = subEntrys.addNew();
							subEntry.set("sn", snNum);
							// The sub-entry shares the parent's seq, which links the two.
							subEntry.set("entrseq", seq);
							subEntry.set("material1", entryDynamicObject.get("material.masterid"));
							subEntry.set("auxpty1", entryDynamicObject.get("auxpty"));
							subEntry.set("warehouse1", entryDynamicObject.get("warehouse"));
							subEntry.set("location1", entryDynamicObject.get("location"));
							subEntry.set("lotnum1", entryDynamicObject.get("lotnumber"));
							subEntry.set("countstatus", "0");
							subEntry.set("srctype", "0");
						}
					}
				}
				seq++;
			}
		}

		// With isnoinvcount on and no bill opened, one bill with a header but no entries is still
		// produced for the scheme's main org.
		if (invCountSchemeObj.getBoolean("isnoinvcount") && listInvCountObj.isEmpty()) {
			invCountObj = BusinessDataServiceHelper.newDynamicObject("im_invcountbill");
			invCountObj.set("org", invCountSchemeObj.get("org"));
			invCountObj.set("isnoinvcount", invCountSchemeObj.getBoolean("isnoinvcount"));
			invCountObj.set("countsn", isCountSn);
			// 单据头信息设置
			setHeadValueNewInvCountDys(invCountSchemeObj, invCountObj, null);
			billentryCollection = (DynamicObjectCollection) invCountObj.get("billentry");
			listInvCountObj.add(invCountObj);
		}

		// Without isnoinvcount, finding no row that has both material and org is an error naming
		// the scheme number.
		if (billentryCollection == null && !invCountSchemeObj.getBoolean("isnoinvcount")) {
			throw new KDBizException(ResManager.loadKDString("盘点方案“{0}”审核生成盘点表时未发现相关账存信息，请重新设置。",
					"InvCountSchemeAuditServiceImpl_6", "scmc-im-mservice",
					new Object[] { invCountSchemeObj.get("billno") }));
		}
		return listInvCountObj;
	}

	/**
	 * 设置盘点单明细行的值
	 * 
	 * @param entryDynamicObject 盘点表明细行对象
	 * @param row                数据行对象
	 * @param invCountSchemeObj 盘点方案单据头对象
	 * @param materialIDAndMaterialInvInfoIdMap 物料和物料盘点信息对象Map
	 * @param materialIdIsProblem 物料id
	 * @param fieldNames 字段集合
	 */
	private void setValueForInvCountByRow(DynamicObject entryDynamicObject, Row row, DynamicObject invCountSchemeObj,
			Map<String, DynamicObject> materialIDAndMaterialInvInfoIdMap, List<Long> materialIdIsProblem,
			String[] fieldNames) {
		// org is skipped because the header carries it. material is replaced by the inventory info
		// record for that org and master, which is null when none was loaded; that material id is
		// then recorded in materialIdIsProblem.
		for (String fieldName : fieldNames) {
			if (!"org".equals(fieldName)) {
				if ("material".equals(fieldName)) {
					Long materialFid = row.getLong("material");
					Long orgId = row.getLong("org");
					if (materialIDAndMaterialInvInfoIdMap.get(orgId + "_" + materialFid) == null) {
						materialIdIsProblem.add(materialFid);
					}
					entryDynamicObject.set("material",
							materialIDAndMaterialInvInfoIdMap.get(orgId + "_" + materialFid));
				} else {
					entryDynamicObject.set(fieldName, row.get(fieldName));
				}
			}
		}
		// The master id is kept separately because the material field now holds the inventory info
		// record.
		entryDynamicObject.set("materialmasterid", row.getLong("material"));
		entryDynamicObject.set("sourceflag", 0);
		entryDynamicObject.set("srcbillentity", "im_invcountscheme");
		entryDynamicObject.set("entrycomment", " ");

		// 判断截止业务日期库存时，库存ID字段设为0
		String backupcondition = invCountSchemeObj.getString("backupcondition");
		// Live-stock entries keep their balance id; end-date entries get 0 and are not tied to a
		// balance record.
		if (!new String("enddateinvacc").equals(backupcondition)) {
			entryDynamicObject.set("invaccid", row.get("invaccid"));
		} else {
			entryDynamicObject.set("invaccid", 0);
		}
		// Runs after the generic copy so the derived quantities overwrite raw qty values copied
		// from the row.
		setEntriesQtyRelatedValue(entryDynamicObject, row, invCountSchemeObj);

	}

	/**
	 * 设置盘点单数量相关的值
	 * 
	 * @param entryDynamicObject 盘点表明细行对象
	 * @param row                数据行对象
	 * @param invCountSchemeObj 盘点方案单据头对象
	 */
	private void setEntriesQtyRelatedValue(DynamicObject entryDynamicObject, Row row, DynamicObject invCountSchemeObj) {
		// The same rule is applied in turn to unit quantity, base quantity and second-unit
		// quantity, with the sign of each tested on its own.
		BigDecimal qty = row.getBigDecimal("qty");
		// 启用盘点后校验截止时间前后单据
		boolean enablecheck = (Boolean) invCountSchemeObj.get("enablecheck");
		// When the book quantity is not negative and the default value is ZERO, the count starts
		// at 0 and the whole book quantity is loss: book 8 gives qty 0 and loss 8. Otherwise qty
		// equals book, loss and gain are 0, and checkqty is the book quantity when enablecheck is
		// on, else 0.
		if (qty.compareTo(BigDecimal.ZERO) >= 0) {
			if (InvCountInfoDefultValueEnum.ZERO.getValue().equals(invCountSchemeObj.get("defaultvalue"))) {
				entryDynamicObject.set("qty", 0);
				entryDynamicObject.set("checkqty", 0);
				entryDynamicObject.set("lossqty", qty);
				entryDynamicObject.set("gainqty", 0);
			} else {
				entryDynamicObject.set("qty", qty);
				BigDecimal chechQty = BigDecimal.ZERO;
				if (enablecheck) {
					chechQty = qty;
				}
				entryDynamicObject.set("checkqty", chechQty);
				entryDynamicObject.set("lossqty", 0);
				entryDynamicObject.set("gainqty", 0);
			}
		} else {
			// A negative book quantity starts the count at 0 and records its absolute value as
			// gain: book -3 gives gain 3.
			entryDynamicObject.set("qty", 0);
			entryDynamicObject.set("checkqty", 0);
			entryDynamicObject.set("lossqty", 0);
			entryDynamicObject.set("gainqty", qty.abs());
		}
		// qtyacc keeps the signed book quantity in every branch.
		entryDynamicObject.set("qtyacc", qty);
		entryDynamicObject.set("unit", row.getLong("unit"));
		BigDecimal baseqty = row.getBigDecimal("baseqty");
		// Base quantities follow the same rules as qty, tested on their own sign.
		if (baseqty.compareTo(BigDecimal.ZERO) >= 0) {
			if (InvCountInfoDefultValueEnum.ZERO.getValue().equals(invCountSchemeObj.get("defaultvalue"))) {
				entryDynamicObject.set("baseqty", 0);
				entryDynamicObject.set("checkbaseqty", 0);
				entryDynamicObject.set("baselossqty", baseqty);
				entryDynamicObject.set("basegainqty", 0);
			} else {
				entryDynamicObject.set("baseqty", baseqty);
				BigDecimal baseChechQty = BigDecimal.ZERO;
				if (enablecheck) {
					baseChechQty = baseqty;
				}
				entryDynamicObject.set("checkbaseqty", baseChechQty);
				entryDynamicObject.set("baselossqty", 0);
				entryDynamicObject.set("basegainqty", 0);
			}
		} else {
			entryDynamicObject.set("baseqty", 0);
			entryDynamicObject.set("checkbaseqty", 0);
			entryDynamicObject.set("baselossqty", 0);
			entryDynamicObject.set("basegainqty", baseqty.abs());
		}
		entryDynamicObject.set("baseqtyacc", baseqty);

		entryDynamicObject.set("baseunit", row.getLong("baseunit"));
		BigDecimal qty2nd = row.getBigDecimal("qtyunit2nd");
		// Same rules again for the second unit; the signed book value ends up in qty2ndacc.
		if (qty2nd.compareTo(BigDecimal.ZERO) >= 0) {
			if (InvCountInfoDefultValueEnum.ZERO.getValue().equals(invCountSchemeObj.get("defaultvalue"))) {
				entryDynamicObject.set("qtyunit2nd", 0);
				entryDynamicObject.set("checkqtyunit2nd", 0);
				entryDynamicObject.set("lossqty2nd", qty2nd);
				entryDynamicObject.set("gainqty2nd", 0);
			} else {
				entryDynamicObject.set("qtyunit2nd", qty2nd);
				BigDecimal chechQty2nd = BigDecimal.ZERO;
				if (enablecheck) {
					chechQty2nd = qty2nd;
				}
				entryDynamicObject.set("checkqtyunit2nd", chechQty2nd);
				entryDynamicObject.set("lossqty2nd", 0);
				entryDynamicObject.set("gainqty2nd", 0);
			}
		} else {
			entryDynamicObject.set("qtyunit2nd", 0);
			entryDynamicObject.set("checkqtyunit2nd", 0);
			entryDynamicObject.set("lossqty2nd", 0);
			entryDynamicObject.set("gainqty2nd", qty2nd.abs());
		}
		entryDynamicObject.set("qty2ndacc", qty2nd);
		entryDynamicObject.set("unit2nd", row.getLong("unit2nd"));
	}

	/**
	 * 获取 QFilter Set 集合
	 * 
	 * @param invCountSchemeObj 盘点方案单据头对象
	 * @return Set<QFilter> 集合
	 */
	private Set<QFilter> getListQFilterFromInvCountScheme(DynamicObject invCountSchemeObj) {
		// QFilter的字符串
		List<QFilter> listQFilter = new ArrayList<>();
		// filterstring_tag holds a serialized FilterCondition. It is rebuilt against the balance
		// table's entity and split into separate filters by cycleCallQFilter.
		String filterString = invCountSchemeObj.getString("filterstring_tag");
		if (!"".equals(filterString)) {
			FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterString,
					FilterCondition.class);
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(InvAccConst.getBalTb());
			FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
			filterBuilder.buildFilter();
			QFilter filter = filterBuilder.getQFilter();
			if (filter != null) {
				cycleCallQFilter(filter, listQFilter);
			}
		}
		// 货主
		List<Long> orgIds = getOrgIds(invCountSchemeObj);
		// The owner filter is always added; it uses mulorg when that has entries, else the scheme
		// org.
		listQFilter.add(new QFilter("org", "in", orgIds));
		// 仓库
		List<Long> wareHouseIDs = getWareHouseIDs(invCountSchemeObj);
		// With no warehouse chosen, getWareHouseIDs supplies every initialized warehouse of the
		// owners.
		if (wareHouseIDs.size() > 0) {
			listQFilter.add(new QFilter("warehouse", "in", wareHouseIDs));
		}
		// 仓位
		List<Long> locationIDs = getLocationIds(invCountSchemeObj);
		if (locationIDs.size() > 0) {
			listQFilter.add(new QFilter("location", "in", locationIDs));
		}
		// 物料
		Set<Long> materialIds = getMasterMaterialIds(invCountSchemeObj);
		if (materialIds != null && materialIds.size() > 0) {
			listQFilter.add(new QFilter("material", "in", materialIds));
		}
		// Excludes warehouses whose setup start date falls after the scheme end date, or on it for
		// the start node.
		List<Long> excludeWarehouseIds = getExcludeWarehouseIds(invCountSchemeObj);
		if (!excludeWarehouseIds.isEmpty()) {
			listQFilter.add(new QFilter("warehouse", "not in", excludeWarehouseIds));
		}
		// 截止业务日期库存不加数量过滤
		String backupcondition = invCountSchemeObj.getString("backupcondition");
		// End-date counts return here without a zero-quantity filter on live balances.
		if (new String("enddateinvacc").equals(backupcondition)) {
			return new HashSet<>(listQFilter);
		}
		// 不包含零库存量时，只取基本数量<>0
		if (!(Boolean) invCountSchemeObj.get("countzeroinv")) {
			// Without countzeroinv only balances with a non-zero base quantity are read. With it,
			// zero balances become entries with zero quantities.
			listQFilter.add(new QFilter("baseqty", "<>", 0));
		}
		// Returned as a set, so the order of the filters is not kept.
		return new HashSet<>(listQFilter);
	}

	/**
	 * 获取组织下排除仓库的id集合
	 * 
	 * @param invCountSchemeObj 盘点方案单据头对象
	 * @return 组织下排除仓库的id集合
	 */
	private List<Long> getExcludeWarehouseIds(DynamicObject invCountSchemeObj) {
		List<Long> warehouseIDs = new ArrayList<>(16);
		List<Long> orgIds = getOrgIds(invCountSchemeObj);
		QFilter qFilter = new QFilter("org.id", "in", orgIds);
		Date endDate = invCountSchemeObj.getDate("enddate");
		// The end date is truncated to the start of its day before comparison.
		endDate = DateUtils.getDayStartTime(endDate);
		// 库存节点
		String accessNode = invCountSchemeObj.getString("accessnode");
		String cp = ">";
		// With node start, a warehouse whose setup starts on day D is excluded for end date D.
		// With any other node it is kept, and only later start days exclude it.
		if ("start".equals(accessNode)) {
			cp = ">=";
		}
		qFilter.and("startdate", cp, endDate);
		Map<Object, DynamicObject> whsSetupMap = BusinessDataServiceHelper.loadFromCache("im_warehousesetup",
				"warehouse", new QFilter[] { qFilter });
		for (DynamicObject whsSetup : whsSetupMap.values()) {
			// Setup rows without a warehouse are ignored.
			if (whsSetup.getDynamicObject("warehouse") == null) {
				continue;
			}
			warehouseIDs.add((Long) whsSetup.getDynamicObject("warehouse").getPkValue());
		}
		return warehouseIDs;
	}

	/**
	 * 递归调用
	 * 
	 * @param qFilter     QFilter对象
	 * @param listQFilter QFilter集合
	 */
	private void cycleCallQFilter(QFilter qFilter, List<QFilter> listQFilter) {
		// A leaf filter is kept unless its value prints as EMPTY. A filter with nests adds its own
		// property, condition and value as a new filter without nests, then processes each nested
		// filter the same way, so nests inside nests are flattened too.
		List<QFilter.QFilterNest> listQFilterNest = qFilter.getNests(true);
		if (listQFilterNest.isEmpty()) {
			Object value = qFilter.getValue();
			if ("EMPTY".equals(String.valueOf(value))) {
				return;
			}
			listQFilter.add(qFilter);
		} else {
			QFilter qFilterParent = new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue());
			listQFilter.add(qFilterParent);
			for (QFilter.QFilterNest qFilterNest : listQFilterNest) {
				cycleCallQFilter(qFilterNest.getFilter(), listQFilter);
			}
		}
	}

	/**
	 * 获取盘点组织ID
	 * 
	 * @param invCountSchemeObj 盘点方案单据头对象
	 * @return 装有盘点组织ID的List集合
	 */
	private List<Long> getOrgIds(DynamicObject invCountSchemeObj) {
		// mulorg takes priority over org whenever it has entries; each multi-select row supplies
		// fbasedataid_id.
		DynamicObjectCollection mulorgs = invCountSchemeObj.getDynamicObjectCollection("mulorg");
		DynamicObject org = invCountSchemeObj.getDynamicObject("org");
		List<Long> orgIds = new ArrayList<>(16);
		if (!mulorgs.isEmpty()) {
			for (DynamicObject mulorg : mulorgs) {
				orgIds.add(mulorg.getLong("fbasedataid_id"));
			}
		} else {
			// org must be set when mulorg is empty.
			orgIds.add(org.getLong("id"));
		}
		return orgIds;

	}

	/**
	 * 获取仓库ID
	 * 
	 * @param invCountSchemeObj 盘点方案单据头对象
	 * @return 装有仓库ID的List集合
	 */
	private List<Long> getWareHouseIDs(DynamicObject invCountSchemeObj) {
		List<Long> warehouseIds = new ArrayList<>(16);
		DynamicObjectCollection warehouses = invCountSchemeObj.getDynamicObjectCollection("warehouse");
		if (warehouses != null && warehouses.size() > 0) {
			for (DynamicObject warehouse : warehouses) {
				warehouseIds.add(warehouse.getLong("fbasedataid_id"));
			}
		} else {
			// With no warehouse selected, falls back to all warehouses that have finished
			// initialization for the owners, and stops with an error if there are none.
			List<Long> orgIds = getOrgIds(invCountSchemeObj);
			// 获取盘点仓库ID列表
			warehouseIds = WarehouseHelper.getAllFinishInitWarehouseIDsByOrgIds(orgIds);
			if (warehouseIds.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("当前组织下没有已结束初始化的仓库，请调整后再试。",
						"InvCountSchemeAuditServiceImpl_10", "scmc-im-mservice", new Object[0]));
			}

		}
		return warehouseIds;
	}

	/**
	 * 获取仓位ID
	 * 
	 * @param invCountSchemeObj 盘点方案单据头对象
	 * @return 装有仓位ID的List集合
	 */
	private List<Long> getLocationIds(DynamicObject invCountSchemeObj) {
		List<Long> locationIds = new ArrayList<>(10);
		DynamicObjectCollection locations = invCountSchemeObj.getDynamicObjectCollection("location");
		if (locations != null && locations.size() > 0) {
			for (int i = 0; i < locations.size(); i++) {
				locationIds.add(((DynamicObject) locations.get(i)).getLong("fbasedataid_id"));
			}
		}
		// An empty list means no location filter is added.
		return locationIds;
	}

	/**
	 * 获取物料ID
	 * 
	 * @param invCountSchemeObj 盘点方案单据头对象
	 * @return 物料ID集合
	 */
	private Set<Long> getMasterMaterialIds(DynamicObject invCountSchemeObj) {
		// Stays null when no material is chosen, which the caller treats as no material filter.
		Set<Long> masterMaterialIds = null;
		DynamicObjectCollection masterMaterialSelected = invCountSchemeObj.getDynamicObjectCollection("material");
		if (masterMaterialSelected != null && masterMaterialSelected.size() > 0) {
			masterMaterialIds = new HashSet<>(masterMaterialSelected.size());
			for (int i = 0; i < masterMaterialSelected.size(); i++) {
				DynamicObject masterMaterialDy = (DynamicObject) masterMaterialSelected.get(i);
				Long masterMaterialId = masterMaterialDy.getLong("fbasedataid_id");
				masterMaterialIds.add(masterMaterialId);
			}
		}
		return masterMaterialIds;
	}

	/**
	 * 查询库存使用的字段
	 * 
	 * @return 字段字符串
	 */
	private String getInvAccQueryField() {
		// 映射字段
		Map<String, String> mapper = new HashMap<>(8);
		// Mapping applied to the dimension field names before they are joined, pairing lotnumber
		// with lotnum and qtyunit2nd with qty2nd.
		mapper.put("lotnumber", "lotnum");
		mapper.put("qtyunit2nd", "qty2nd");

		Set<String> dymaccModelDimension = InvCountSchemeConst.getDymaccModelDimension();
		// Starts from the dynamic balance model dimensions and adds the balance id aliased as
		// invaccid, which entries and the serial lookup use.
		String[] dimension = InvcountSchemeHelper.addFileds(dymaccModelDimension.toArray(new String[0]),
				"id as invaccid");
		dimension = InvcountSchemeHelper.mapperFileds(dimension, mapper, "biztime");
		return InvcountSchemeHelper.arraysToString(dimension);
	}

}
