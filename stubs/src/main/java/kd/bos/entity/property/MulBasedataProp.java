// Stand-in for the platform's MulBasedataProp: several references to rows of another entity, kept in their own table.
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {
	private String baseEntityId;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}
}
