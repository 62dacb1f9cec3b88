/*
 * Supports two tasks for inventory bills pushed downstream from purchase module receipts.
 * buildWriteBackParam looks up the union-push records whose target bill is one of the given
 * entities and whose related entity is "pur_modulereceipt". It returns, keyed by related entry id,
 * the target bill's number, id, entity and entry id. deleteScmDownInvBill loads the requested
 * bills and deletes each one according to its status: a saved bill is deleted, a submitted bill is
 * unsubmitted and then deleted, and an audited bill is unaudited and then deleted. A failure on
 * one bill is recorded and the loop moves on to the next; all operations run with the same option
 * variables.
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ScmPurDownPushInvHelper {

	
	/**
	 * Entity that records push links between source entries and target bills.
	 */
	private static final String UNION_PUSH = "msisv_unionpush_record";
	
	/**
	 * Value of relentity that limits the push records to purchase module receipts.
	 */
	private static final String REL_ENTITY_MODULERECEIPT = "pur_modulereceipt";
	
	/**
	 * 构建回写参数
	 * 
	 * @param dataEntities
	 * @return
	 */
	public static Map<Long, Map<String, Object>> buildWriteBackParam(DynamicObject[] dataEntities) {
		Set<Object> targetIdSet = new HashSet<>(16);
		// Keyed by primary key so that each push record can carry its target bill's number, which
		// the query does not select.
		Map<Object, Object> billNoMap = new HashMap<>(16);
		for(DynamicObject dataEntity : dataEntities) {
			Object targetId = dataEntity.getPkValue();
			targetIdSet.add(targetId);
			
			Object billNo = dataEntity.get("billno");
			billNoMap.put(targetId, billNo);
		}
		
		QFilter qFilter = new QFilter("tgtbillid", "in", targetIdSet);
		QFilter relentityFilter = new QFilter("relentity","=",REL_ENTITY_MODULERECEIPT);
		qFilter.and(relentityFilter);
		// The result is a flat query collection, so each record is read directly by field name.
		DynamicObjectCollection unionPushList = QueryServiceHelper.query(UNION_PUSH, "relentryid, tgtentity, tgtbillno, tgtbillid, tgtentryid", qFilter.toArray(), null);
		
		Map<Long, Map<String, Object>> param = new HashMap<>(16);
		for (DynamicObject push : unionPushList) {
			Map<String, Object> map = new HashMap<>(16);
			Object targetId = push.get("tgtbillid");
			Object billNo = billNoMap.get(targetId);
			
			map.put("billno", billNo);
			map.put("billid", targetId);
			map.put("billtype", push.get("tgtentity"));
			map.put("entryid", push.get("tgtentryid"));
			
			// Keyed by related entry id; if several push records share one, only the last one is
			// returned.
			param.put(push.getLong("relentryid"), map);
		}
		
		return param;
	}
	
	
	/**
	 * 按单据状态删除下游库存单据
	 * 
	 * @param param
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> deleteScmDownInvBill(Map<String, Object> param) {
		// Expects "entityName" as a String and "ids" as a list of Long bill ids.
		String entityName = (String) param.get("entityName");
		List<Long> billIds = (List<Long>) param.get("ids");
		
		// 获取单据
		Map<Object, DynamicObject> billMap = BusinessDataServiceHelper.loadFromCache(entityName, "billstatus", new QFilter("id", "in", billIds).toArray());
		
		// 根据单据状态执行删除
		Map<String, Object> resultMap = new HashMap<>(16);
		Map<String, String> errorMap = new HashMap<>(16);
		// Starts as true and changes to false on the first failure; it is not reset by later
		// successes.
		resultMap.put("isSuccess", true);
		for (Long billId : billIds) {
			try {
				DynamicObject bill = billMap.get(billId);
				// An id with no loaded bill is skipped without adding any error.
				if (bill == null) {
					continue;
				}
				
				String biiStatus = bill.getString("billstatus");
				// A null status makes the switch throw a NullPointerException, which the catch
				// below records as that bill's error; any status other than A, B or C is left
				// untouched.
				switch (biiStatus) {
				case "A": // 暂存，执行删除
					deleteSaveBill(billId, entityName);
					break;
				case "B": // 提交， 执行撤销 + 删除
					deleteSubmitBill(billId, entityName);
					break;
				case "C": // 审核，执行反审核 + 删除
					deleteAuditBill(billId, entityName);
					break;
				default:
					break;
				}
				
			} catch (Exception e) {
				// The error message is keyed by the bill id as a string, and processing continues
				// with the next id.
				errorMap.put(String.valueOf(billId), e.getMessage());
				
				resultMap.put("isSuccess", false);
				// "message" points to the same errorMap, so it holds every failure once the loop
				// ends.
				resultMap.put("message", errorMap);
			}
		}
		
		return resultMap;
	}
	
	
	/**
	 * Joins the message of each error or validation entry with newlines, and falls back to the
	 * result's overall message when there are none.
	 */
	private static String buildErrorMessage(OperationResult result) {
		StringBuilder stringBuilder = new StringBuilder();
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			String message = info.getMessage();
			stringBuilder.append(message);
			stringBuilder.append('\n');
		}
		if (stringBuilder.length() == 0) {
			stringBuilder.append(result.getMessage());
			stringBuilder.append('\n');
		}
		return stringBuilder.toString();
	}
	
	private static OperateOption buildOperation() {
		// A new option is created for each call, with "ishasright" and "ignoreValidation" both set
		// to "true".
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("ishasright", "true");
		operateOption.setVariableValue("ignoreValidation", "true");
		return operateOption;
	}
	
	/**
	 * 删除暂存单据
	 * 
	 * @param billId
	 * @param entityName
	 */
	private static void deleteSaveBill(Long billId, String entityName) {
		// 删除单据
		OperationResult result = OperationServiceHelper.executeOperate("delete", entityName, new Long[] {billId}, buildOperation());
		// The exception is caught per bill in deleteScmDownInvBill and becomes that bill's error
		// message.
		if (!result.isSuccess()) {
			throw new KDBizException(buildErrorMessage(result));
		}
	}
	
	/**
	 * 删除提交状态单据
	 * 
	 * @param billId
	 * @param entityName
	 */
	private static void deleteSubmitBill(Long billId, String entityName) {
		// 单据撤销
		OperationResult result = OperationServiceHelper.executeOperate("unsubmit", entityName, new Long[] {billId}, buildOperation());
		// Delete is attempted only after unsubmit succeeds; if unsubmit fails, the method throws
		// before delete runs.
		if (!result.isSuccess()) {
			throw new KDBizException(buildErrorMessage(result));
		}
		
		// 删除单据
		result = OperationServiceHelper.executeOperate("delete", entityName, new Long[] {billId}, buildOperation());
		if (!result.isSuccess()) {
			throw new KDBizException(buildErrorMessage(result));
		}
	}
	
	/**
	 * 删除审核状态单据
	 * 
	 * @param billId
	 * @param entityName
	 */
	private static void deleteAuditBill(Long billId, String entityName) {
		// 单据反审核
		OperationResult result = OperationServiceHelper.executeOperate("unaudit", entityName, new Long[] {billId}, buildOperation());
		// If unaudit succeeds but the delete below fails, nothing in this method restores the
		// audited status.
		if (!result.isSuccess()) {
			throw new KDBizException(buildErrorMessage(result));
		}
		
		// 删除单据
		result = OperationServiceHelper.executeOperate("delete", entityName, new Long[] {billId}, buildOperation());
		if (!result.isSuccess()) {
			throw new KDBizException(buildErrorMessage(result));
		}
	}
	
}
