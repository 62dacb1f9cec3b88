// Stand-in for the platform's FieldProp, a field kind read from the metadata files.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements IFieldHandle {
	/** Fields are copied with their row. */
	@Override
	public boolean isCopyable() {
		return true;
	}

	/** Set by the "required" token of the field's declaration. */
	private boolean mustInput;

	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}
}
