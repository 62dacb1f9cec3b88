// Stand-in for the platform's metadata service: entity types read from the metadata files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Meta;

public class MetadataServiceHelper {
	public static MainEntityType getDataEntityType(String entityName) {
		return Meta.get(entityName);
	}
}
