/*
 * Supports closing inventory accounts per organization and warehouse pair. It takes a distributed
 * lock for each pair, reads the latest close records, validates the requested close dates and
 * finds bills that would block the close. The per-warehouse checks split the selected rows into
 * groups of 200 and build one OR-combined QFilter per group and bill form. They query each form
 * through getCheckFailedBills, drop rows outside each pair's own date window, union the results
 * and fold them into maps keyed "orgId,warehouseId" whose values map a localized message to
 * comma-joined bill numbers. The ByOrg variants do the same with one window per organization
 * covering all its warehouses, while updateCloseRecord restores or builds close records.
 */
package kd.scmc.im.business.helper.acct;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.consts.CloseAccountConst;
import kd.scmc.im.consts.InvBalanceConst;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * erp库存账务业务处理类
 */
public class CloseAcctHelper {
	private static final Log log = LogFactory.getLog(CloseAcctHelper.class);
    /**
     * Property path tested for the value "6" as the alternative to a non-virtual bill in the
     * settlement filters.
     */
    private static final String BIZ_DOMAIN = "biztype.domain";
    /**
     * Compared with isvirtualbill; the settlement filters accept bills whose isvirtualbill equals
     * this or whose business domain is "6".
     */
    private static final String NOT_VIRTUAL_BILL = "0";
    /**
     * Entry field of im_mdc_omcmplinbill; the payable checks only report bills where it is not
     * zero.
     */
    private static final String UNVERIFYBASEQTY = "billentry.unverifybaseqty";
    /**
     * Value of hasapbusbill that the payable checks look for.
     */
    private static final String HASNOTAPBUSBILL = "0";
    /**
     * Bill status the payable checks require on the receipt.
     */
    private static final String BILL_STATUS_AUDIT = "C";
    /**
	 * 关账校验单据分批大小 所有单据的org字段含有warehouse字段且读取的时候用org关联的，避免sql过长，分批次查询
	 */
	private static final int SPLIT_ROWS_SIZE = 200;
	/**
	 * 默认关账校验单据最大限制数量
	 */
	public static final int DEFAULT_MAX_CHECK_BILL_LIMIT = 100_000;
	/**
	 * 结算校验每批单据数量
	 */
	private static final int BATCH_SETTLE_SIZE = 10000;

	/**
	 * 获取关账校验单据最大限制数量 优先读取参数表，无配置时返回默认值100,000
	 *
	 * @return 关账校验单据最大限制数量
	 */
	public static int getMaxCheckBillLimit() {
		// The value comes from the im_invdbparam row with key closeacctmax. A missing row, a blank
		// value, zero or a negative number fall back to the default, and a value that fails to
		// parse is logged and also falls back. For example "5000" gives 5000, while "-1" and "abc"
		// both give 100000. The parameter is queried again on every call, so a changed value
		// applies to the next check.
		try {
			DynamicObject param = QueryServiceHelper.queryOne("im_invdbparam", "value",
					new QFilter[]{new QFilter("key", "=", "closeacctmax")});
			if (param == null) {
				return DEFAULT_MAX_CHECK_BILL_LIMIT;
			}
			String value = param.getString("value");
			if (!StringUtils.isNotBlank(value)) {
				return DEFAULT_MAX_CHECK_BILL_LIMIT;
			}
			int limit = Integer.parseInt(value);
			return limit > 0 ? limit : DEFAULT_MAX_CHECK_BILL_LIMIT;
		} catch (Exception e) {
			log.warn("读取关账校验最大限制数参数失败，使用默认值{}", DEFAULT_MAX_CHECK_BILL_LIMIT, e);
			return DEFAULT_MAX_CHECK_BILL_LIMIT;
		}
	}

