// Stand-in for the platform's metadata cache: entity types and operations read from the metadata files.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.standin.Meta;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String entityName) {
		return Meta.get(entityName);
	}

	/** The entity's operations (key, name by language, opbiz JSON texts): the file's "operations". */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> getDataEntityOperate(String entityName) {
		List<Map<String, Object>> operations = new ArrayList<>();
		for (Object op : Meta.operations(entityName)) {
			operations.add((Map<String, Object>) op);
		}
		return operations;
	}
}
