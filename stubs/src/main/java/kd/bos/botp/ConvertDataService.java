// Stand-in for the platform's conversion data service: the BOTP table definition of an entity's header or entry.
package kd.bos.botp;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertDataService {
	/** The table of the entity's header (key = entity number) or entry; null if the entity has no such entry. */
	public TableDefine loadTableDefine(String entityNumber, String entityKey) {
		if (!entityNumber.equals(entityKey) && EntityMetadataCache.getDataEntityType(entityNumber).getAllEntities().get(entityKey) == null) {
			return null;
		}
		return EntityMetadataCache.loadTableDefine(entityNumber, entityKey);
	}
}
