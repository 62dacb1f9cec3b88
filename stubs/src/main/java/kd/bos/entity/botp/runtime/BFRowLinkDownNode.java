// Stand-in for the platform's BOTP downstream link node: a row and the nodes of the rows converted from it.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BFRowLinkDownNode {
	private final BFRowId rowId;
	private final Map<BFRowId, BFRowLinkDownNode> targets = new LinkedHashMap<>();

	public BFRowLinkDownNode(BFRowId rowId) {
		this.rowId = rowId;
	}

	public BFRowId getRowId() {
		return rowId;
	}

	/** The direct target nodes, filled by the tracker. */
	public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
		return targets;
	}

	/** Every node downstream of this one, nearest first. */
	public List<BFRowLinkDownNode> findAllChildNodes() {
		List<BFRowLinkDownNode> all = new ArrayList<>();
		for (int i = -1; i < all.size(); i++) {
			for (BFRowLinkDownNode target : (i < 0 ? this : all.get(i)).targets.values()) {
				if (!all.contains(target)) {
					all.add(target);
				}
			}
		}
		return all;
	}
}