    /**
     * 加锁，防重复操作
     *
     * @param dataEntity
     * @param selectRows
     * @param locks
     * @return
     */
    public static Map<Boolean, String> isAllowOp(DynamicObjectCollection dataEntity, int[] selectRows, List<DLock> locks) {
        // Each selected row that has both org and warehouse gets a fast-mode DLock named from
        // "im_closeaccount" and the pair; org 100 and warehouse 200 give
        // "scm/im/im_closeaccount/100,200". Acquired locks go into the caller's list and stay
        // there even when a later row fails, so the caller owns releasing them. Rows missing org
        // or warehouse are skipped without a lock or a message.
        boolean allowOp = true;
        Map<Boolean, String> checkMap = new HashMap<>();
        StringBuilder checkMsg = new StringBuilder();
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject org = ((DynamicObject) dataEntity.get(selectRows[i])).getDynamicObject("org");
            DynamicObject warehouse = ((DynamicObject) dataEntity.get(selectRows[i])).getDynamicObject("warehouse");
            if (org == null || warehouse == null) {
                continue;
            }
            StringBuilder closeDateKey = new StringBuilder();
            closeDateKey.append(org.getPkValue()).append(",").append(warehouse.getPkValue());
            DLock lock = DLock.create(String.format("scm/im/%s/%s", "im_closeaccount", closeDateKey)).fastMode();
            if (lock.tryLock()) {
                locks.add(lock);
            } else {
                allowOp = false;
                String orgName = org.getLocaleString("name").getLocaleValue();
                String warehouseName = warehouse.getLocaleString("name").getLocaleValue();
                checkMsg.append(String.format(CloseAccountConst.getLOCKMSGFORMAT(), orgName, warehouseName));
            }
        }
        // The map holds exactly one entry: true with an empty message when every attempted lock
        // was acquired, otherwise false with one formatted message per pair that was already
        // locked.
        checkMap.put(allowOp, checkMsg.toString());
        return checkMap;
    }

    /**
     * 分批实体参数
     *
     * @param dataEntity
     * @param selectRows
     * @param containDeletef
     * @return
     */
    public static Map<String, DynamicObject> batchGetCloseDateMap(DynamicObjectCollection dataEntity, List<Integer> selectRows, boolean containDeletef) {
    	// Rows are queried in groups of 200 so each filter stays short; 450 rows give three
    	// queries, for 200, 200 and 50 pairs. With formId null and an empty prefix, each row
    	// contributes "org = id and warehouse = id" against the close records, and the rows are
    	// ORed together.
    	Map<String, DynamicObject> result = new HashMap<>();
		if (selectRows.isEmpty()) {
			return result;
		}
		List<List<Integer>> partition = Lists.partition(selectRows, SPLIT_ROWS_SIZE);
		for (List<Integer> splitSuccessRows : partition) {
			QFilter closef = null;
			for (Integer item : splitSuccessRows) {
				// includeDate is false here, so the filter matches every close record of the pair
				// regardless of date; getCloseDateMap then picks the latest.
				closef = buildOrgWarehouseDateFilter(dataEntity, item, closef, false, false, "", null);
			}
			// closef stays null when no row of the group has both org and warehouse, and
			// getCloseDateMap then returns an empty map. containDeletef set to true excludes
			// records marked isdelete.
			if (containDeletef && closef != null) {
		        closef = closef.and(new QFilter("isdelete", "<>", true));
		    }
			result.putAll(getCloseDateMap(closef));
		}
		return result;
    }

    /**
     * 促成orgId,warehouseId 查询最新关账日期和id map
     *
     * @param closeFilter 过滤条件
     * @return
     */
    public static Map<String, DynamicObject> getCloseDateMap(QFilter closeFilter) {
        // Returns one entry per "orgId,warehouseId" key; a null filter yields an empty map without
        // querying.
        Map<String, DynamicObject> closeDateMap = new HashMap<>(16);
        if (closeFilter == null) {
            return closeDateMap;
        }
        DataSet closeRecord = null;
        try {
            String org = "org";
            String warehouse = "warehouse";
            String name = "name";
            String orgName = org + "." + name;
            String warehouseName = warehouse + "." + name;
            List<String> properties = Arrays.asList("id", org, warehouse, orgName, warehouseName, "closedate", "warehousesetup");
            String selectProperties = StringUtils.join(properties.toArray(), ",");
            // Records are grouped by org, warehouse, their names and warehousesetup, and closedate
            // and id are each maximized within the group, so the value carries the latest close
            // date and the largest record id of that group.
            closeRecord = QueryServiceHelper.queryDataSet("im_closeaccountrecord", "im_closeaccountrecord", selectProperties, closeFilter.toArray(), "closedate")
                    .groupBy(new String[]{org, warehouse, orgName, warehouseName, "warehousesetup"}).max("closedate").max("id").finish();
            closeRecord.forEach(row -> {
                String key = row.getString(org) + "," + row.getString(warehouse);
                // Each value is a new in-memory im_closeaccountrecord, not a loaded one: it holds
                // only id, closedate, warehousesetup as an id, and org and warehouse stubs
                // carrying just id and name.
                DynamicObject item = new DynamicObject(MetadataServiceHelper.getDataEntityType("im_closeaccountrecord"));
                item.set("id", row.getLong("id"));
                item.set("closedate", row.getDate("closedate"));
                DynamicObject orgdyc = getDynamicObject("bos_org", row.getString(orgName), row.getLong(org));
                item.set(org, orgdyc);
                item.set("warehousesetup", row.getLong("warehousesetup"));
                DynamicObject warehouseDyc = getDynamicObject("bd_warehouse", row.getString(warehouseName), row.getLong(warehouse));
                item.set(warehouse, warehouseDyc);
                closeDateMap.put(key, item);
            });
        } finally {
            // The DataSet is closed in finally so the query resource is released even if building
            // an entry throws.
            if (closeRecord != null) {
                closeRecord.close();
            }
        }
        return closeDateMap;
    }

    /**
     * 获取最新关账日期（不含已恢复的关账记录）
     * @param orgWarehouses
     * @return
     */
	public static Map<String, DynamicObject> getCloseDateMap(DynamicObject[] orgWarehouses) {
		// Records marked isdelete are excluded, so a date whose close was cancelled is not
		// reported as the latest. Items without both org and warehouse add nothing to the pair
		// filter.
		QFilter closeFilter = new QFilter("isdelete", "<>", true);
		closeFilter = closeFilter.and(buildCloseFilter(orgWarehouses));
		return getCloseDateMap(closeFilter);
	}

	/**
	 * @param orgWarehouseMap key：orgId, value:warehouseId
	 * @return
	 */
	@SdkDeprecated
	public static Map<String, DynamicObject> getCloseDateMap(HashMap<Long, Set<Long>> orgWarehouseMap) {
		// Pairs come from the map as org.id equal to the key and warehouse.id in its set. The
		// isdelete condition is attached only when the map yields a filter, and an empty map gives
		// an empty result.
		QFilter closeFilter = buildOrgWarehousesFilter(orgWarehouseMap);
		if (closeFilter != null) {
			closeFilter.and(new QFilter("isdelete", "<>", true));
		}
		return getCloseDateMap(closeFilter);
	}

    /**
     * 查询所有关账日期，包括已关账恢复的记录
     * 
     * @param orgWarehouseMap key: orgId, value：warehouseId
     * @return
     */
    public static Map<String, DynamicObject> getAllCloseDateMap(Map<Long, Set<Long>> orgWarehouseMap) {
        // No isdelete condition is applied, so cancelled close records also compete for the latest
        // date. An empty map builds no filter and returns an empty map.
        QFilter closef = buildOrgWarehousesFilter(orgWarehouseMap);
		return getCloseDateMap(closef);
	}

    /**
     * 获取所有关账日期,key:org，warehouse，val:List<Date> closedate
     *
     * @return
     */
    public static Map<String, List<Date>> getCloseDateGroups(QFilter closef) {
        // Unlike getCloseDateMap, this keeps every record: each "orgPk,warehousePk" key maps to
        // all its close dates, in ascending order because the load is sorted by closedate. Records
        // must have org and warehouse set, since their pk values form the key.
        Map<String, List<Date>> closeDateMap = new HashMap<>();
        if (closef == null) {
            return closeDateMap;
        }
        String selects = "org,warehouse,closedate";
        DynamicObject[] closeDateDycs = BusinessDataServiceHelper.load("im_closeaccountrecord",
                selects, new QFilter[]{closef}, "closedate");
        for (DynamicObject dateDyc : closeDateDycs) {
            DynamicObject orgDyc = dateDyc.getDynamicObject("org");
            DynamicObject warehouseDyc = dateDyc.getDynamicObject("warehouse");
            String orgWarehouseKey = orgDyc.getPkValue() + "," + warehouseDyc.getPkValue();
            closeDateMap.computeIfAbsent(orgWarehouseKey, k -> new ArrayList<>());
            closeDateMap.get(orgWarehouseKey).add(dateDyc.getDate("closedate"));
        }
        return closeDateMap;
    }

    /**
     * 校验关账日期
     *
     * @param dataEntity
     * @param selectRows
     * @return
     */
    public static Map<Integer, String> checkCloseDate(DynamicObjectCollection dataEntity, int[] selectRows, List<Integer> successRows,
            List<Integer> dateEqualLastDateRows, List<Integer> checkDateFailRows) {
        // Each selected row ends in at most one of three outcomes: a fail row with a message, a
        // success row, or a success row also listed in dateEqualLastDateRows. The latest record
        // per pair comes from batchGetCloseDateMap without the isdelete condition, so cancelled
        // close records count here. Rows without org or warehouse are left out of every list.
        Map<Integer, String> execInfoMap = new HashMap<>();
        List<Integer> rows = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
        Map<String, DynamicObject> closeDateMap = batchGetCloseDateMap(dataEntity, rows, false);
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject org = ((DynamicObject) dataEntity.get(selectRows[i])).getDynamicObject("org");
            DynamicObject warehouse = ((DynamicObject) dataEntity.get(selectRows[i])).getDynamicObject("warehouse");
            if (org == null || warehouse == null) {
                continue;
            }
            Date closeDate = ((DynamicObject) dataEntity.get(selectRows[i])).getDate("closedate");
            String closeDateKey = org.getPkValue() + "," + warehouse.getPkValue();
            DynamicObject record = closeDateMap.get(closeDateKey);
            String orgName = org.getLocaleString("name").getLocaleValue();
            String warehouseName = warehouse.getLocaleString("name").getLocaleValue();
            if (closeDate == null) {
                // A row without a close date fails with the message asking for one to be set.
                execInfoMap.put(selectRows[i], String.format(ResManager.loadKDString("请设置关账日期。",
                        "CloseAcctHelper_0", "scmc-im-business", new Object[0]), orgName, warehouseName));
                checkDateFailRows.add(selectRows[i]);
            } else if ((closeDate != null) && (!CommonUtils.isNull(record))
                    && (DateUtils.getDate(closeDate).compareTo(DateUtils.getDate(record.getDate("closedate"))) < 0)) {
                // Reached when the requested date, at day level, lies before the latest record's
                // date. With the latest record on the 20th, a requested 15th fails here, the 20th
                // succeeds and is listed as equal below, and the 25th only succeeds.
                execInfoMap.put(selectRows[i], CloseAccountConst.getCLOSEDATEVALIDATEMSGFORMAT());
                checkDateFailRows.add(selectRows[i]);
            } else {
                successRows.add(selectRows[i]);
                // 关账日期相同时，不需要重复创建新的关账记录
                if ((record != null)
						&& (DateUtils.getDate(closeDate).compareTo(record.getDate("closedate")) == 0)) {
                    // The requested date is normalized but the record's date is compared as
                    // stored, so only an exact match of the two values marks the row as equal.
                    dateEqualLastDateRows.add(selectRows[i]);
                }
            }
        }
        return execInfoMap;
    }

    /**
     * 关账日期需要在本月1号之前
     * @param dynamicObjectCollection 
     * @param selectRows 
     * @return 
     */
	public static String checkCloseDateMonth(DynamicObjectCollection dynamicObjectCollection, int[] selectRows) {
		// A row fails when its close date is on or after the first day of the current month, as
		// DateUtils computes it from the current time; rows without org, warehouse or close date
		// pass. The returned text concatenates one message per failing row, and an empty string
		// means every row passed.
		StringBuilder execInfo = new StringBuilder();
		for (int selectRow : selectRows) {
			DynamicObject dynamicObject = (DynamicObject) dynamicObjectCollection.get(selectRow);
			DynamicObject org = dynamicObject.getDynamicObject("org");
			DynamicObject wareHouse = dynamicObject.getDynamicObject("warehouse");
			if (org == null || wareHouse == null) {
				continue;
			}
			Date closeDate = dynamicObject.getDate("closedate");
			Date thisMonthFirstDay = DateUtils.getFirstDayOfMonthByDate(new Date());
			if (closeDate == null || closeDate.before(thisMonthFirstDay)) {
				continue;
			}
			String orgName = org.getString("name");
			String wareHouseName = wareHouse.getString("name");
			execInfo.append(String.format(CloseAccountConst.getCloseDateAfterThisMonth(), orgName, wareHouseName));
		}
		return execInfo.toString();
	}

    /**
     * 校验关账日期为最后一次关账日期
     *
     * @param dataEntity
     * @param selectRows
     * @return
     */
    public static Map<Integer, String> checkLastCloseDate(DynamicObjectCollection dataEntity, int[] selectRows, List<Integer> successRows, List<Object> deleteIds) {
        // Used when cancelling a close. Only records not marked isdelete are considered, and the
        // id of each pair's latest one is appended to deleteIds for the caller to act on. Every
        // selected row must have org and warehouse, since their pk values are read without a null
        // check. A row with no remaining record gets a message and is not added to successRows.
        Map<Integer, String> execInfoMap = new HashMap<>();
		Map<String, DynamicObject> lastCloseDateMap = batchGetCloseDateMap(dataEntity,
				Arrays.stream(selectRows).boxed().collect(Collectors.toList()), true);
        for (int item : selectRows) {
            DynamicObject org = ((DynamicObject) dataEntity.get(item)).getDynamicObject("org");
            DynamicObject warehouse = ((DynamicObject) dataEntity.get(item)).getDynamicObject("warehouse");
            String closeDateKey = org.getPkValue() + "," + warehouse.getPkValue();
            if (CommonUtils.isNull(lastCloseDateMap.get(closeDateKey))) {
                execInfoMap.put(item, CloseAccountConst.getUNCLOSEDATEVALIDATEMSGFORMAT());
            } else {
                successRows.add(item);
                deleteIds.add(lastCloseDateMap.get(closeDateKey).getPkValue());
            }
        }
        return execInfoMap;
    }

    /**
     * 通过组织仓库获取初始化后的仓库信息
     *
     * @param filter
     * @return
     */
	public static Map<Object, DynamicObject> getInitWarehouses(QFilter filter) {
		// Only warehouse setups with initstatus B are returned, keyed by primary key and loaded
		// with org, warehouse and lastclosedate only. A null filter returns every such setup;
		// otherwise the caller's filter is ANDed in.
		QFilter initf = new QFilter("initstatus", "=", "B");
		String selectProperties = "org,warehouse,lastclosedate";
		initf = filter == null ? initf : initf.and(filter);
		Map<Object, DynamicObject> orgWarehouseMap = BusinessDataServiceHelper.loadFromCache("im_warehousesetup",
				selectProperties, initf.toArray(), "org");
		return orgWarehouseMap;
	}

    /**
     * 校验单据(时间）
     *
     * @param dataEntity
     * @param successRows
     * @return
     */
	public static Map<String, Map<String, String>> checkUnAuditBill(DynamicObjectCollection dataEntity, List<Integer> successRows, Map<String, Boolean> checkMap) {
        // Only forms from the balance bill list that are registered in bos_entityobject are
        // queried. The partition of successRows is built once, and each form is checked once per
        // group of 200 rows, so ten forms and 450 rows make thirty filter builds.
        List<String> closeAcctBillList = InvBalanceConst.getBalBillList();
        DynamicObjectCollection existBills = QueryServiceHelper.query("bos_entityobject", "number", new QFilter("number", "in", closeAcctBillList).toArray());
        List<String> existBillList = new ArrayList<>(16);
        for (DynamicObject existBill : existBills) {
            existBillList.add(existBill.getString("number"));
        }
		DataSet allDataSet = null;
		List<List<Integer>> partition = Lists.partition(successRows, SPLIT_ROWS_SIZE);
		for (String formId : existBillList) {
			for (List<Integer> splitSuccessRows : partition) {
				QFilter unAuditFilter = getUnAuditBillFilter(dataEntity, splitSuccessRows, formId, checkMap);
	            DataSet unAuditBills = getCheckFailedBills(formId, unAuditFilter);
    
	            // The SQL filter combines all pairs of the group with one loose date range, so a
	            // bill may match a pair on a date that is only inside another pair's window.
	            // Filtering by each pair's own window drops those rows before merging.
	            Map<String, Date[]> closeWindowMap = buildCloseWindowMap(dataEntity, splitSuccessRows);
	            unAuditBills = rowSnapshotsToDataSet(filterByCloseWindow(unAuditBills, closeWindowMap));
	            // mergeDataSet treats null as empty, so groups with no matching bills add nothing.
	            allDataSet = mergeDataSet(allDataSet, unAuditBills);
	        }
		}
		return getUnAuditCheckMsgMap(allDataSet);
	}

    /**
     * Bill numbers and statuses are collected per pair and form. Each form then gets one message
     * built from its status set, mapped to its bill numbers joined by commas in set order. A null
     * DataSet gives an empty map.
     */
    private static Map<String, Map<String, String>> getUnAuditCheckMsgMap(DataSet unAuditBillDataSet) {
		Map<String, Map<String, String>> failMsgMap = new HashMap<>();
		if (unAuditBillDataSet == null) {
			return failMsgMap;
		}
		Map<String, Map<String, Set<String>>> rowUnAuditBillMap = new HashMap<>();
		Map<String, Map<String, Set<String>>> rowStatusMap = new HashMap<>();
		int rowCount = 0;
		int maxLimit = getMaxCheckBillLimit();
		for (Row unAuditBill : unAuditBillDataSet) {
			// Every row counts toward the limit before duplicates collapse, and the exception
			// comes on the first row past it, for example row 100001 with the default limit.
			if (++rowCount > maxLimit) {
				throwOverLimitException();
			}
			String formId = unAuditBill.getString("formid");
			String orgWarehouseKey = getOrgWarehouseKey(unAuditBill.getString("org"), unAuditBill.getString("warehouse"));
			rowUnAuditBillMap.putIfAbsent(orgWarehouseKey, new HashMap<>());
			// Statuses are kept in a parallel map with the same keys so the message can tell which
			// unaudited statuses a form's bills are in. Pair "1,2" with bill X in status A and
			// bill Y in status B yields one entry with the combined-status message and the value
			// "X,Y" or "Y,X".
			rowStatusMap.putIfAbsent(orgWarehouseKey, new HashMap<>());
			rowUnAuditBillMap.get(orgWarehouseKey).putIfAbsent(formId, new HashSet<>());
			rowStatusMap.get(orgWarehouseKey).putIfAbsent(formId, new HashSet<>());
			rowUnAuditBillMap.get(orgWarehouseKey).get(formId).add(unAuditBill.getString("billno"));
			rowStatusMap.get(orgWarehouseKey).get(formId).add(unAuditBill.getString("billstatus"));
		}
		for (Map.Entry<String, Map<String, Set<String>>> rowUnAuditBillEntry : rowUnAuditBillMap.entrySet()) {
			String orgWarehouseKey = rowUnAuditBillEntry.getKey();
			Map<String, Set<String>> formUnAuditBillMap = rowUnAuditBillEntry.getValue();
			Map<String, Set<String>> formStatusMap = rowStatusMap.get(orgWarehouseKey);
			failMsgMap.putIfAbsent(orgWarehouseKey, new HashMap<>());
			for (Map.Entry<String, Set<String>> formUnAuditBillEntry : formUnAuditBillMap.entrySet()) {
				String formId = formUnAuditBillEntry.getKey();
				Set<String> statusSet = formStatusMap.get(formId);
				String billNo = StringUtils.join(formUnAuditBillEntry.getValue().toArray(), ",");
				// The form id is part of the message key, so two forms of one pair never overwrite
				// each other.
				failMsgMap.get(orgWarehouseKey).put(getUnAuditCheckMsg(formId, statusSet), billNo);
			}
		}
		return failMsgMap;
	}

	/**
	 * 构建orgId和warehouseId组合的key
	 * 
	 * @param orgId
	 * @param warehouseId
	 * @return
	 */

	public static String getOrgWarehouseKey(String orgId, String warehouseId) {
		// Same "orgId,warehouseId" format as the keys of the close date maps and the row keys
		// built elsewhere.
		return orgId + "," + warehouseId;
	}

    /**
     * The hint depends on the statuses of the form's bills. Both A and B pick the combined format,
     * only A picks the temporary format and only B picks the submit format. A null or empty set,
     * or one with neither status, keeps the generic unaudited format. "#" and the form id are
     * appended before formatting, so the placeholder receives the form's localized display name
     * and the form id stays in the key.
     */
    private static String getUnAuditCheckMsg(String formId, Set statusSet) {
        StringBuilder statusMsgBuilder = new StringBuilder();
        String billHint = CloseAccountConst.getUNAUDITFORMAT();
		if ((statusSet != null) && (!CollectionUtils.isEmpty(statusSet))) {
			if ((statusSet.contains(EnumBillStatus.A.toString())) && (statusSet.contains(EnumBillStatus.B.toString()))) {
                billHint = CloseAccountConst.getTEMPORARYANDSUBMITFORMAT();
			} else if (statusSet.contains(EnumBillStatus.A.toString())) {
                billHint = CloseAccountConst.getTEMPORARYSTORAGEFORMAT();
			} else if (statusSet.contains(EnumBillStatus.B.toString())) {
                billHint = CloseAccountConst.getSUBMITFORMAT();
            }
        }
        statusMsgBuilder.append(billHint).append("#").append(formId);
        String localEntityName = EntityMetadataCache.getDataEntityType(formId).getDisplayName().getLocaleValue();
        return String.format(statusMsgBuilder.toString(), localEntityName);
    }

    /**
     * 委外完工入库单未生成应付检查
     *
     * @param dataEntity
     * @param successRows
     * @return
     */
    public static Map<String, Map<String, String>> checkOmcToAPBill(DynamicObjectCollection dataEntity, List<Integer> successRows, Map<String, Boolean> checkMap) {
        // Returns an empty map without querying when im_mdc_omcmplinbill is not registered.
        // Otherwise it follows the same group, filter, window and merge steps as checkUnAuditBill
        // for that one form.
        DynamicObject omcBill = QueryServiceHelper.queryOne("bos_entityobject", "number", new QFilter("number", "=", "im_mdc_omcmplinbill").toArray());
        if (omcBill == null) {
            return new HashMap<>();
        }
        DataSet allOmcToApBills = null;
        List<List<Integer>> partition = Lists.partition(successRows, SPLIT_ROWS_SIZE);
        for (List<Integer> splitSuccessRows : partition) {
            QFilter omcToApFilter = getOmcToApFilter(dataEntity, splitSuccessRows, checkMap);
            DataSet omcToApBills = getCheckFailedBills("im_mdc_omcmplinbill", omcToApFilter);
            Map<String, Date[]> closeWindowMap = buildCloseWindowMap(dataEntity, splitSuccessRows);
	        // As in checkUnAuditBill, the loose group filter is narrowed to each pair's own
	        // window.
	        omcToApBills = rowSnapshotsToDataSet(filterByCloseWindow(omcToApBills, closeWindowMap));
	        allOmcToApBills = mergeDataSet(allOmcToApBills, omcToApBills);
	    }
        return getOmcToApCheckMsgMap(allOmcToApBills);
    }

    /**
     * Same shape as the unaudited fold but without statuses: bill numbers are collected per pair
     * and form, and each form gets the message from getOmcCheckMsg. A null DataSet gives an empty
     * map.
     */
    private static Map<String, Map<String, String>> getOmcToApCheckMsgMap(DataSet allOmcToApBills) {
		Map<String, Map<String, String>> failMsgMap = new HashMap<>();
		if (allOmcToApBills == null) {
			return failMsgMap;
		}
		Map<String, Map<String, Set<String>>> omcToApBillMap = new HashMap<>();
		int rowCount = 0;
		int maxLimit = getMaxCheckBillLimit();
		for (Row bill : allOmcToApBills) {
// The exception comes on the first row past the limit, counting rows as returned, before duplicate
// bill numbers collapse.
if (++rowCount > maxLimit) {
				throwOverLimitException();
			}
			String formId = bill.getString("formid");
			String orgWarehouseKey = getOrgWarehouseKey(bill.getString("org"), bill.getString("warehouse"));
			omcToApBillMap.putIfAbsent(orgWarehouseKey, new HashMap<>());
			omcToApBillMap.get(orgWarehouseKey).putIfAbsent(formId, new HashSet<>());
			omcToApBillMap.get(orgWarehouseKey).get(formId).add(bill.getString("billno"));
		}
		for (Map.Entry<String, Map<String, Set<String>>> rowUnAuditBillEntry : omcToApBillMap.entrySet()) {
			String orgWarehouseKey = rowUnAuditBillEntry.getKey();
			Map<String, Set<String>> formUnAuditBillMap = rowUnAuditBillEntry.getValue();
			failMsgMap.putIfAbsent(orgWarehouseKey, new HashMap<>());
			for (Map.Entry<String, Set<String>> formUnAuditBillEntry : formUnAuditBillMap.entrySet()) {
				String formId = formUnAuditBillEntry.getKey();
				String billNo = StringUtils.join(formUnAuditBillEntry.getValue().toArray(), ",");
				failMsgMap.get(orgWarehouseKey).put(getOmcCheckMsg(formId), billNo);
			}
		}
		return failMsgMap;
	}

    /**
     * The not-converted-to-payable hint gets "#" and the form id appended and is then formatted
     * with the form's localized display name.
     */
    private static String getOmcCheckMsg(String formId) {
        StringBuilder failMsgBuilder = new StringBuilder();
        String billHint = CloseAccountConst.getNotConvertAp();
        failMsgBuilder.append(billHint).append("#").append(formId);
        String localEntityName = EntityMetadataCache.getDataEntityType(formId).getDisplayName().getLocaleValue();
        return String.format(failMsgBuilder.toString(), localEntityName);
    }

    /**
     * 校验结算
     *
     * @param dataEntity
     * @param successRows
     * @return
     */
    public static Map<String, Map<String, String>> checkUnSettleBill(DynamicObjectCollection dataEntity, List<Integer> successRows, Map<String, Boolean> checkMap) {
        // im_locationtransfer, im_assembbill, im_disassemblebill and im_adjustbill are removed
        // from the list before the settlement configs are read, so they are never checked for
        // settlement here. Each distinct form found in ism_interorgsettlecfg is queried once per
        // group of 200 rows, with the same window narrowing as the other checks.
        List<String> excludeBillS = Arrays.asList("im_locationtransfer", "im_assembbill", "im_disassemblebill", "im_adjustbill");
        List<String> balBillList = new ArrayList<>(InvBalanceConst.getBalBillList());
        balBillList.removeAll(excludeBillS);
        QFilter billFilter = new QFilter("bill", "in", balBillList);
        Map<Object, DynamicObject> settleCfgMap = BusinessDataServiceHelper.loadFromCache("ism_interorgsettlecfg",
                "bill", billFilter.toArray());
		DataSet allCheckBills = null;
		Set<String> formIdSet = new HashSet<>(16);
		for (Map.Entry<Object, DynamicObject> settleCfg : settleCfgMap.entrySet()) {
			DynamicObject settleCfgValue = settleCfg.getValue();
			if (settleCfgValue == null) {
				continue;
			}
			String formId = settleCfgValue.getString("bill_id");
			
			// Several configs can name the same form; the set makes sure each form is queried only
			// once.
			if (formIdSet.contains(formId)) {
				continue;
			}
			formIdSet.add(formId);
			List<List<Integer>> partition = Lists.partition(successRows, SPLIT_ROWS_SIZE);
			for (List<Integer> splitSuccessRows : partition) {
				QFilter unSettleFilter = getUnSettleBillFilter(dataEntity, splitSuccessRows, formId, checkMap);
				DataSet checkBills = getCheckFailedBills(formId, unSettleFilter);

				Map<String, Date[]> closeWindowMap = buildCloseWindowMap(dataEntity, splitSuccessRows);
	            checkBills = rowSnapshotsToDataSet(filterByCloseWindow(checkBills, closeWindowMap));

				allCheckBills = mergeDataSet(allCheckBills, checkBills);
			}
		}
		if (allCheckBills == null) {
			return new HashMap<>();
		}
 		// Rows are folded per bill id: checkBillMap lists the ids to validate under their form,
 		// and billInfoMap keeps the number, the org and the warehouses seen for that id.
 		Map<String, Set<Long>> checkBillMap = new HashMap<>(16);
		Map<Long, Map<String, Object>> billInfoMap = new HashMap<>(16);

		for (Row checkBill : allCheckBills) {
			Long id = checkBill.getLong("id");
			String formId = checkBill.getString("formid");

			checkBillMap.putIfAbsent(formId, new HashSet<>());
			checkBillMap.get(formId).add(id);

			billInfoMap.putIfAbsent(id, new HashMap<>(16));
			Map<String, Object> billInfo = billInfoMap.get(id);
			billInfo.put("formid", checkBill.getString("formid"));
			billInfo.put("billno", checkBill.getString("billno"));
			billInfo.put("org", checkBill.getString("org"));
			Object wareHouse = billInfo.get("warehouse");

			// A bill returned by several queries keeps all its warehouses joined with "#", so rows
			// for bill 7 with warehouses 10 and then 11 store "10#11". The org kept is the one
			// from the last row read.
			if (wareHouse == null) {
				billInfo.put("warehouse", checkBill.getString("warehouse"));
			} else {
				billInfo.put("warehouse", wareHouse + "#" + checkBill.getString("warehouse"));
			}

		}
		/*
		 * 校验取消结算
		 * 
		 * 传值：Map<String, Set<Long>> id:billtype,value:id Set value:待校验的单据id
		 * 
		 * 返回：Map<String, Set<Long>> key:nosettle未结算,settlefail结算失败,value:billid有错误的单据id
		 */
		Map<String, Set<Long>> settleResultMap = (Map<String, Set<Long>>) DispatchServiceHelper
				.invokeBizService("scmc", "ism", "SettleBillService", "validateSettle", new Object[] { checkBillMap });

		// All collected ids go to the ism SettleBillService in a single call, and the returned ids
		// are looked up in billInfoMap, so they must be ids that were sent.
		return getUnSettleCheckMsgMap(settleResultMap, billInfoMap);
	}

	/**
	 * For each result category, the returned ids are expanded back to bill numbers per pair and
	 * form, then turned into one message per form. Each id returned must be present in
	 * billInfoMap, since its entry is read without a null check.
	 */
	private static Map<String, Map<String, String>> getUnSettleCheckMsgMap(Map<String, Set<Long>> settleResultMap,
			Map<Long, Map<String, Object>> billInfoMap) {
		Map<String, Map<String, String>> unSettleCheckMsgMap = new HashMap<>();
		settleResultMap.forEach((settleResult, ids) -> {
			Map<String, Map<String, Set<String>>> unSettleMsgMap = new HashMap<>();
			String settleMsg = null;
			if ("nosettle".equals(settleResult)) {
				settleMsg = CloseAccountConst.getNotSETTLE();
			} else if ("settlefail".equals(settleResult)) {
				settleMsg = CloseAccountConst.getSETTLEFAILED();
			}

			for (Long id : ids) {
				Map<String, Object> billInfo = billInfoMap.get(id);
				String formId = (String) billInfo.get("formid");
				String billNo = (String) billInfo.get("billno");
				String warehouse = (String) billInfo.get("warehouse");
				// Splitting on "#" lists a bill under every warehouse it was found with: org "5"
				// and warehouse "10#11" put its number under both "5,10" and "5,11".
				String[] splitWarehouses = warehouse.split("#");
				for (String splitWarehouse : splitWarehouses) {
					String orgWarehouseKey = getOrgWarehouseKey((String) billInfo.get("org"), splitWarehouse);
					unSettleMsgMap.putIfAbsent(orgWarehouseKey, new HashMap<>());
					unSettleMsgMap.get(orgWarehouseKey).putIfAbsent(formId, new HashSet<>(16));
					unSettleMsgMap.get(orgWarehouseKey).get(formId).add(billNo);
				}

			}
			for (Map.Entry<String, Map<String, Set<String>>> unSettleEntry : unSettleMsgMap.entrySet()) {

				unSettleCheckMsgMap.putIfAbsent(unSettleEntry.getKey(), new HashMap<>());
				Map<String, Set<String>> unSettleCheckMap = unSettleEntry.getValue();

				for (Map.Entry<String, Set<String>> unSettleChekEntry : unSettleCheckMap.entrySet()) {
					String formId = unSettleChekEntry.getKey();
					// The message key is the category hint plus "#" and the form id, formatted
					// with the form's display name. "nosettle" and "settlefail" therefore give
					// different keys for the same pair and form.
					String tipMsg = settleMsg + "#" + formId;
					String localEntityName = EntityMetadataCache.getDataEntityType(formId).getDisplayName()
							.getLocaleValue();
					String billNo = StringUtils.join(unSettleChekEntry.getValue().toArray(), ",");
					unSettleCheckMsgMap.get(unSettleEntry.getKey()).put(String.format(tipMsg, localEntityName), billNo);
				}

			}

		});

		return unSettleCheckMsgMap;
	}

	/**
	 * 处理一批未结算单据并将结果合并到最终结果中
	 */
	private static int processUnSettleBatch(Map<String, Set<Long>> checkBillMap, Map<Long, Map<String, Object>> billInfoMap,
			Map<String, Map<String, String>> finalResult, int totalResultBillCount) {
		// Runs one settlement validation for a batch, converts the failures to messages and merges
		// them into finalResult, returning the updated count of reported bills.
		Map<String, Set<Long>> settleResultMap = (Map<String, Set<Long>>) DispatchServiceHelper
				.invokeBizService("scmc", "ism", "SettleBillService", "validateSettle", new Object[] { checkBillMap });
		Map<String, Map<String, String>> batchResult = getUnSettleCheckMsgMap(settleResultMap, billInfoMap);
		return mergeUnSettleResult(batchResult, finalResult, totalResultBillCount);
	}

	/**
	 * 将 batchResult 合并到 target 中
	 */
	private static int mergeUnSettleResult(Map<String, Map<String, String>> source, Map<String, Map<String, String>> target, int currentTotal) {
		// Bills are counted from each comma-joined value as the number of commas plus one, and an
		// empty value counts zero; the limit is checked before each merge. Existing text for the
		// same pair and message is extended, so "A,B" plus "C" gives "A,B,C" and adds 1 to the
		// total. A bill listed under two pairs counts twice.
		int maxLimit = getMaxCheckBillLimit();
		for (Map.Entry<String, Map<String, String>> entry : source.entrySet()) {
			String orgWarehouseKey = entry.getKey();
			target.putIfAbsent(orgWarehouseKey, new HashMap<>());
			for (Map.Entry<String, String> msgEntry : entry.getValue().entrySet()) {
				String errorMsg = msgEntry.getKey();
				String billNos = msgEntry.getValue();
				int billCount = StringUtils.isEmpty(billNos) ? 0 : StringUtils.countMatches(billNos, ',') + 1;
				if (currentTotal + billCount > maxLimit) {
					throwOverLimitException();
				}
				String existing = target.get(orgWarehouseKey).get(errorMsg);
				if (StringUtils.isNotEmpty(existing)) {
					target.get(orgWarehouseKey).put(errorMsg, existing + "," + billNos);
				} else {
					target.get(orgWarehouseKey).put(errorMsg, billNos);
				}
				currentTotal += billCount;
			}
		}
		return currentTotal;
	}

	/**
	 * Raised from every limit check; the message asks the user to narrow the close range and
	 * retry.
	 */
	private static void throwOverLimitException() {
		throw new KDBizException(ResManager.loadKDString(
				"关账校验单据已经超过最大限制数，关账失败，建议缩小关账范围后重试。",
				"imCloseaccount_overlimit", "scmc-im-formplugin", new Object[0]));
	}
    
	/**
	 * 从 DataSet 中筛选出落在关账日期窗口内的单据快照。
	 * <p>
	 * 筛选条件（同时满足）：
	 * <ol>
	 *   <li>单据的 org/warehouse 必须存在于 closeWindowMap 中（即该单据的 org/warehouse 是本次批次的待关账仓库）；</li>
	 *   <li>单据的 bookdate 必须落在窗口内：{@code lastCloseDate < bookdate < closeDate}，
	 *       与 SQL 查询中的过滤条件保持一致；</li>
	 *   <li>closeDate 为 null 时仅检查下界，不检查上界；</li>
	 *   <li>lastCloseDate 为 null 时仅检查上界，不检查下界。</li>
	 * </ol>
	 *
	 * @param dataSet        待筛选的 DataSet
	 * @param closeWindowMap key=orgId,warehouseId  value=[lastCloseDate, closeDate]
	 * @return 落在窗口内的单据快照列表（列：formid, org, warehouse, id, billno, billstatus, bookdate）
	 */
	private static List<Map<String, Object>> filterByCloseWindow(
			DataSet dataSet, Map<String, Date[]> closeWindowMap) {
		// The window is open at both ends: bills on or after the upper bound, or on or before
		// lastCloseDate, are dropped. The upper bound is the start of the day after the close
		// date. So with a last close at 00:00 on the 10th and a close on the 20th, a bill booked
		// at 15:00 on the 20th is kept, while bills booked at 00:00 on the 10th or on the 21st are
		// dropped. Rows without a bookdate are dropped too, and iterating consumes the DataSet.
		List<Map<String, Object>> result = new ArrayList<>();
		if (dataSet == null || closeWindowMap == null || closeWindowMap.isEmpty()) {
			return result;
		}
		for (Row row : dataSet) {
			String orgId = row.getString("org");
			String warehouseId = row.getString("warehouse");
			String key = orgId + "," + warehouseId;

			Date[] window = closeWindowMap.get(key);
			if (window == null) {
				// 组织+仓库不在本批次关账范围内，跳过
				continue;
			}

			Date bookdate = row.getDate("bookdate");
			if (bookdate == null) {
				continue;
			}

			// window[0] = lastDate（lastclosedate），window[1] = closeDate（upper bound）
			Date lastCloseDate = window[0];
			Date closeDate     = window[1];

			boolean afterOrEqualClose     = closeDate     != null && !bookdate.before(closeDate);
			boolean beforeOrEqualLast     = lastCloseDate != null && !bookdate.after(lastCloseDate);
			if (afterOrEqualClose || beforeOrEqualLast) {
				continue;
			}

			// 构建 Map 快照
			Map<String, Object> snapshot = new HashMap<>(8);
			snapshot.put("formid",      row.getString("formid"));
			snapshot.put("org",         orgId);
			snapshot.put("warehouse",   warehouseId);
			snapshot.put("id",          row.getLong("id"));
			snapshot.put("billno",      row.getString("billno"));
			snapshot.put("billstatus",  row.getString("billstatus"));
			snapshot.put("bookdate",    bookdate);
			result.add(snapshot);
		}
		return result;
	}

	/**
	 * 将筛选后的单据快照列表转换回 DataSet，供后续合并及校验信息汇总使用。
	 * <p>
	 * 仅保留返回结果里实际用到的字段：formid, org, warehouse, id, billno, billstatus, bookdate。
	 *
	 * @param snapshots filterByCloseWindow 输出的单据快照列表
	 * @return 转换后的 DataSet，若 snapshots 为空则返回 null
	 */
	private static DataSet rowSnapshotsToDataSet(List<Map<String, Object>> snapshots) {
		// An empty list becomes null instead of an empty DataSet, which mergeDataSet then skips.
		// The column order in each appended array must match the RowMeta fields.
		if (snapshots == null || snapshots.isEmpty()) {
			return null;
		}

		RowMeta rowMeta = new RowMeta(new Field[]{
				new Field("formid",     DataType.StringType),
				new Field("org",        DataType.StringType),
				new Field("warehouse",  DataType.StringType),
				new Field("id",         DataType.LongType),
				new Field("billno",     DataType.StringType),
				new Field("billstatus", DataType.StringType),
				new Field("bookdate",   DataType.DateType)
		});

		DataSetBuilder builder = Algo.create(CloseAcctHelper.class.getName()).createDataSetBuilder(rowMeta);

		for (Map<String, Object> snapshot : snapshots) {
			builder.append(new Object[]{
					snapshot.get("formid"),
					snapshot.get("org"),
					snapshot.get("warehouse"),
					snapshot.get("id"),
					snapshot.get("billno"),
					snapshot.get("billstatus"),
					snapshot.get("bookdate")
			});
		}

		return builder.build();
	}

	/**
	 * Every form is first queried with org and billentry.warehouse as the reported pair. The
	 * switch then adds queries that report other field pairs, such as outorg with
	 * billentry.outwarehouse for im_transdirbill, and unions them. Because each query reports a
	 * different pair, one bill can appear under several pairs; filterByCloseWindow later keeps
	 * only pairs being closed. A null filter makes every branch return null, so the result is
	 * null.
	 */
	private static DataSet getCheckFailedBills(String formId, QFilter billFilters) {
		String orgf;
		String warehousef;
		orgf = "org";
		warehousef = "billentry.warehouse";
		DataSet dycs = getUnAuditBillDycs(billFilters, formId, orgf, warehousef);
        switch (formId) {
            case "im_transdirbill":
                // 调拨直接转储单 check outorg和outwarehouse
                orgf = "outorg";
                warehousef = "billentry.outwarehouse";
                DataSet spDataSet = getUnAuditBillDycs(billFilters, formId, orgf, warehousef);
                dycs = mergeDataSet(dycs, spDataSet);
                break;
            case "im_assembbill":
            case "im_adjustbill":
            case "im_disassemblebill":
                // 组装，形态最终结果，调整
				orgf = "org";
    			warehousef = "billentry.afterentity.warehouse1";
				dycs = mergeDataSet(dycs, getUnAuditBillDycs(billFilters, formId, orgf, warehousef));
                break;
            case "im_transoutbill":
                // 调拨出库单
                orgf = "org";
                warehousef = "billentry.inwarehouse";
                dycs = mergeDataSet(dycs, getUnAuditBillDycs(billFilters, formId, orgf, warehousef));
                //inorg分支
                orgf = "inorg";
                warehousef = "billentry.inwarehouse";
                dycs = mergeDataSet(dycs, getUnAuditBillDycs(billFilters, formId, orgf, warehousef));
                break;
            case "im_transinbill":
                // 调拨入库单
                orgf = "org";
                warehousef = "billentry.outwarehouse";
                dycs = mergeDataSet(dycs, getUnAuditBillDycs(billFilters, formId, orgf, warehousef));
                //outorg分支
                orgf = "outorg";
				warehousef = "billentry.outwarehouse";
				dycs = mergeDataSet(dycs, getUnAuditBillDycs(billFilters, formId, orgf, warehousef));
                break;
			case "im_purinbill":
			case "im_mdc_omcmplinbill":
			case "im_mdc_ominbill":
			case "im_ospurinbill":
				orgf = "org";
				warehousef = "billentry.outwarehouse";
				dycs = mergeDataSet(dycs, getUnAuditBillDycs(billFilters, formId, orgf, warehousef));
				break;
			case "im_saloutbill":
				orgf = "org";
				warehousef = "billentry.inwarehouse";
				dycs = mergeDataSet(dycs, getUnAuditBillDycs(billFilters, formId, orgf, warehousef));
                break;
            default:
                break;
        }
        return dycs;
    }

    /**
     * Treats null as empty: two DataSets are unioned, a single one is returned as is, and two
     * nulls give null.
     */
    private static DataSet mergeDataSet(DataSet dataSet1, DataSet dataSet2) {
        if (dataSet1 != null && dataSet2 != null) {
            return dataSet1.union(dataSet2);
        } else if (dataSet1 != null) {
            return dataSet1;
        } else if (dataSet2 != null) {
            return dataSet2;
        } else {
            return null;
        }
    }

    /**
     * A success row fails when its pair matches the org and warehouse of any failed bill. The
     * failed bills are then recorded under the form id unless the stored collection already equals
     * them. Every success row must have org and warehouse, and the bills must expose both as
     * values that form the same "orgId,warehouseId" key.
     */
    private static void addFailRows(DynamicObjectCollection dataEntity, List<Integer> successRows, List<Integer> failRows,
            Map<String, DynamicObjectCollection> failedBillMap, String formId, DynamicObjectCollection failedBills) {
        List<String> orgWarehouseKeys = new ArrayList<>(16);
        addOrgWarehouseKey(orgWarehouseKeys, failedBills);
        for (Integer item : successRows) {
            DynamicObject org = ((DynamicObject) dataEntity.get(item)).getDynamicObject("org");
            DynamicObject warehouse = ((DynamicObject) dataEntity.get(item)).getDynamicObject("warehouse");
            String orgWarehouseKey = org.getPkValue() + "," + warehouse.getPkValue();
            if (orgWarehouseKeys.contains(orgWarehouseKey)) {
                failedBillMap.computeIfAbsent(formId, k -> new DynamicObjectCollection());
                if (!failedBillMap.get(formId).equals(failedBills)) {
                    failedBillMap.get(formId).addAll(failedBills);
                }
                failRows.add(item);
            }
        }
    }

    /**
     * 取消关账后，关账日期为已恢复的关账日期，更新关账记录对应的isdelete字段为false，否则新增关账记录
     *
     * @param dataEntity
     * @param successRows
     * @param updateDycs
     * @param dateEqualLastDateRows
     * @param failRows
     */
	public static void updateCloseRecord(DynamicObjectCollection dataEntity, List<Integer> successRows, List<DynamicObject> updateDycs,
            List<Integer> dateEqualLastDateRows, List<Integer> failRows) {
        // Failed rows are removed from both caller lists first, changing them in place, so failed
        // rows neither restore nor create records. For success [0,1,2], equal [1] and fail [2],
        // row 1 restores its cancelled record and row 0 gets a new one. Restored records are saved
        // here, while new ones are only appended to updateDycs for the caller to save.
        successRows.removeAll(failRows);
        dateEqualLastDateRows.removeAll(failRows);
        updateCloseRecordDyc(dataEntity, dateEqualLastDateRows);
        List<Integer> dateNotEqualLastDateRows = new ArrayList<>(successRows);
        dateNotEqualLastDateRows.removeAll(dateEqualLastDateRows);
        createRecordDycs(dataEntity, dateNotEqualLastDateRows, updateDycs);
    }

    /**
     * 关账时将关账快照日期调整为关账日期
     *
     * @param closeRecordDycs
     */
    public static void updateBalEndate(List<DynamicObject> closeRecordDycs) {
        // Each record contributes closedate, org id, warehouse id and closedate again. That order
        // must match the parameters of the statement from InvBalanceConst.getUpdateBalDateSql. All
        // rows run as one batch on the im route, and every record must have org and warehouse set.
        List<Object[]> insertList = new ArrayList<>(closeRecordDycs.size() * 4);
        for (DynamicObject item : closeRecordDycs) {
            DynamicObject org = item.getDynamicObject("org");
            DynamicObject warehouse = item.getDynamicObject("warehouse");
            insertList.add(new Object[]{item.get("closedate"), org.getPkValue(), warehouse.getPkValue(), item.get("closedate")});
        }
        DB.executeBatch(new DBRoute("im"), InvBalanceConst.getUpdateBalDateSql(), insertList);
    }

    /**
     * Builds an unsaved object of the given entity holding only id and name, enough to show the
     * pair in messages.
     */
    private static DynamicObject getDynamicObject(String entityType, String name, Long id) {
        DynamicObject dyc = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityType));
        dyc.set("id", id);
        dyc.set("name", name);
        return dyc;
    }

    /**
     * 按组织及其仓库集合构建过滤条件
     *
     * @param orgWarehouseMap key：orgId, value:warehouseId
     */
    private static QFilter buildOrgWarehousesFilter(Map<Long, Set<Long>> orgWarehouseMap) {
        // Each org contributes "warehouse.id in its set and org.id equals it", and the org
        // conditions are ORed; {1:[10,11], 2:[20]} gives two ORed parts. An empty map returns
        // null, which getCloseDateMap turns into an empty result.
        QFilter orgWarehouseFilters = null;
        for (Map.Entry<Long, Set<Long>> entry : orgWarehouseMap.entrySet()) {
            QFilter orgf = new QFilter("org.id", "=", entry.getKey());
            QFilter orgWarehousef = new QFilter("warehouse.id", "in", entry.getValue().toArray());
            orgWarehousef.and(orgf);
            orgWarehouseFilters = (orgWarehouseFilters == null ? orgWarehousef : orgWarehouseFilters.or(orgWarehousef));
        }
        return orgWarehouseFilters;
    }

    public static DataSet getUnAuditBillDycs(QFilter orgWarehouseFilters, String formId, String orgf, String warehousef) {

		// The field paths are aliased to org and warehouse, so every branch of getCheckFailedBills
		// produces the same columns for union. For im_transinbill with outorg and
		// billentry.outwarehouse, the select is "'im_transinbill' as formid,outorg
		// org,billentry.outwarehouse warehouse,id,billno,billstatus,bookdate".
		orgf = orgf + " " + "org";
		warehousef = warehousef + " " + "warehouse";
		String formIdf = "'" + formId + "' as formid";
		String[] groups = Arrays.asList("formid", "org", "warehouse", "id", "billno", "billstatus", "bookdate").toArray(new String[0]);
		String selectProperties = StringUtils.join(
				Arrays.asList(formIdf, orgf, warehousef, "id", "billno", "billstatus", "bookdate")
						.toArray(new String[0]),
				",");

        // Grouping by every selected column collapses the rows a bill gets from several entries
        // with the same pair into one. The algo key joins the form and field names so each branch
        // query is named apart. A null filter returns null without querying.
        if (orgWarehouseFilters != null) {
            return QueryServiceHelper.queryDataSet(formId + orgf + warehousef, formId, selectProperties,
                    orgWarehouseFilters.toArray(), null)
                    .groupBy(groups)
                    .finish();
		}
		return null;
	}

	/**
	 * 根据已提取的关账行构建 orgId+warehouseId → [lastCloseDate, closeDate] 的映射。
	 * <p>
	 * 关账窗口为不含端点（exclusive）：{@code lastCloseDate < bookdate < closeDate}，
	 * 此处返回的 closeDate 为关账日期次日零点。
	 *
	 * @param dataEntity  实体集合
	 * @param successRows 关账行索引列表
	 * @return key=orgId,warehouseId  value=[lastCloseDate, closeDate]
	 */
	static Map<String, Date[]> buildCloseWindowMap(
			DynamicObjectCollection dataEntity, List<Integer> successRows) {
		// A pair listed in more than one row keeps the window of the last row. For a close date on
		// the 20th, the upper bound is 00:00 on the 21st, while lastclosedate is used as stored; a
		// missing close date leaves the upper bound null.
		Map<String, Date[]> windowMap = new HashMap<>(successRows.size() * 2);
		for (Integer rowIndex : successRows) {
			DynamicObject org = ((DynamicObject) dataEntity.get(rowIndex)).getDynamicObject("org");
			DynamicObject warehouse = ((DynamicObject) dataEntity.get(rowIndex)).getDynamicObject("warehouse");
			if (org == null || warehouse == null) {
				continue;
			}
			String key = org.getPkValue() + "," + warehouse.getPkValue();
			Date lastDate = ((DynamicObject) dataEntity.get(rowIndex)).getDate("lastclosedate");
			Date date = ((DynamicObject) dataEntity.get(rowIndex)).getDate("closedate");
			Date closeDate = (date != null) ? DateUtils.getDayStartTime(DateUtils.addOneDay(date)) : null;
			windowMap.put(key, new Date[]{lastDate, closeDate});
		}
		return windowMap;
	}

	/**
	 * Builds one SQL filter for a group of rows and a form in three steps. Per-row pair conditions
	 * are ORed together, then one date range is added that is the loosest over the group, and then
	 * an optional bill type restriction.
	 */
	private static QFilter getOrgWarehouseDateFilters(DynamicObjectCollection dataEntity, List<Integer> successRows, String formId) {
		// 第一阶段：遍历行，计算全局 globalMinLastDate、globalMaxCloseDate、hasNullLastDate
		Date globalMinLastDate = null;
		Date globalMaxCloseDate = null;
		boolean hasNullLastDate = false;
    		// Rows with last closes on the 5th and the 10th and close dates on the 20th and the
    		// 25th give bookdate after the 5th and before 00:00 on the 26th. A single row without
    		// a last close removes the lower bound. Each pair's exact window is enforced
    		// afterwards by filterByCloseWindow.
    		for (Integer rowIndex : successRows) {
			Date lastDate = ((DynamicObject) dataEntity.get(rowIndex)).getDate("lastclosedate");
			Date date = ((DynamicObject) dataEntity.get(rowIndex)).getDate("closedate");
			Date closeDate = (date != null) ? DateUtils.getDayStartTime(DateUtils.addOneDay(date)) : null;
			// lastClose 维度
			if (lastDate == null) {
				hasNullLastDate = true;
        		} else {
			globalMinLastDate = (globalMinLastDate == null || lastDate.before(globalMinLastDate))
					? lastDate : globalMinLastDate;
		}
			// closeDate 维度（closeDate 为 null 时跳过，不计入 globalMaxCloseDate）
			if (closeDate != null) {
				globalMaxCloseDate = (globalMaxCloseDate == null || closeDate.after(globalMaxCloseDate))
						? closeDate : globalMaxCloseDate;
			}
		}

		// 第二阶段：遍历行，为每个 orgId+warehouseId 附加 SQL 组合条件
		QFilter closef = null;
		for (Integer item : successRows) {
			// Every form gets the org with billentry.warehouse condition, and the switch adds the
			// same field pairs that getCheckFailedBills reports. im_transdirbill adds outorg with
			// outwarehouse, and im_assembbill, im_adjustbill and im_disassemblebill add org with
			// afterentity.warehouse1. im_transoutbill adds org or inorg with inwarehouse, and
			// im_transinbill adds org or outorg with outwarehouse. The four receipt forms add org
			// with outwarehouse, and im_saloutbill adds org with inwarehouse.
			closef = buildOrgWarehouseDateFilter(dataEntity, item, closef, false, false, "billentry.", null);
			switch (formId) {
				case "im_transdirbill":
					// 调拨直接转储单增加outorg和outwarehouse字段过滤
					closef = buildOrgWarehouseDateFilter(dataEntity, item, closef, false, true, "billentry.", formId);
					break;
				case "im_assembbill":
				case "im_adjustbill":
				case "im_disassemblebill":
					// 组装、形态转换调整
					closef = buildOrgWarehouseDateFilter(dataEntity, item, closef, false, false, "billentry.afterentity.", formId);
		        	break;
				case "im_transoutbill":
					// 调拨出库单:[org,warehouse]、[inorg,inwarehouse]
					closef = buildOrgWarehouseDateFilter(dataEntity, item, closef, false, true, "billentry.", formId);
		        	break;
				case "im_transinbill":
					// 调拨入库单 ：[org,warehouse]、[outorg,outwarehouse]
					closef = buildOrgWarehouseDateFilter(dataEntity, item, closef, false, false, "billentry.", formId);
                    break;
            case "im_purinbill":
            case "im_mdc_omcmplinbill":
            case "im_mdc_ominbill":
			case "im_ospurinbill":
                closef = buildOrgWarehouseDateFilter(dataEntity, item, closef, false, false, "billentry.", formId);
				break;
			case "im_saloutbill":
				closef = buildOrgWarehouseDateFilter(dataEntity, item, closef, false, true, "billentry.", formId);
                break;
            default:
                break;
			}
		}

		// 第三阶段：在组合条件外层追加统一 bookdate 范围过滤
		if (closef != null) {
			// 追加 bookdate < globalMaxCloseDate（closeDate 为 null 的行跳过，不影响上界）
			if (globalMaxCloseDate != null) {
				closef = closef.and(new QFilter("bookdate", "<", globalMaxCloseDate));
			}
			// 追加 bookdate > globalMinLastDate（若存在 lastClose 为 null 的行，则不设置下界）
			if (!hasNullLastDate && globalMinLastDate != null) {
				closef = closef.and(new QFilter("bookdate", ">", globalMinLastDate));
			}
		}

		// Forms listed in InvBalanceConst.getMdcBillTypeMap are restricted by billtype.number. The
		// allowed numbers are those registered for the form in bos_billtype, or the mapped number
		// when none are registered.
		Map<String, String> mdcBillTypeMap = InvBalanceConst.getMdcBillTypeMap();
		String billType = mdcBillTypeMap.get(formId);
		if (billType != null && closef != null) {
			List<String> billTypes = new ArrayList<>();
			DynamicObjectCollection bosBillTypes = QueryServiceHelper.query("bos_billtype", "number", new QFilter[]{new QFilter("billformid", "=", formId)});
			if (bosBillTypes == null || bosBillTypes.size() == 0) {
				closef.and("billtype.number", "=", billType);
			} else {
				for (DynamicObject bosBillType : bosBillTypes) {
					billTypes.add(bosBillType.getString("number"));
				}
				closef.and("billtype.number", "in", billTypes);
			}
		}
		return closef;
	}

	/**
	 * Returns null, which skips the query for this form, when checkboxsave and checkboxsubmit are
	 * both FALSE. Otherwise checkMap must hold both flags, because getUnAuditFilter unboxes them.
	 * Forms that declare an invscheme property are also limited to schemes whose isnotupdate is
	 * false.
	 */
	private static QFilter getUnAuditBillFilter(DynamicObjectCollection dataEntity,
			List<Integer> successRows, String formId, Map<String, Boolean> checkMap) {
		QFilter orgWarehouseDateFilter = getOrgWarehouseDateFilters(dataEntity, successRows, formId);
        if (orgWarehouseDateFilter != null) {
			if ((Boolean.FALSE.equals(checkMap.get("checkboxsave"))) && (Boolean.FALSE.equals(checkMap.get("checkboxsubmit")))) {
				return null;
			}
			MainEntityType dataType = MetadataServiceHelper.getDataEntityType(formId);
            IDataEntityProperty invSchemeType = dataType.findProperty("invscheme");
            QFilter unAuditFilter = getUnAuditFilter(checkMap);
            if (invSchemeType != null) {
                QFilter invSchemeF = new QFilter("invscheme.isnotupdate", "=", false);
                orgWarehouseDateFilter = (unAuditFilter == null ? null : orgWarehouseDateFilter.and(unAuditFilter).and(invSchemeF));
            } else {
                orgWarehouseDateFilter = (unAuditFilter == null ? null : orgWarehouseDateFilter.and(unAuditFilter));
            }
        }
        return orgWarehouseDateFilter;
    }

	/**
	 * A FALSE checksettlestatus skips the query, while a missing flag still checks. Only bills in
	 * status C that are non-virtual, or whose business domain is "6", are validated.
	 */
	private static QFilter getUnSettleBillFilter(DynamicObjectCollection dataEntity,
			List<Integer> successRows, String formId, Map<String, Boolean> checkMap) {
		QFilter orgWarehouseDateFilter = getOrgWarehouseDateFilters(dataEntity, successRows, formId);
        if (orgWarehouseDateFilter != null) {
			if (Boolean.FALSE.equals(checkMap.get("checksettlestatus"))) {
				return null;
			}
			QFilter qFilter = new QFilter("isvirtualbill", "=", NOT_VIRTUAL_BILL).or(BIZ_DOMAIN, "=", "6");
			orgWarehouseDateFilter = (orgWarehouseDateFilter.and("billstatus", "=", "C").and(qFilter));
        }
        return orgWarehouseDateFilter;
    }

	/**
	 * A FALSE checkomctoap skips the query. Otherwise only receipts in status C with a nonzero
	 * billentry.unverifybaseqty and hasapbusbill "0" are reported.
	 */
	private static QFilter getOmcToApFilter(DynamicObjectCollection dataEntity,
			List<Integer> successRows, Map<String, Boolean> checkMap) {
		QFilter orgWarehouseDateFilter = getOrgWarehouseDateFilters(dataEntity, successRows,
				"im_mdc_omcmplinbill");
        if (orgWarehouseDateFilter != null) {
			if (Boolean.FALSE.equals(checkMap.get("checkomctoap"))) {
				return null;
			}
			orgWarehouseDateFilter = orgWarehouseDateFilter.and(UNVERIFYBASEQTY, "!=", 0)
					.and("hasapbusbill", "=", HASNOTAPBUSBILL).and("billstatus", "=", BILL_STATUS_AUDIT);
		}
		return orgWarehouseDateFilter;
	}

	/**
	 * Save alone gives status A, submit alone gives status B, both give A or B, and neither gives
	 * null, which makes the caller skip the form. Both flags must be present, since each is
	 * unboxed.
	 */
	private static QFilter getUnAuditFilter(Map<String, Boolean> checkMap) {
		QFilter unAuditFilter = null;
		if ((checkMap.get("checkboxsave").booleanValue()) && (!checkMap.get("checkboxsubmit").booleanValue())) {
			unAuditFilter = new QFilter("billstatus", "=", EnumBillStatus.A);
		} else if ((!checkMap.get("checkboxsave").booleanValue()) && (checkMap.get("checkboxsubmit").booleanValue())) {
			unAuditFilter = new QFilter("billstatus", "=", EnumBillStatus.B);
		} else if ((checkMap.get("checkboxsave").booleanValue()) && (checkMap.get("checkboxsubmit").booleanValue())) {
			List<String> billstatus = new ArrayList<>(2);
			billstatus.add(EnumBillStatus.A.toString());
			billstatus.add(EnumBillStatus.B.toString());
			unAuditFilter = new QFilter("billstatus", "in", billstatus);
		}
		return unAuditFilter;
	}

    /**
     * Keys use the bills' org and warehouse values as strings, in the same "orgId,warehouseId"
     * form as the row keys.
     */
    private static void addOrgWarehouseKey(List<String> keys, DynamicObjectCollection dycs) {
        for (DynamicObject item : dycs) {
            keys.add(item.getString("org") + "," + item.getString("warehouse"));
        }
    }

    /**
     * Chooses the bill fields a row's pair is matched against. im_transoutbill and im_transinbill
     * get two conditions from buildTransQfilter, and im_purinbill, im_saloutbill and the three
     * other receipt forms get one from buildPurAndSalQfilter. Any other form, including a null
     * formId, matches org or outorg with the prefixed warehouse or outwarehouse. The result is
     * ORed onto closef, and a row without org or warehouse adds nothing.
     */
    private static QFilter buildOrgWarehouseDateFilter(DynamicObjectCollection dataEntity, Integer rowIndex, QFilter closef,
            boolean includeDate, Boolean isOutOrgWarehouse, String entryPre, String formId) {
        //调拨出入库单都要判断出入库组织
		if (("im_transoutbill".equals(formId)) || ("im_transinbill".equals(formId))) {
            closef = buildTransQfilter(dataEntity, rowIndex, closef, includeDate, isOutOrgWarehouse, entryPre);
		} else if ((!"im_purinbill".equals(formId)) && (!"im_saloutbill".equals(formId))
				&& (!"im_mdc_omcmplinbill".equals(formId))
				&& (!"im_mdc_ominbill".equals(formId))
			&& (!"im_ospurinbill".equals(formId))) {
			String orgf = (isOutOrgWarehouse ? "outorg" : "org");
			String warehousef = (isOutOrgWarehouse ? (entryPre + "outwarehouse") : (entryPre + "warehouse"));
			// With the afterentity prefix, the warehouse field gets a "1" suffix, so
			// "billentry.afterentity." yields "billentry.afterentity.warehouse1".
			warehousef = (entryPre.contains("afterentity") ? (warehousef + "1") : warehousef);
			QFilter tmpf = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate, orgf, warehousef);
            closef = addTmpQfilter(closef, tmpf);
        } else {
            closef = buildPurAndSalQfilter(dataEntity, rowIndex, closef, includeDate, isOutOrgWarehouse, entryPre);
        }
        return closef;
    }

    /**
     * Always matches org; isOutOrgWarehouse picks the entry's inwarehouse, and otherwise its
     * outwarehouse is used.
     */
    private static QFilter buildPurAndSalQfilter(DynamicObjectCollection dataEntity, Integer rowIndex, QFilter closef,
            boolean includeDate, Boolean isOutOrgWarehouse, String entryPre) {
        QFilter transTmpfTwo = null;
        if (isOutOrgWarehouse) {
            transTmpfTwo = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate, "org", entryPre + "inwarehouse");
        } else {
            transTmpfTwo = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate, "org", entryPre + "outwarehouse");
        }
        return addTmpQfilter(closef, transTmpfTwo);
    }

    /**
     * Both conditions use the same warehouse field: inwarehouse with org or inorg when
     * isOutOrgWarehouse is set, otherwise outwarehouse with org or outorg.
     */
    private static QFilter buildTransQfilter(DynamicObjectCollection dataEntity, Integer rowIndex, QFilter closef, boolean includeDate,
            boolean isOutOrgWarehouse, String entryPre) {
        QFilter transTmpfOne = null;
        QFilter transTmpfTwo = null;
        if (isOutOrgWarehouse) {
            transTmpfOne = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate, "org", entryPre + "inwarehouse");
			transTmpfTwo = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate, "inorg", entryPre + "inwarehouse");
        } else {
            transTmpfOne = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate, "org", entryPre + "outwarehouse");
			transTmpfTwo = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate, "outorg",
					entryPre + "outwarehouse");
		}
		return addTmpQfilter(closef, transTmpfOne, transTmpfTwo);
	}

	/**
	 * ORs each non-null filter onto closef, which may start as null; when all arguments are null,
	 * closef comes back unchanged.
	 */
	private static QFilter addTmpQfilter(QFilter closef, QFilter... transTmpfOnes) {
		for (QFilter qFilter : transTmpfOnes) {
            if (qFilter != null) {
                closef = (closef == null ? qFilter : closef.or(qFilter));
            }
        }
        return closef;
    }

	/**
	 * The values always come from the row's own org and warehouse, whatever bill fields orgf and
	 * warehousef name, so one pair can be matched against several field pairs. With includeDate,
	 * the row's window is added: bookdate before 00:00 after the close day and, when a last close
	 * exists, after it. The row must then have a close date. A row without org or warehouse
	 * returns null.
	 */
	private static QFilter getOrgAndWhouseQfilter(DynamicObjectCollection dataEntity, Integer rowIndex, boolean includeDate, String orgf,
            String warehousef) {
        DynamicObject org = ((DynamicObject) dataEntity.get(rowIndex)).getDynamicObject("org");
        DynamicObject warehouse = ((DynamicObject) dataEntity.get(rowIndex)).getDynamicObject("warehouse");
        if (org != null && warehouse != null) {
            QFilter tmpf = new QFilter(orgf, "=", org.getPkValue());
			tmpf.and(new QFilter(warehousef, "=", warehouse.getPkValue()));
			if (includeDate) {
				Date lastDate = ((DynamicObject) dataEntity.get(rowIndex)).getDate("lastclosedate");
			Date date = ((DynamicObject) dataEntity.get(rowIndex)).getDate("closedate");
			Date closeDate = DateUtils.getDayStartTime(DateUtils.addOneDay(date));
			QFilter closeDatef = new QFilter("bookdate", "<", closeDate);
			tmpf.and(closeDatef);
			if (lastDate != null) {
				QFilter lastDatef = new QFilter("bookdate", ">", lastDate);
			tmpf.and(lastDatef);
		}
			}
            return tmpf;
        }
        return null;
    }

    /**
     * ORs "orgf equals orgId and warehousef equals warehouseId" onto closef, starting a new chain
     * when closef is null.
     */
    private static QFilter buildOrgWarehouseFilter(QFilter closef, Object orgId, Object warehouseId, String orgf, String warehousef) {
        QFilter tmpf = new QFilter(orgf, "=", orgId);
        tmpf.and(new QFilter(warehousef, "=", warehouseId));
        closef = (closef == null ? tmpf : closef.or(tmpf));
        return closef;
    }

    /**
     * Builds one unsaved close record per row with the row's org, warehouse and warehousesetup. A
     * missing close date falls back to the start of today, and the date is normalized with
     * DateUtils.getDate before it is set.
     */
    private static void createRecordDycs(DynamicObjectCollection dataEntity, List<Integer> dateNotEqualLastDateRows,
            List<DynamicObject> updateDycs) {
        for (Integer item : dateNotEqualLastDateRows) {
			DynamicObject newRecord = new DynamicObject(MetadataServiceHelper.getDataEntityType("im_closeaccountrecord"));
        	DynamicObject org = ((DynamicObject) dataEntity.get(item)).getDynamicObject("org");
        	DynamicObject warehouse = ((DynamicObject) dataEntity.get(item)).getDynamicObject("warehouse");
        	Date closeDate = ((DynamicObject) dataEntity.get(item)).getDate("closedate");
        	newRecord.set("org", org);
        	newRecord.set("warehouse", warehouse);
			closeDate = (closeDate == null ? DateUtils.getDayStartTime(new Date()) : closeDate);
        	newRecord.set("closedate", DateUtils.getDate(closeDate));
			newRecord.set("warehousesetup", ((DynamicObject) dataEntity.get(item)).getDynamicObject("warehousesetup"));
            updateDycs.add(newRecord);
        }
    }

    /**
     * Items lacking org or warehouse are skipped; when none are left, the result is null.
     */
    private static QFilter buildCloseFilter(DynamicObject[] orgWarehouses) {
        QFilter closef = null;
        for (DynamicObject item : orgWarehouses) {
            DynamicObject orgDyc = item.getDynamicObject("org");
            DynamicObject warehouseDyc = item.getDynamicObject("warehouse");
            if (!CommonUtils.isNull(orgDyc) && !CommonUtils.isNull(warehouseDyc)) {
                Object orgId = orgDyc.getPkValue();
                Object warehouseId = warehouseDyc.getPkValue();
                closef = buildOrgWarehouseFilter(closef, orgId, warehouseId, "org", "warehouse");
            }
        }
        return closef;
    }

    /**
     * Groups each row's warehouse id under its org id; both pk values must be Long, and every row
     * needs org and warehouse.
     */
    private static Map<Long, Set<Long>> getOrgWarehouseMap(DynamicObjectCollection dataEntity, int[] selectRows) {
        Map<Long, Set<Long>> orgWarehouseMap = new HashMap<>();
        for (Integer item : selectRows) {
            DynamicObject orgDyc = ((DynamicObject) dataEntity.get(item)).getDynamicObject("org");
            DynamicObject warehouseDyc = ((DynamicObject) dataEntity.get(item)).getDynamicObject("warehouse");
            orgWarehouseMap.computeIfAbsent((Long) orgDyc.getPkValue(), k -> new HashSet<>());
            orgWarehouseMap.get(orgDyc.getPkValue()).add((Long) warehouseDyc.getPkValue());
        }
        return orgWarehouseMap;
    }

    /**
     * Matches each row by org, warehouse and exact normalized close date, but only among records
     * marked isdelete, then clears the flag and saves at once. Rows without org or warehouse are
     * skipped, and when none are left nothing is queried or saved.
     */
    private static void updateCloseRecordDyc(DynamicObjectCollection dataEntity, List<Integer> dateEqualLastDateRows) {
        QFilter lastDatef = null;
        for (Integer item : dateEqualLastDateRows) {
            DynamicObject orgDyc = ((DynamicObject) dataEntity.get(item)).getDynamicObject("org");
			DynamicObject warehouseDyc = ((DynamicObject) dataEntity.get(item)).getDynamicObject("warehouse");
			if (orgDyc == null || warehouseDyc == null) {
				continue;
			}
			Date closeDate = ((DynamicObject) dataEntity.get(item)).getDate("closedate");
			QFilter tmpf = new QFilter("org", "=", orgDyc.getPkValue());
			tmpf.and(new QFilter("warehouse", "=", warehouseDyc.getPkValue()));
			tmpf.and(new QFilter("closedate", "=", DateUtils.getDate(closeDate)));
			lastDatef = (lastDatef == null ? tmpf : lastDatef.or(tmpf));
		}
		if (lastDatef == null) {
			return;
		}
		lastDatef.and(new QFilter("isdelete", "=", true));
		DynamicObject[] closeRecordDycs = BusinessDataServiceHelper.load("im_closeaccountrecord", "isdelete",
				lastDatef.toArray());
		for (DynamicObject closeDyc : closeRecordDycs) {
			closeDyc.set("isdelete", false);
		}
		SaveServiceHelper.save(closeRecordDycs);
	}

    /**
     * 历史关账数据的升级处理
     */
	public static void upgradleCloseDate() {
		// Returns at once when T_IM_INVDBPARAM already holds updclosedate with value 1. Otherwise
		// setups with no last close date are processed in batches, and the flag is then set by
		// UPDATE, so the parameter row must already exist for the guard to hold on later runs.
		String algoKey = CloseAcctHelper.class.getName() + ".upgradleCloseDate";
		DBRoute scm = new DBRoute("scm");
		DataSet invDbParam = DB.queryDataSet(algoKey, scm,
				"SELECT fid FROM T_IM_INVDBPARAM WHERE FKEY = 'updclosedate' and FVALUE = '1' ;");
		if (invDbParam.hasNext()) {
			invDbParam.close();
			return;
		}
		String whSel = "SELECT FID,FORGID,FWAREHOUSEID FROM T_IM_WAREHOUSESETUP WHERE FLASTCLOSEDATE is NULL ;";
		String updColseRecordSql = "UPDATE T_IM_CLOSEACCTRECORD SET FWAREHOUSESETUP = ? WHERE FORGID = ? AND FWAREHOUSEID = ? AND FWAREHOUSESETUP = 0 ;";
		String closeRecordSql = "SELECT FWAREHOUSESETUP ,FCLOSEDATE FROM T_IM_CLOSEACCTRECORD  WHERE FISDELETE = '0' AND ";
		String updWarehouseSql = "UPDATE T_IM_WAREHOUSESETUP SET FLASTCLOSEDATE = ? WHERE FID = ? ;";

		DataSet whSetupDatas = DB.queryDataSet(algoKey, scm, whSel);
		List<Object[]> closeParams = new ArrayList<>(512);
		List<Object> whSetupIdList = new ArrayList<>(16);
		for (Row whSetupData : whSetupDatas) {
			Long id = whSetupData.getLong("FID");
			Long orgId = whSetupData.getLong("FORGID");
			Long whId = whSetupData.getLong("FWAREHOUSEID");
			Object[] closeParam = new Object[] { id, orgId, whId };
			closeParams.add(closeParam);
			whSetupIdList.add(id);
			// A batch runs once 500 setups are collected; with 1200 setups, two full batches run
			// inside the loop and the last 200 after it.
			if (closeParams.size() < 500) {
				continue;
			}
			upgradleColseRecord(algoKey, scm, updColseRecordSql, closeRecordSql, updWarehouseSql, closeParams,
					whSetupIdList);
			closeParams.clear();
			whSetupIdList.clear();
		}
		if (closeParams.size() > 0) {
			upgradleColseRecord(algoKey, scm, updColseRecordSql, closeRecordSql, updWarehouseSql, closeParams,
					whSetupIdList);
		}
		DB.execute(scm,"UPDATE  T_IM_INVDBPARAM  SET FVALUE = '1' WHERE FKEY = 'updclosedate'  ;");
		whSetupDatas.close();
	}
		        
	/**
	 * Each batch runs in its own new transaction. It first links each pair's close records whose
	 * FWAREHOUSESETUP is still 0 to the setup, with parameters ordered setup id, org id, warehouse
	 * id as the statement expects. It then writes the latest non-deleted close date per setup into
	 * FLASTCLOSEDATE; setups without such a record keep a null date.
	 */
	private static void upgradleColseRecord(String algoKey, DBRoute scm, String updColseRecordSql, String closeRecordSql,
			String updWarehouseSql, List<Object[]> closeParams, List<Object> whSetupIdList) {
		TXHandle tx = TX.requiresNew(algoKey);
		try {
			DB.executeBatch(scm, updColseRecordSql, closeParams);
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append(closeRecordSql, new Object[0]);
		    sqlBuilder.appendIn("FWAREHOUSESETUP", whSetupIdList);
			DataSet colseRecord = DB.queryDataSet(algoKey, scm, sqlBuilder);
			colseRecord = colseRecord.groupBy(new String[] { "FWAREHOUSESETUP" }).max("FCLOSEDATE").finish();
		    List<Object[]> closeRecordParams = new ArrayList<>(16);
			for (Row row : colseRecord) {
				Date closeDate = row.getDate("FCLOSEDATE");
				Long whSetupId = row.getLong("FWAREHOUSESETUP");
				closeRecordParams.add(new Object[] { closeDate, whSetupId });
			}
			if (!closeRecordParams.isEmpty()) {
				DB.executeBatch(scm, updWarehouseSql, closeRecordParams);
			}
		} finally {
			if (tx != null) {
				tx.close();
			}
		}
	}

	/**
	 * 按组织范围检查单据关账日期
	 * 
	 * @param orgIds          组织ID列表
	 * @param orgCloseDateMap 组织ID->[上次关账日期, 关账日期]的映射
	 * @param checkMap        检查配置map
	 * @return 错误信息map
	 */
	public static Map<String, Map<String, String>> checkUnAuditBillByOrg(Set<Long> orgIds,
			Map<Long, Date[]> orgCloseDateMap, Map<String, Boolean> checkMap) {
		// Same as checkUnAuditBill but scoped by organization. Orgs are split into groups of 200,
		// and since no window filter follows, bills of every warehouse of an org inside its window
		// are reported. Every org id must have an entry in orgCloseDateMap.
		List<String> closeAcctBillList = InvBalanceConst.getBalBillList();
		DynamicObjectCollection existBills = QueryServiceHelper.query("bos_entityobject", "number",
				new QFilter("number", "in", closeAcctBillList).toArray());
		List<String> existBillList = new ArrayList<>(16);
		for (DynamicObject existBill : existBills) {
			existBillList.add(existBill.getString("number"));
		}
		DataSet allDataSet = null;
		List<Long> orgIdList = new ArrayList<>(orgIds);
		List<List<Long>> partition = Lists.partition(orgIdList, SPLIT_ROWS_SIZE);
		for (List<Long> splitordIds : partition) {
			for (String formId : existBillList) {
				QFilter unAuditFilter = getUnAuditBillFilterByOrg(splitordIds, orgCloseDateMap, formId, checkMap);
				DataSet unAuditBills = getCheckFailedBills(formId, unAuditFilter);
				allDataSet = mergeDataSet(allDataSet, unAuditBills);
			}
		}
		return getUnAuditCheckMsgMap(allDataSet);
	}

	/**
	 * 按组织范围构建单据过滤条件
	 */
	private static QFilter getUnAuditBillFilterByOrg(List<Long> orgIds,
			Map<Long, Date[]> orgCloseDateMap, String formId, Map<String, Boolean> checkMap) {
		// Same flag handling as getUnAuditBillFilter: both flags FALSE skip the form, and
		// otherwise both must be present.
		QFilter orgWarehouseDateFilter = getOrgWarehouseDateFiltersByOrg(orgIds, orgCloseDateMap, formId);
		if (orgWarehouseDateFilter != null) {
			if (Boolean.FALSE.equals(checkMap.get("checkboxsave"))
					&& Boolean.FALSE.equals(checkMap.get("checkboxsubmit"))) {
				return null;
			}
			MainEntityType dataType = MetadataServiceHelper.getDataEntityType(formId);
			IDataEntityProperty invSchemeType = dataType.findProperty("invscheme");
			QFilter unAuditFilter = getUnAuditFilter(checkMap);
			if (invSchemeType != null) {
				QFilter invSchemeF = new QFilter("invscheme.isnotupdate", "=", false);
				orgWarehouseDateFilter = (unAuditFilter == null ? null
						: orgWarehouseDateFilter.and(unAuditFilter).and(invSchemeF));
			} else {
				orgWarehouseDateFilter = (unAuditFilter == null ? null : orgWarehouseDateFilter.and(unAuditFilter));
			}
		}
		return orgWarehouseDateFilter;
	}

	/**
	 * 按组织范围构建单据日期过滤条件
	 */
	private static QFilter getOrgWarehouseDateFiltersByOrg(List<Long> orgIds, Map<Long, Date[]> orgCloseDateMap,
			String formId) {
		// Each org contributes its own condition, the org match ANDed with that org's window, and
		// the org conditions are ORed; the window's close date must be non-null. im_transdirbill
		// and im_transinbill also match outorg, im_transoutbill also matches inorg, and every
		// other form matches only org.
		QFilter closef = null;
		for (Long orgId : orgIds) {
			Date[] closeDates = orgCloseDateMap.get(orgId);
			Date lastDate = closeDates[0];
			Date date = closeDates[1];
			// The upper bound is the start of the day after the close date, so bills booked on the
			// close day still match. There is no per-warehouse window afterwards: the filter covers
			// every warehouse of the org.
			Date closeDate = DateUtils.getDayStartTime(DateUtils.addOneDay(date));
			QFilter closeDatef = new QFilter("bookdate", "<", closeDate);
			if (lastDate != null) {
				closeDatef.and("bookdate", ">", lastDate);
			}

			switch (formId) {
			case "im_transdirbill":
				// 调拨直接转储单增加outorg和outwarehouse字段过滤
				QFilter transF = new QFilter("org", "=", orgId).or("outorg", "=", orgId);
				closef = addTmpQfilter(closef, transF.and(closeDatef));
				break;
			case "im_transoutbill":
				// 调拨出库单:[org,warehouse]、[inorg,inwarehouse]
				QFilter transOutF = new QFilter("org", "=", orgId).or("inorg", "=", orgId);
				closef = addTmpQfilter(closef, transOutF.and(closeDatef));
				break;
			case "im_transinbill":
				// 调拨入库单：[org,warehouse]、[outorg,outwarehouse]
				QFilter transInF = new QFilter("org", "=", orgId).or("outorg", "=", orgId);
				closef = addTmpQfilter(closef, transInF.and(closeDatef));
				break;
			default:
				QFilter otherF = new QFilter("org", "=", orgId);
				closef = addTmpQfilter(closef, otherF.and(closeDatef));
				break;
			}
		}
		// Same bill type restriction as in getOrgWarehouseDateFilters.
		Map<String, String> mdcBillTypeMap = InvBalanceConst.getMdcBillTypeMap();
		String billType = mdcBillTypeMap.get(formId);
		if (billType != null && closef != null) {
			List<String> billTypes = new ArrayList<>();
			DynamicObjectCollection bosBillTypes = QueryServiceHelper.query("bos_billtype", "number", new QFilter[]{new QFilter("billformid", "=", formId)});
			if (bosBillTypes == null || bosBillTypes.size() == 0) {
				closef.and("billtype.number", "=", billType);
			} else {
				for (DynamicObject bosBillType : bosBillTypes) {
					billTypes.add(bosBillType.getString("number"));
				}
				closef.and("billtype.number", "in", billTypes);
			}
		}
		return closef;

	}

	/**
	 * 按组织范围检查委外完工入库单未生成应付情况
	 */
	public static Map<String, Map<String, String>> checkOmcToAPBillByOrg(Set<Long> orgIds,
			Map<Long, Date[]> orgCloseDateMap, Map<String, Boolean> checkMap) {
		// Mirrors checkOmcToAPBill with groups of 200 orgs and no window narrowing afterwards.
		DynamicObject omcBill = QueryServiceHelper.queryOne("bos_entityobject", "number",
				new QFilter("number", "=", "im_mdc_omcmplinbill").toArray());
		if (omcBill == null) {
			return new HashMap<>();
		}
		DataSet allOmcToApBills = null;
		List<Long> orgIdList = new ArrayList<>(orgIds);
		List<List<Long>> partition = Lists.partition(orgIdList, SPLIT_ROWS_SIZE);
		for (List<Long> splitordIds : partition) {
			QFilter omcToApFilter = getOmcToApFilterByOrg(splitordIds, orgCloseDateMap, checkMap);
			DataSet omcToApBills = getCheckFailedBills("im_mdc_omcmplinbill", omcToApFilter);
			allOmcToApBills = mergeDataSet(allOmcToApBills, omcToApBills);
		}
		return getOmcToApCheckMsgMap(allOmcToApBills);
	}

	/**
	 * 按组织范围构建委外未生成应付过滤条件
	 */
	private static QFilter getOmcToApFilterByOrg(List<Long> splitordIds,
			Map<Long, Date[]> orgCloseDateMap, Map<String, Boolean> checkMap) {
		// Same flag and status conditions as getOmcToApFilter, applied to the per-org date filter.
		QFilter orgWarehouseDateFilter = getOrgWarehouseDateFiltersByOrg(splitordIds, orgCloseDateMap,
				"im_mdc_omcmplinbill");
		if (orgWarehouseDateFilter != null) {
			if (Boolean.FALSE.equals(checkMap.get("checkomctoap"))) {
				return null;
			}
			orgWarehouseDateFilter = orgWarehouseDateFilter.and(UNVERIFYBASEQTY, "!=", 0)
					.and("hasapbusbill", "=", HASNOTAPBUSBILL).and("billstatus", "=", BILL_STATUS_AUDIT);
		}
		return orgWarehouseDateFilter;
	}

	/**
	 * 按组织范围检查未结算单据
	 */
	public static Map<String, Map<String, String>> checkUnSettleBillByOrg(Set<Long> orgIds,
			Map<Long, Date[]> orgCloseDateMap, Map<String, Boolean> checkMap) {
        // Collects bills as checkUnSettleBill does, but sends them to the settlement service in
        // batches of 10000 rows. batchCount counts rows, not distinct bills, so 25000 rows make
        // calls after 10000 and 20000 rows and a final one for 5000. Rows of one bill that fall in
        // different batches are validated separately, each with only the warehouses seen in its
        // batch.
        List<String> excludeBillS = Arrays.asList("im_locationtransfer", "im_assembbill", "im_disassemblebill", "im_adjustbill");
        List<String> balBillList = new ArrayList<>(InvBalanceConst.getBalBillList());
        balBillList.removeAll(excludeBillS);
        QFilter billFilter = new QFilter("bill", "in", balBillList);
        Map<Object, DynamicObject> settleCfgMap = BusinessDataServiceHelper.loadFromCache("ism_interorgsettlecfg",
                "bill", billFilter.toArray());
		DataSet allCheckBills = null;
		Set<String> formIdSet = new HashSet<>(16);
		for (Map.Entry<Object, DynamicObject> settleCfg : settleCfgMap.entrySet()) {
			DynamicObject settleCfgValue = settleCfg.getValue();
			if (settleCfgValue == null) {
				continue;
			}
			String formId = settleCfgValue.getString("bill_id");
			if (formIdSet.contains(formId)) {
				continue;
			}
			formIdSet.add(formId);
			List<Long> orgIdList = new ArrayList<>(orgIds);
			List<List<Long>> partition = Lists.partition(orgIdList, SPLIT_ROWS_SIZE);
			for (List<Long> splitordIds : partition) {
				QFilter unSettleFilter = getUnSettleBillFilterByOrg(splitordIds, orgCloseDateMap, formId, checkMap);
				DataSet checkBills = getCheckFailedBills(formId, unSettleFilter);
				allCheckBills = mergeDataSet(allCheckBills, checkBills);
			}
		}
		if (allCheckBills == null) {
			return new HashMap<>();
		}
		Map<String, Map<String, String>> finalResult = new HashMap<>();
		Map<String, Set<Long>> checkBillMap = new HashMap<>(16);
		Map<Long, Map<String, Object>> billInfoMap = new HashMap<>(16);
		int batchCount = 0;
		int totalResultBillCount = 0;
		int maxLimit = getMaxCheckBillLimit();
		for (Row checkBill : allCheckBills) {
			Long id = checkBill.getLong("id");
			String formId = checkBill.getString("formid");
			checkBillMap.putIfAbsent(formId, new HashSet<>());
			checkBillMap.get(formId).add(id);
			billInfoMap.putIfAbsent(id, new HashMap<>(16));
			Map<String, Object> billInfo = billInfoMap.get(id);
			billInfo.put("formid", checkBill.getString("formid"));
			billInfo.put("billno", checkBill.getString("billno"));
			billInfo.put("org", checkBill.getString("org"));
			Object wareHouse = billInfo.get("warehouse");
			if (wareHouse == null) {
				billInfo.put("warehouse", checkBill.getString("warehouse"));
			} else {
				billInfo.put("warehouse", wareHouse + "#" + checkBill.getString("warehouse"));
			}
			// The maps are replaced rather than cleared after each call, and the running total of
			// reported bills is carried over so the limit applies across batches.
			if (++batchCount >= BATCH_SETTLE_SIZE) {
				totalResultBillCount = processUnSettleBatch(checkBillMap, billInfoMap, finalResult, totalResultBillCount);
				if (totalResultBillCount > maxLimit) {
					throwOverLimitException();
				}
				checkBillMap = new HashMap<>(16);
				billInfoMap = new HashMap<>(16);
				batchCount = 0;
			}
		}
		// Sends the last partial batch; mergeUnSettleResult still applies the limit to it.
		if (batchCount > 0) {
			totalResultBillCount = processUnSettleBatch(checkBillMap, billInfoMap, finalResult, totalResultBillCount);
		}
		return finalResult;
    }

	/**
	 * 按组织范围构建未结算过滤条件
	 */
	private static QFilter getUnSettleBillFilterByOrg(List<Long> splitordIds,
			Map<Long, Date[]> orgCloseDateMap, String formId, Map<String, Boolean> checkMap) {
		// Same flag and status conditions as getUnSettleBillFilter, applied to the per-org date
		// filter.
		QFilter orgWarehouseDateFilter = getOrgWarehouseDateFiltersByOrg(splitordIds, orgCloseDateMap, formId);
		if (orgWarehouseDateFilter != null) {
			if (Boolean.FALSE.equals(checkMap.get("checksettlestatus"))) {
				return null;
			}
			QFilter qFilter = new QFilter("isvirtualbill", "=", NOT_VIRTUAL_BILL).or(BIZ_DOMAIN, "=", "6");
			orgWarehouseDateFilter = (orgWarehouseDateFilter.and("billstatus", "=", "C").and(qFilter));
		}
		return orgWarehouseDateFilter;
	}

}
