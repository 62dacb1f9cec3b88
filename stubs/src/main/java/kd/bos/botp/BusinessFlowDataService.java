// Stand-in for the platform's business-flow data service: the rows converted from given entry rows, every level down (botp_link rows).
package kd.bos.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BusinessFlowDataService {
	public List<BFRow> loadTargetRowIds(String entityNumber, String entryKey, Long[] entryIds) {
		return loadTargetRowIds(entityNumber, entryKey, null, entryIds, null);
	}

	/** Each link from the rows (of the bills, when given) and from their targets in turn: target row and source row, level by level. */
	public List<BFRow> loadTargetRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds, OperateOption option) {
		List<BFRow> rows = new ArrayList<>();
		QFilter filter = new QFilter("stableid", "=", EntityMetadataCache.loadTableDefine(entityNumber, entryKey).getTableId())
				.and("sentryid", "in", Arrays.asList(entryIds));
		if (billIds != null) {
			filter.and("sbillid", "in", Arrays.asList(billIds));
		}
		List<DynamicObject> level = QueryServiceHelper.query("botp_link", "ttableid,tbillid,tentryid,stableid,sbillid,sentryid", filter.toArray());
		while (!level.isEmpty()) {
			List<DynamicObject> next = new ArrayList<>();
			for (DynamicObject link : level) {
				rows.add(new BFRow(new BFRowId(link.getLong("ttableid"), link.getLong("tbillid"), link.getLong("tentryid")),
						new BFRowId(link.getLong("stableid"), link.getLong("sbillid"), link.getLong("sentryid"))));
				next.addAll(QueryServiceHelper.query("botp_link", "ttableid,tbillid,tentryid,stableid,sbillid,sentryid",
						new QFilter("stableid", "=", link.getLong("ttableid")).and("sentryid", "=", link.getLong("tentryid")).toArray()));
			}
			level = next;
		}
		return rows;
	}
}
