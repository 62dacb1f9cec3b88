/*
 * Builds a two-level field tree for a bill. The root holds the header fields and one node per
 * entry entity. Each entry node holds that entry's fields, with ids prefixed by the entry name.
 * addFields does the appending for both levels and, when only physical fields are asked for, drops
 * fields that have no alias.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * 实体解析：单据的字段树
 */
public class EntityParseHelper {

	/**
	 * 单据的字段树：根节点为单据，其下为表头字段和各单据体节点，单据体节点下为其字段（节点id为"单据体.字段"）
	 */
	public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
		MainEntityType type = parameter.getEntityType();
		// The root node has an empty parent id and uses the entity name as both id and text.
		TreeNode root = new TreeNode("", type.getName(), type.getName());
		addFields(root, type, "", parameter.isOnlyPhysicsField());
		for (EntityType entry : type.getAllEntities().values()) {
			// Each entry node points to the bill name as its parent and carries the entry name as
			// its id.
			TreeNode entryNode = new TreeNode(type.getName(), entry.getName(), entry.getName());
			addFields(entryNode, entry, entry.getName() + ".", parameter.isOnlyPhysicsField());
			root.addChild(entryNode);
		}
		return root;
	}

	private static void addFields(TreeNode parent, EntityType type, String prefix, boolean onlyPhysicsField) {
		for (IDataEntityProperty field : type.getFields().values()) {
			// 物理字段：存于数据表列的字段
			if (!onlyPhysicsField || field.getAlias() != null) {
				// The header prefix is empty, so a header field keeps its bare name. A field qty
				// on entry billentry gets the id billentry.qty.
				parent.addChild(new TreeNode(parent.getId(), prefix + field.getName(),
						((DynamicProperty) field).getDisplayName().getLocaleValue()));
			}
		}
	}
}
