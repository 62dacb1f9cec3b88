// Stand-in for the platform's metadata cache: entity types and operations read from the metadata files; table ids from botp_tabledefine rows.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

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

	/** The id of an entity's table (its header when the key is the entity's number, else the entry of that key); a new id on first use. */
	public static synchronized TableDefine loadTableDefine(String entityNumber, String entityKey) {
		String sql = "select fid from t_botp_tabledefine where fentitynumber = ? and fentitykey = ?";
		List<Map<String, Object>> rows = Store.query(sql, entityNumber, entityKey);
		if (rows.isEmpty()) {
			Store.execute("insert into t_botp_tabledefine (fid, fentitynumber, fentitykey) values (?,?,?)", Store.nextId(), entityNumber, entityKey);
			rows = Store.query(sql, entityNumber, entityKey);
		}
		return new TableDefine(((Number) rows.get(0).get("fid")).longValue());
	}
}
