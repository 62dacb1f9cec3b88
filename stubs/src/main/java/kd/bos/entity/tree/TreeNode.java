// Stand-in for the platform's tree node: id, text, parent id and children.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	/**
	 * These fields are final and have no setters here, unlike the platform's tree node.
	 */
	private final String parentid;
	private final String id;
	private final String text;
	private final List<TreeNode> children = new ArrayList<>();

	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	public String getParentid() {
		return parentid;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void addChild(TreeNode child) {
		children.add(child);
	}
}
