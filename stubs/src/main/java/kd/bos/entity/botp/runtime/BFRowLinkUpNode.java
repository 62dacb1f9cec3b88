// Stand-in for the platform's BOTP upstream link node: a bill and the nodes of its source bills.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class BFRowLinkUpNode {
	private final BFRowId rowId;
	private final List<BFRowLinkUpNode> sources = new ArrayList<>();

	public BFRowLinkUpNode(BFRowId rowId) {
		this.rowId = rowId;
	}

	public BFRowId getRowId() {
		return rowId;
	}

	/** The direct source nodes, filled by the tracker. */
	public List<BFRowLinkUpNode> getSources() {
		return sources;
	}

	/** The direct source nodes by their row ids. */
	public java.util.Map<BFRowId, BFRowLinkUpNode> getSNodes() {
		java.util.Map<BFRowId, BFRowLinkUpNode> nodes = new java.util.LinkedHashMap<>();
		for (BFRowLinkUpNode source : sources) {
			nodes.put(source.getRowId(), source);
		}
		return nodes;
	}

	/** Every source node upstream of this one, nearest first. */
	public List<BFRowLinkUpNode> findAllSourceNodes() {
		List<BFRowLinkUpNode> all = new ArrayList<>();
		for (int i = -1; i < all.size(); i++) {
			for (BFRowLinkUpNode source : (i < 0 ? this : all.get(i)).sources) {
				if (!all.contains(source)) {
					all.add(source);
				}
			}
		}
		return all;
	}
}
