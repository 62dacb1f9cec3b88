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

	/** The entity and entry of a conversion table id, from its botp_tabledefine row (empty if none). */
	public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(Long tableId) {
		kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne("botp_tabledefine",
				"entitynumber,entitykey", new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("id", "=", tableId) });
		return row == null ? new kd.bos.entity.botp.runtime.TableDefine(tableId, null, null)
				: new kd.bos.entity.botp.runtime.TableDefine(tableId, row.getString("entitynumber"), row.getString("entitykey"));
	}
}
