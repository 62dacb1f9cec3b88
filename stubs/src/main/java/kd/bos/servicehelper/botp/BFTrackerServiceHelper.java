// Stand-in for the platform's conversion tracker: links are botp_link rows (target table, bill, entry row; source
// table, bill, entry row), as the convert service writes them.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {
	private static final String FIELDS = "ttableid,tbillid,tentryid,stableid,sbillid,sentryid";

	/** The nodes of the given rows of an entity, each with its upstream nodes. */
	public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryNumber, Long[] billIds, Long[] entryIds,
			OperateOption option) {
		List<BFRowLinkUpNode> nodes = new ArrayList<>();
		QFilter filter = new QFilter("tbillid", "in", Arrays.asList(billIds));
		if (entryIds != null && entryIds.length > 0) {
			filter.and(new QFilter("tentryid", "in", Arrays.asList(entryIds)));
		}
		Map<Long, BFRowLinkUpNode> byEntry = new HashMap<>();
		for (DynamicObject link : QueryServiceHelper.query("botp_link", FIELDS, filter.toArray())) {
			long entryId = link.getLong("tentryid");
			BFRowLinkUpNode node = byEntry.get(entryId);
			if (node == null) {
				node = new BFRowLinkUpNode(new BFRowId(link.getLong("ttableid"), link.getLong("tbillid"), entryId));
				byEntry.put(entryId, node);
				nodes.add(node);
			}
			node.getSources().add(upNode(link.getLong("stableid"), link.getLong("sbillid"), link.getLong("sentryid")));
		}
		return nodes;
	}

	private static BFRowLinkUpNode upNode(long tableId, long billId, long entryId) {
		BFRowLinkUpNode node = new BFRowLinkUpNode(new BFRowId(tableId, billId, entryId));
		for (DynamicObject link : QueryServiceHelper.query("botp_link", FIELDS,
				new QFilter("tbillid", "=", billId).and("tentryid", "=", entryId).toArray())) {
			node.getSources().add(upNode(link.getLong("stableid"), link.getLong("sbillid"), link.getLong("sentryid")));
		}
		return node;
	}

	/** For each bill, the rows it was converted from directly; bills with none are absent. */
	public static Map<Long, List<BFRow>> findDirtSourceBills(String entityNumber, Long[] billIds) {
		Map<Long, List<BFRow>> result = new HashMap<>();
		for (DynamicObject link : QueryServiceHelper.query("botp_link", FIELDS,
				new QFilter("tbillid", "in", Arrays.asList(billIds)).toArray())) {
			result.computeIfAbsent(link.getLong("tbillid"), k -> new ArrayList<>()).add(new BFRow(
					new BFRowId(link.getLong("ttableid"), link.getLong("tbillid"), link.getLong("tentryid")),
					new BFRowId(link.getLong("stableid"), link.getLong("sbillid"), link.getLong("sentryid"))));
		}
		return result;
	}
}
