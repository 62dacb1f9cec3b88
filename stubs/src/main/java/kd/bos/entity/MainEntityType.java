// Stand-in for the platform's main entity type, built from a metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
	/** Every entry and sub-entry type by name. */
	private final Map<String, EntryType> allEntities = new LinkedHashMap<>();

	public MainEntityType(String name) {
		super(name);
	}

	public Map<String, EntryType> getAllEntities() {
		return allEntities;
	}

	/** A header property (field or entry) by name, or null. */
	public IDataEntityProperty findProperty(String name) {
		return getProperty(name);
	}
}
