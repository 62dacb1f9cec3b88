// Stand-in for the platform's BasedataProp: a reference to a row of another entity.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
	private String baseEntityId;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	/** The type of the referenced entity. */
	public kd.bos.entity.MainEntityType getComplexType() {
		return kd.bos.standin.Meta.get(baseEntityId);
	}
}
