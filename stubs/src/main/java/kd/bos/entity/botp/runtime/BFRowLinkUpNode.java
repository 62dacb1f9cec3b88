// Stand-in for the platform's upstream link node: a row and the nodes of the rows it was converted from.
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

	public List<BFRowLinkUpNode> getSources() {
		return sources;
	}

	/** Every node upstream, nearest first. */
	public List<BFRowLinkUpNode> findAllSourceNodes() {
		List<BFRowLinkUpNode> all = new ArrayList<>();
		for (BFRowLinkUpNode source : sources) {
			all.add(source);
		}
		for (BFRowLinkUpNode source : sources) {
			all.addAll(source.findAllSourceNodes());
		}
		return all;
	}
}
