// Stand-in for the platform's before-F7-select event: the field whose list opens, the list's show parameter and a cancel flag.
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent {
	private final IDataEntityProperty property;
	private boolean cancel;
	private FormShowParameter formShowParameter;

	public BeforeF7SelectEvent(IDataEntityProperty property) {
		this.property = property;
	}

	/** An event whose list opens with that show parameter. */
	public BeforeF7SelectEvent(IDataEntityProperty property, FormShowParameter formShowParameter) {
		this.property = property;
		this.formShowParameter = formShowParameter;
	}

	/** The show parameter of the list about to open. */
	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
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
