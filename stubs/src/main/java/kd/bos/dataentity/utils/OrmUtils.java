// Stand-in for the platform's ORM utilities: a deep copy of a data object (entries copied row by row).
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class OrmUtils {
	/** Every stand-in property is stored, so onlyDbProperty changes nothing; clearPrimaryKeyValue resets the ids. */
	public static Object clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
		for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
			if (p instanceof EntryProp) {
				DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
				for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
					rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
				}
			} else if (!(clearPrimaryKeyValue && "id".equals(p.getName()))) {
				copy.set(p.getName(), obj.get(p.getName()));
			}
		}
		copy.setParent(obj.getParent());
		return copy;
	}
}
