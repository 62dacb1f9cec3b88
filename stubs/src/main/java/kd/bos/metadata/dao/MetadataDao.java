// Stand-in for the platform's design-metadata store: ids and inheritance from the "id" and "parent" keys of the metadata files.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.standin.Meta;

public class MetadataDao {
	/** The metadata id of an entity number, or null for an unknown entity. */
	public static String getIdByNumber(String number, MetaCategory category) {
		return Meta.exists(number) ? Meta.metaId(number) : null;
	}

	/** The metadata of that id, or null. */
	public static AbstractMetadata readMeta(String id, MetaCategory category) {
		for (String name : Meta.allNames()) {
			if (Meta.metaId(name).equals(id)) {
				List<String> path = new ArrayList<>();
				for (String p = Meta.parentOf(name); p != null && !path.contains(Meta.metaId(p)); p = Meta.parentOf(p)) {
					path.add(Meta.metaId(p));
				}
				return new AbstractMetadata(String.join(",", path));
			}
		}
		return null;
	}
}
