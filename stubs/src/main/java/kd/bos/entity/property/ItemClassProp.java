// Stand-in for the platform's multi-entity reference: base data whose entity is the value of another field of the row.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
	private String typePropName;

	/** The field of the same row that holds the referenced entity's number. */
	public String getTypePropName() {
		return typePropName;
	}

	public void setTypePropName(String typePropName) {
		this.typePropName = typePropName;
	}
}
