// Stand-in for the platform's before-F7-select event: the field whose list opens, and a cancel flag.
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BeforeF7SelectEvent {
	private final IDataEntityProperty property;
	private boolean cancel;

	public BeforeF7SelectEvent(IDataEntityProperty property) {
		this.property = property;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
