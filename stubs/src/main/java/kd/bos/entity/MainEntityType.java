// Stand-in for the platform's main entity type, built from a metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
	/** Every entry and sub-entry type by name. */
	private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

	/** The field of the main org, or null. */
	private String mainOrg;

	public MainEntityType(String name) {
		super(name);
	}

	public String getMainOrg() {
		return mainOrg;
	}

	public void setMainOrg(String mainOrg) {
		this.mainOrg = mainOrg;
	}

	/** The entity's caption: the file's "caption", else its number. */
	private String caption;

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public kd.bos.dataentity.entity.LocaleString getDisplayName() {
		return new kd.bos.dataentity.entity.LocaleString(caption != null ? caption : getName());
	}

	public Map<String, EntityType> getAllEntities() {
		return allEntities;
	}

	/** A header property (field or entry) by name, else a field of an entry or sub-entry, or null. */
	public IDataEntityProperty findProperty(String name) {
		IDataEntityProperty property = getProperty(name);
		for (EntityType entry : allEntities.values()) {
			property = property == null ? entry.getProperty(name) : property;
		}
		return property;
	}

	/** The fields of the header and of every entry by name (not the primary keys). */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new java.util.LinkedHashMap<>(getFields());
		for (EntityType entry : allEntities.values()) {
			fields.putAll(entry.getFields());
		}
		return fields;
	}
}
