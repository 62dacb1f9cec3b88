// Stand-in for the platform's conversion metadata: link sets from the entity metadata, table definitions from
// botp_tabledefine rows.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertMetaServiceHelper {
	/** The entity's link entries, or null if it has none. */
	public static LinkSetElement loadLinkSet(String entityName) {
		List<String> items = new ArrayList<>();
		for (EntityType type : EntityMetadataCache.getDataEntityType(entityName).getAllEntities().values()) {
			if (type instanceof LinkEntryType) {
				items.add(type.getName());
			}
		}
		return items.isEmpty() ? null : new LinkSetElement(items);
	}

	public static TableDefine loadTableDefine(Long tableId) {
		return EntityMetadataCache.loadTableDefine(tableId);
	}
}
