// Stand-in for the platform's before-operation event: the operation that raised it and whether a plug-in cancels it.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
	private final Object source;
	private boolean cancel;

	public BeforeDoOperationEventArgs(Object source) {
		this.source = source;
	}

	public Object getSource() {
		return source;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
