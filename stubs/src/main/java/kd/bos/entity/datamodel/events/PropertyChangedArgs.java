// Stand-in for the platform's property-changed event: the changes of one field.
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {
	private final ChangeData[] changeSet;

	public PropertyChangedArgs(ChangeData... changeSet) {
		this.changeSet = changeSet;
	}

	public ChangeData[] getChangeSet() {
		return changeSet;
	}
}
