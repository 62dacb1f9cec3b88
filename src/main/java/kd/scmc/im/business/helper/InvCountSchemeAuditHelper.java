/*
 * Computes stock as of a count scheme's end date. It sums rows from the balance table's _sp
 * companion whose business time falls before a cutoff, grouping them by the model dimensions plus
 * keycol. It then attaches the current balance id by matching keycol. InvcountSchemeHelper builds
 * and renames the field list, and DateUtils derives the cutoff.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.consts.InvCountSchemeConst;
import kd.scmc.im.utils.DateUtils;

/**
 * 盘点方案审核：截止业务日期库存
 */
public class InvCountSchemeAuditHelper {
	/**
	 * Algorithm key used to tag both DataSet queries.
	 */
	private static final String ALGO_KEY = InvCountSchemeAuditHelper.class.getName();

	/**
	 * Quantity columns that are summed rather than used as group keys.
	 */
	private static final List<String> QTY_FIELDS = Arrays.asList("qty", "baseqty", "qtyunit2nd");

	private InvCountSchemeAuditHelper() {
	}

	/**
	 * 截止业务日期的库存：余额来源表（余额实体_sp，余额每次更新记一行，带单据业务日期 biztime）中业务日期早于截止点的行按维度汇总。
	 * 截止点为截止日期次日零点；库存节点为 start 时为截止日期当天零点（不含当天单据）。
	 *
	 * @param scheme  盘点方案
	 * @param filters 余额字段上的过滤（组织、仓库、仓位、物料等）
	 * @return 维度与数量（盘点表分录字段名）及余额id invaccid
	 */
	public static DataSet handleEndDateInvAccToInvCountOp(DynamicObject scheme, Set<QFilter> filters) {
		Date cutoff = DateUtils.getDayStartTime(scheme.getDate("enddate"));
		// Given an end date on day D, the cutoff is midnight starting D when accessnode is start,
		// which excludes day D rows. Otherwise it is midnight starting D+1, which includes them.
		if (!"start".equals(scheme.getString("accessnode"))) {
			cutoff = DateUtils.addOneDay(cutoff);
		}
		// The biztime limit goes only on the _sp query. The balance-id query below uses the
		// caller's filters unchanged.
		List<QFilter> spFilters = new ArrayList<>(filters);
		spFilters.add(new QFilter("biztime", "<", cutoff));
		Map<String, String> mapper = new HashMap<>(4);
		// Maps count-sheet names to balance columns: lotnumber reads lotnum and qtyunit2nd reads
		// qty2nd, each aliased back to the count-sheet name.
		mapper.put("lotnumber", "lotnum");
		mapper.put("qtyunit2nd", "qty2nd");
		Set<String> dimensions = InvCountSchemeConst.getDymaccModelDimension();
		// keycol is appended so each group stays one balance key and the join below can match on
		// it.
		String[] fields = InvcountSchemeHelper.addFileds(dimensions.toArray(new String[0]), "keycol");
		DataSet source = QueryServiceHelper.queryDataSet(ALGO_KEY, InvAccConst.getBalTb() + "_sp",
				InvcountSchemeHelper.arraysToString(InvcountSchemeHelper.mapperFileds(fields, mapper, null)),
				spFilters.toArray(new QFilter[0]), null);
		List<String> groupFields = new ArrayList<>(Arrays.asList(fields));
		// Whatever is not a quantity becomes a group key. A quantity name not present in the
		// fields is simply not removed.
		groupFields.removeAll(QTY_FIELDS);
		GroupbyDataSet grouped = source.groupBy(groupFields.toArray(new String[0]));
		for (String qtyField : QTY_FIELDS) {
			grouped = grouped.sum(qtyField);
		}
		// 余额id：同一余额键（keycol）的余额行
		DataSet balance = QueryServiceHelper.queryDataSet(ALGO_KEY, InvAccConst.getBalTb(), "id as invaccid,keycol",
				filters.toArray(new QFilter[0]), null);
		// The left join keeps dimension rows whose keycol has no current balance row, leaving
		// invaccid null. Only the dimensions and invaccid are selected.
		return grouped.finish().leftJoin(balance).on("keycol", "keycol")
				.select(dimensions.toArray(new String[0]), new String[] { "invaccid" }).finish();
	}
}
