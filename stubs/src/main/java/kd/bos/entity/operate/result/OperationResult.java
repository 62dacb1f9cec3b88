// Stand-in for the platform's operation result: success, the ids done and the errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
	private boolean success = true;
	private String message;
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<IOperateInfo> errors = new ArrayList<>();

	public boolean isSuccess() {
		return success && errors.isEmpty();
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return errors;
	}

	public void addErrorInfo(IOperateInfo info) {
		errors.add(info);
	}

	/** The errors, as the results of one validator. */
	public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
		// This stub rebuilds the collection from the errors on each call. The platform's result
		// keeps one collection that its validators fill.
		kd.bos.entity.validate.ValidateResultCollection results = new kd.bos.entity.validate.ValidateResultCollection();
		kd.bos.entity.validate.ValidateResult result = new kd.bos.entity.validate.ValidateResult();
		for (IOperateInfo info : errors) {
			result.getAllErrorInfo().add(info instanceof OperateErrorInfo ? (OperateErrorInfo) info : new OperateErrorInfo(info.getMessage(), info.getPkValue()));
		}
		results.getValidateErrors().add(result);
		return results;
	}
}
