// Stand-in for the reserve app's column-map helper: the maps are msmod_billcolsmap rows.
package kd.mpscmm.msbd.reserve.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;

public class ColsMapHelper {
	public static ColsMap findBillColMaps(String billEntity, String stdEntity) {
		ColsMap map = new ColsMap();
		QFilter filter = new QFilter("billentity", "=", billEntity).and("stdentity", "=", stdEntity);
		for (DynamicObject row : QueryServiceHelper.query("msmod_billcolsmap", "billcol,stdcol", filter.toArray())) {
			map.put(row.getString("billcol"), row.getString("stdcol"));
		}
		return map;
	}
}
