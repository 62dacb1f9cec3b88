// Stand-in for the platform's BOTP tracker: upstream and downstream links of bills and entry rows from botp_link rows (source and target main
// table ids, bill ids, entry row ids).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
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

	private static final String FIELDS = "ttableid,tbillid,tentryid,stableid,sbillid,sentryid";

	/** The nodes of the given rows of an entity, each with its upstream nodes. */
	public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryNumber, Long[] billIds, Long[] entryIds,
			OperateOption option) {
		List<BFRowLinkUpNode> nodes = new ArrayList<>();
		// The entity and entry numbers and the option are unused, so links are matched on bill and
		// entry ids alone. The platform's tracker also keeps to the entity's table, which means
		// here rows of another entity with the same ids count too.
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
		// The entity number is unused, so links of any entity with these bill ids come back, while
		// the platform keeps to the entity's table.
		Map<Long, List<BFRow>> result = new HashMap<>();
		for (DynamicObject link : QueryServiceHelper.query("botp_link", FIELDS,
				new QFilter("tbillid", "in", Arrays.asList(billIds)).toArray())) {
			result.computeIfAbsent(link.getLong("tbillid"), k -> new ArrayList<>()).add(new BFRow(
					new BFRowId(link.getLong("ttableid"), link.getLong("tbillid"), link.getLong("tentryid")),
					new BFRowId(link.getLong("stableid"), link.getLong("sbillid"), link.getLong("sentryid"))));
		}
		return result;
	}

	/** The nodes of the given entry rows of an entity (rows with links), each with its upstream nodes. */
	public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryNumber, Long[] entryIds) {
		Long tableId = EntityMetadataCache.loadTableDefine(entityNumber, entryNumber).getTableId();
		Map<Long, BFRowLinkUpNode> byEntry = new LinkedHashMap<>();
		for (DynamicObject link : QueryServiceHelper.query("botp_link", FIELDS,
				new QFilter("ttableid", "=", tableId).and("tentryid", "in", Arrays.asList(entryIds)).toArray())) {
			byEntry.computeIfAbsent(link.getLong("tentryid"),
					k -> new BFRowLinkUpNode(new BFRowId(tableId, link.getLong("tbillid"), k))).getSources()
					.add(upNode(link.getLong("stableid"), link.getLong("sbillid"), link.getLong("sentryid")));
		}
		return new ArrayList<>(byEntry.values());
	}

	/** The nodes of the given entry rows of an entity (rows with links), each with the nodes downstream of it. */
	public static List<kd.bos.entity.botp.runtime.BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, String entryNumber, Long[] entryIds) {
		Long tableId = EntityMetadataCache.loadTableDefine(entityNumber, entryNumber).getTableId();
		Map<Long, kd.bos.entity.botp.runtime.BFRowLinkDownNode> byEntry = new LinkedHashMap<>();
		for (DynamicObject link : QueryServiceHelper.query("botp_link", FIELDS,
				new QFilter("stableid", "=", tableId).and("sentryid", "in", Arrays.asList(entryIds)).toArray())) {
			kd.bos.entity.botp.runtime.BFRowLinkDownNode node = byEntry.computeIfAbsent(link.getLong("sentryid"),
					k -> new kd.bos.entity.botp.runtime.BFRowLinkDownNode(new BFRowId(tableId, link.getLong("sbillid"), k)));
			kd.bos.entity.botp.runtime.BFRowLinkDownNode target = downNode(link.getLong("ttableid"), link.getLong("tbillid"), link.getLong("tentryid"));
			node.getTNodes().put(target.getRowId(), target);
		}
		return new ArrayList<>(byEntry.values());
	}

	private static kd.bos.entity.botp.runtime.BFRowLinkDownNode downNode(long tableId, long billId, long entryId) {
		kd.bos.entity.botp.runtime.BFRowLinkDownNode node = new kd.bos.entity.botp.runtime.BFRowLinkDownNode(new BFRowId(tableId, billId, entryId));
		for (DynamicObject link : QueryServiceHelper.query("botp_link", FIELDS,
				new QFilter("stableid", "=", tableId).and("sentryid", "=", entryId).toArray())) {
			kd.bos.entity.botp.runtime.BFRowLinkDownNode target = downNode(link.getLong("ttableid"), link.getLong("tbillid"), link.getLong("tentryid"));
			node.getTNodes().put(target.getRowId(), target);
		}
		return node;
	}
}
