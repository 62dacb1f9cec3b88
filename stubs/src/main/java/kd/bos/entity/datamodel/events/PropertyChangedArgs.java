// Stand-in for the platform's property-changed event: the changed field and its changes.
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {
	private final ChangeData[] changeSet;
	private kd.bos.dataentity.metadata.IDataEntityProperty property;

	/**
	 * This constructor leaves the property null. The platform's event always names the changed
	 * property.
	 */
	public PropertyChangedArgs(ChangeData... changeSet) {
		this.changeSet = changeSet;
	}

	public PropertyChangedArgs(kd.bos.dataentity.metadata.IDataEntityProperty property, ChangeData... changeSet) {
		this.changeSet = changeSet;
		this.property = property;
	}

	public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
		return property;
	}

	public ChangeData[] getChangeSet() {
		return changeSet;
	}
}
