// Stand-in for the platform's parameter of a bill field tree: the entity and whether only stored fields count.
package kd.bos.designer.botp;

import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
	private final MainEntityType entityType;
	private boolean onlyPhysicsField = true;

	public BillTreeBuildParameter(MainEntityType entityType) {
		this.entityType = entityType;
	}

	public MainEntityType getEntityType() {
		return entityType;
	}

	public boolean isOnlyPhysicsField() {
		return onlyPhysicsField;
	}

	public void setOnlyPhysicsField(boolean onlyPhysicsField) {
		this.onlyPhysicsField = onlyPhysicsField;
	}
}
