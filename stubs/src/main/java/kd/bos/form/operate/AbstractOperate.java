// Stand-in for the platform's form operation: the operation key of the button that started it.
package kd.bos.form.operate;

public class AbstractOperate {
	private final String operateKey;

	public AbstractOperate(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperateKey() {
		return operateKey;
	}
}
