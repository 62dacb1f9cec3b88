// Stand-in for the platform's business data service: whole stored objects, found by key or by filters.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {
	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(Meta.get(entityName));
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		List<Object> ids = orderBy == null ? Query.ids(entityName, filters) : new ArrayList<>();
		if (orderBy != null) {
			for (Object[] row : Query.select(entityName, "id", filters, orderBy, -1).rows) {
				if (!ids.contains(row[0])) {
					ids.add(row[0]);
				}
			}
		}
		return load(ids.toArray(), Meta.get(entityName));
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> objects = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject obj = Store.load((MainEntityType) type, pk);
			if (obj != null) {
				objects.add(obj);
			}
		}
		return objects.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return Store.load(Meta.get(entityName), pk);
	}

	/**
	 * The selectProperties argument is ignored and the whole stored object is returned, while the
	 * platform loads only the listed properties.
	 */
	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return Store.load((MainEntityType) type, pk);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		DynamicObject[] objects = load(entityName, selectProperties, filters);
		return objects.length == 0 ? null : objects[0];
	}

	public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	/**
	 * Nothing is cached here, so every call reads the store as loadSingle does, while the platform
	 * serves these loads from its cache.
	 */
	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return loadSingle(entityName, selectProperties, filters);
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return byPk(load(entityName, selectProperties, filters));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		return byPk(load(entityName, selectProperties, filters, orderBy));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		return byPk(load(entityName, null, filters));
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		return byPk(load(pks, Meta.get(entityName)));
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
		return byPk(load(pks, type));
	}

	private static Map<Object, DynamicObject> byPk(DynamicObject[] objects) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject obj : objects) {
			map.put(obj.getPkValue(), obj);
		}
		return map;
	}

	/** Loads the base data the objects reference. */
	public static void loadRefence(Object[] objects, kd.bos.dataentity.metadata.IDataEntityType type) {
		kd.bos.data.BusinessDataReader.loadRefence(objects, (DynamicObjectType) type);
	}
}
