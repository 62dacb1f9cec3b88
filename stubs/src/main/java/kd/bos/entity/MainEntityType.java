// Stand-in for the platform's main entity type, built from a metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {
	/** Every entry and sub-entry type by name. */
	private final Map<String, EntryType> allEntities = new LinkedHashMap<>();

	public MainEntityType(String name) {
		super(name);
	}

	public Map<String, EntryType> getAllEntities() {
		return allEntities;
	}
}
