// Stand-in for the platform's ORM utilities: clones a data object with its entry rows.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class OrmUtils {
	/** A copy under the same parent; entry rows are copied too; with clearPrimaryKeyValue the ids are 0. */
	public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
		for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
			Object value = source.get(property.getName());
			if (property instanceof EntryProp) {
				DynamicObjectCollection rows = copy.getDynamicObjectCollection(property.getName());
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
				}
			} else if (value instanceof DynamicObjectCollection) {
				copy.getDynamicObjectCollection(property.getName()).addAll((DynamicObjectCollection) value);
			} else {
				copy.set(property.getName(), value);
			}
		}
		if (clearPrimaryKeyValue) {
			copy.set("id", 0L);
		}
		copy.setParent(source.getParent());
		return copy;
	}
}
