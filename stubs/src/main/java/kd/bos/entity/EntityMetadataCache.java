// Stand-in for the platform's metadata cache: entity types read from the metadata files.
package kd.bos.entity;

import kd.bos.standin.Meta;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String entityName) {
		return Meta.get(entityName);
	}
}
