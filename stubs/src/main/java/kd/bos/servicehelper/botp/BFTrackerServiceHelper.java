// Stand-in for the platform's BOTP tracker: upstream links of bills from botp_link rows (source and target main table ids, bill ids).
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {
	/** For each bill of the entity, its node with the source bills linked to it (only the direct ones, or all levels up). */
	public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entityNumber, Long[] billIds, boolean onlyDirect) {
		Long tableId = EntityMetadataCache.loadTableDefine(entityNumber, entityNumber).getTableId();
		Map<Long, BFRowLinkUpNode> nodes = new LinkedHashMap<>();
		Map<String, BFRowLinkUpNode> seen = new HashMap<>();
		for (Long billId : billIds) {
			BFRowLinkUpNode node = node(tableId, billId, seen);
			addSources(node, onlyDirect, seen);
			nodes.put(billId, node);
		}
		return nodes;
	}

	private static BFRowLinkUpNode node(Long tableId, Long billId, Map<String, BFRowLinkUpNode> seen) {
		return seen.computeIfAbsent(tableId + "_" + billId, k -> new BFRowLinkUpNode(new BFRowId(tableId, billId)));
	}

	private static void addSources(BFRowLinkUpNode node, boolean onlyDirect, Map<String, BFRowLinkUpNode> seen) {
		BFRowId id = node.getRowId();
		QFilter filter = new QFilter("ttableid", "=", id.getMainTableId()).and("tbillid", "=", id.getBillId());
		for (DynamicObject link : QueryServiceHelper.query("botp_link", "stableid,sbillid", filter.toArray())) {
			boolean known = seen.containsKey(link.getLong("stableid") + "_" + link.getLong("sbillid"));
			BFRowLinkUpNode source = node(link.getLong("stableid"), link.getLong("sbillid"), seen);
			if (!node.getSources().contains(source)) {
				node.getSources().add(source);
			}
			if (!onlyDirect && !known) {
				addSources(source, false, seen);
			}
		}
	}
}
