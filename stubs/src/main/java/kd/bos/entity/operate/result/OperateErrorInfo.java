// Stand-in for the platform's operation error message.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
	private String message;
	private Object pkValue;

	public OperateErrorInfo() {
	}

	public OperateErrorInfo(String message, Object pkValue) {
		this.message = message;
		this.pkValue = pkValue;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public Object getPkValue() {
		return pkValue;
	}

	public void setPkValue(Object pkValue) {
		this.pkValue = pkValue;
	}

	private String errorLevel;

	public void setErrorLevel(String errorLevel) {
		this.errorLevel = errorLevel;
	}
}
