// Stand-in for the platform's EntryProp: a collection of entry rows of an entry type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
	private EntryType itemType;

	public EntryType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	public void setItemType(EntryType itemType) {
		this.itemType = itemType;
	}

	public EntryType getItemType() {
		return getDynamicCollectionItemPropertyType();
	}
}
