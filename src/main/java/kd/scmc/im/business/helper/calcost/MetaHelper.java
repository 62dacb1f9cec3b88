/*
 * Serializes a bill's metadata into flat JSON node lists for selection trees. The constructor
 * loads the entity type once. One overload lists the header and every entry; the other lists
 * fields of the header and of every entry, with entry fields identified as entry.field. The
 * strategy decides which fields appear, a filter list hides ids, and a selected list marks nodes
 * as checked.
 */
package kd.scmc.im.business.helper.calcost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.scmc.sbs.business.common.colsAssist.IColsSelectStrategy;

/**
 * 单据元数据的选择树（JSON）：单据体树、字段树
 */
public class MetaHelper {

	/**
	 * Decides per field whether it may appear in the field tree.
	 */
	private final IColsSelectStrategy selectStrategy;
	private final MainEntityType entityType;

	public MetaHelper(IColsSelectStrategy selectStrategy, String entityNumber) {
		this.selectStrategy = selectStrategy;
		// Loaded once here and reused by both tree builders.
		this.entityType = EntityMetadataCache.getDataEntityType(entityNumber);
	}

	/**
	 * 单据体树：单据头及各单据体
	 */
	public String buildTree2JSON() {
		List<Map<String, Object>> nodes = new ArrayList<>();
		// The header node uses the entity name as both id and text. Nodes carry no parent id, so
		// the list stays flat.
		nodes.add(node(entityType.getName(), entityType.getName(), false));
		for (EntityType entry : entityType.getAllEntities().values()) {
			nodes.add(node(entry.getName(), entry.getName(), false));
		}
		return SerializationUtils.toJsonString(nodes);
	}

	/**
	 * 字段树：按选择策略可选、且不在过滤列表中的字段，已选字段勾选
	 */
	public String buildTree2JSON(List<String> selectFields, List<String> filterList) {
		List<Map<String, Object>> nodes = new ArrayList<>();
		addFields(nodes, entityType, "", selectFields, filterList);
		for (EntityType entry : entityType.getAllEntities().values()) {
			addFields(nodes, entry, entry.getName() + ".", selectFields, filterList);
		}
		return SerializationUtils.toJsonString(nodes);
	}

	private void addFields(List<Map<String, Object>> nodes, EntityType type, String prefix, List<String> selectFields, List<String> filterList) {
		for (IDataEntityProperty field : type.getFields().values()) {
			// Header fields get an empty prefix. A field qty in entry billentry gets the id
			// billentry.qty, which is the form selectFields and filterList must use.
			String id = prefix + field.getName();
			// A null filterList hides nothing, and a null selectFields leaves every node
			// unchecked.
			if (selectStrategy.isSelectable(field) && (filterList == null || !filterList.contains(id))) {
				nodes.add(node(id, field.getName(), selectFields != null && selectFields.contains(id)));
			}
		}
	}

	/**
	 * Each node is a map with id, text and checked keys for JSON output.
	 */
	private static Map<String, Object> node(String id, String text, boolean checked) {
		Map<String, Object> node = new HashMap<>();
		node.put("id", id);
		node.put("text", text);
		node.put("checked", checked);
		return node;
	}
}
