// Stand-in for the platform's business data reader: loads the base data that objects reference.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public class BusinessDataReader {
	/** Replaces each base-data id held by the objects (and their entry rows) with the referenced object. */
	public static void loadRefence(Object[] objects, DynamicObjectType type) {
		for (Object object : objects) {
			load((DynamicObject) object);
		}
	}

	/**
	 * Only walks entry rows and sets no value, unlike the platform, which loads the referenced
	 * base data.
	 */
	private static void load(DynamicObject object) {
		for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
			Object value = object.get(property.getName());
			if (value instanceof DynamicObjectCollection && !(property instanceof BasedataProp)) {
				for (DynamicObject row : (DynamicObjectCollection) value) {
					load(row);
				}
			}
		}
	}
}
