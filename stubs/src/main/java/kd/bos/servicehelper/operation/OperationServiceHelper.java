// Stand-in for the platform's operation service: save, submit, audit, unaudit, unsubmit and delete on stored bills.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class OperationServiceHelper {
	/** The status an operation needs and the one it sets. */
	private static final Map<String, String[]> STATUS = new HashMap<>();

	static {
		STATUS.put("submit", new String[] { "A", "B" });
		STATUS.put("audit", new String[] { "B", "C" });
		STATUS.put("unaudit", new String[] { "C", "B" });
		STATUS.put("unsubmit", new String[] { "B", "A" });
	}

	public static OperationResult executeOperate(String operation, String entityName, DynamicObject[] objects, OperateOption option) {
		if ("save".equals(operation)) {
			return SaveServiceHelper.saveOperate(entityName, objects, option);
		}
		Object[] ids = new Object[objects.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = objects[i].getPkValue();
		}
		return executeOperate(operation, entityName, ids, option);
	}

	/**
	 * Only the bill status moves and the option is ignored. No validations or operation plug-ins
	 * run, unlike the platform's operation service.
	 */
	public static OperationResult executeOperate(String operation, String entityName, Object[] ids, OperateOption option) {
		OperationResult result = new OperationResult();
		for (Object id : ids) {
			DynamicObject bill = Store.load(Meta.get(entityName), id);
			if (bill == null) {
				result.addErrorInfo(new OperateErrorInfo("data " + id + " does not exist", id));
			} else if ("delete".equals(operation)) {
				Store.delete(Meta.get(entityName), id);
				result.getSuccessPkIds().add(id);
			} else if ("save".equals(operation)) {
				Store.save(bill);
				result.getSuccessPkIds().add(id);
			} else {
				String[] status = STATUS.get(operation);
				if (status == null) {
					throw new IllegalArgumentException("operation " + operation + " not supported");
				}
				if (!bill.containsProperty("billstatus")) {
					result.getSuccessPkIds().add(id);
				} else if (!status[0].equals(bill.getString("billstatus"))) {
					result.addErrorInfo(new OperateErrorInfo(operation + " needs status " + status[0] + ", bill " + id
							+ " has " + bill.getString("billstatus"), id));
				} else {
					bill.set("billstatus", status[1]);
					Store.save(bill);
					result.getSuccessPkIds().add(id);
				}
			}
		}
		if (!result.isSuccess()) {
			result.setMessage(Arrays.toString(result.getAllErrorOrValidateInfo().stream().map(e -> e.getMessage()).toArray()));
		}
		return result;
	}
}
