// Stand-in for the platform's FieldProp, a field kind read from the metadata files.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements IFieldHandle {
	/** Cleared by the "nocopy" token of the field's declaration. */
	private boolean copyable = true;

	@Override
	public boolean isCopyable() {
		return copyable;
	}

	public void setCopyable(boolean copyable) {
		this.copyable = copyable;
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
