// Stand-in for the reserve app's helper: upstream bills and entry rows along the conversion links (botp_link rows).
package kd.mpscmm.msbd.reserve.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class ReserveHelper {
	/** The bills and every bill upstream of them. */
	public static Set<Object> getBotpLinkBillIds(String entityNumber, Long[] billIds) {
		Set<Object> ids = new LinkedHashSet<>(Arrays.asList(billIds));
		for (BFRowLinkUpNode node : BFTrackerServiceHelper.loadLinkUpNodes(entityNumber, null, billIds, null, null)) {
			for (BFRowLinkUpNode source : node.findAllSourceNodes()) {
				ids.add(source.getRowId().getBillId());
			}
		}
		return ids;
	}

	/** For each entry row, the entry rows upstream of it. */
	public static Map<Object, List<Object>> getBotpUpPath4EntryId(String entityNumber, String entryKey, Long[] entryIds, Long[] billIds) {
		Map<Object, List<Object>> path = new HashMap<>();
		for (BFRowLinkUpNode node : BFTrackerServiceHelper.loadLinkUpNodes(entityNumber, entryKey, billIds, entryIds, null)) {
			List<Object> upIds = new ArrayList<>();
			for (BFRowLinkUpNode source : node.findAllSourceNodes()) {
				upIds.add(source.getRowId().getEntryId());
			}
			path.put(node.getRowId().getEntryId(), upIds);
		}
		return path;
	}
}
