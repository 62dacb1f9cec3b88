/*
 * Queries the current balance table with every metadata field plus id and material.name, using the
 * given filters. It returns the DataSet produced by ReserveHelper.getAvbbaseqty on that result.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.sbs.business.reservation.ReserveHelper;

/**
 * 即时库存数据集：余额的id及全部字段、物料名称及可用数量
 */
public class InvaccDataSetHelper {

	private InvaccDataSetHelper() {
	}

	public static DataSet getInvAccDataSet(List<QFilter> filters) {
		String balTb = InvAccConst.getBalTb();
		// The field list comes from cached metadata, so fields added to the balance entity are
		// queried without code changes. id and material.name are then appended to it.
		List<String> fields = new ArrayList<>(EntityMetadataCache.getDataEntityType(balTb).getAllFields().keySet());
		fields.add("id");
		fields.add("material.name");
		DataSet balance = QueryServiceHelper.queryDataSet(InvaccDataSetHelper.class.getName(), balTb,
				String.join(",", fields), filters.toArray(new QFilter[filters.size()]), "");
		return ReserveHelper.getAvbbaseqty(balance);
	}
}
