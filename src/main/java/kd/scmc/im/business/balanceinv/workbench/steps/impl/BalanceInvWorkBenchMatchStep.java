/*
 * Matches demand entries against supply entries held in the shared context, working group by group
 * on each demand's flexmetricid value and taking supplies in list order, first come first served.
 * Each demand is tried first against supplies under its organization plus all-match key. Any
 * quantity left is then tried against the group's supplies whose null-match key equals the
 * demand's wildcard key. matchOneBill lowers both the demand's remaining quantity and the supply's
 * SupplyQtyInfo in place, so later demands only see what earlier ones left. Result entries collect
 * in the context's match detail list, which the reserve call then uses when reservation is
 * enabled.
 */
package kd.scmc.im.business.balanceinv.workbench.steps.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.pojo.AdjustInfo;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.MatchInfo;
import kd.scmc.im.business.balanceinv.pojo.SupplyQtyInfo;
import kd.scmc.im.business.balanceinv.pojo.SupplyRelation;
import kd.scmc.im.business.balanceinv.pojo.SupplySafeQtyInfo;
import kd.scmc.im.business.balanceinv.pojo.UnMatchInfo;
import kd.scmc.im.utils.DateUtils;

/**
 * 智能平衡利库-WorkBench 数据匹配<br>
 * 
 * 1. 按'所有匹配字段'匹配需求单与供应单，分配需求或供应的部分数量<br>
 * 
 * 2. 需求单剩余的数量，再按需求单中为null的字段进行通配匹配<br>
 * 
 * 3. 对于有匹配的数据，调用预留服务，进行预留<br>
 * 4. 对供应单的数据，按策略的建议部分进行调整。<br>
 *
 */
public class BalanceInvWorkBenchMatchStep extends AbstractBalanceInvWorkBenchStep {
	public BalanceInvWorkBenchMatchStep(BalanceInvContext ctx) {
		this.ctx = ctx;
	}

	public BalanceInvWorkBenchMatchStep() {

	}

	/**
	 * Joins key parts; for example organization 100 and all-match key "abc" give the lookup key
	 * "100$abc".
	 */
	public static final String SPLITKEY = "$";
	private Log logger = LogFactory.getLog(getClass().getName());
	/**
	 * Unit precision by unit id, shared by every calculateQtyByBaseQty and getUnitPrecision call
	 * of this instance so that repeated units reuse earlier results.
	 */
	private Map<Long, Integer> unitPrecisionCache = new HashMap<>();
	/**
	 * Unmatched info lists keyed by demand entry id, filled by dealUnMatchBill and handed to the
	 * advise-type grouping after all matching is done.
	 */
	Map<Long, List<UnMatchInfo>> entryIdUnMatchMap = new HashMap<>();

	int matchCount = 0;
	int unMatchCount = 0;
	/**
	 * One-based position of the current demand within its flexmetricid group, reset for each group
	 * and written into every result entry.
	 */
	int demandOrder = 0;
	/**
	 * Supply entry ids already claimed in full by an adjust strategy of A; buildAdjustInfo adds to
	 * it, and matchOneBill then refuses such supplies for demands dated before the supply's day.
	 */
	private Set<Long> wholeAdjustIds = new HashSet<>();

	@Override
	public void innerExecute() {
		// Must run before the clears below, which empty the inputs it reads, so the step cannot
		// run twice on the same context without reloading them.
		matchDemandAndSupply();

		// 设置进度（完成、未匹配）

		setProcessData(matchCount + unMatchCount);

		addInfoMessage(String.format(
				ResManager.loadKDString("匹配数据量：%1$s条，未匹配数据量：%2$s条。", "BalanceInvMatchStep_0", "scmc-im-business"),
				matchCount, unMatchCount));

		// execute后立即清空，避免占内存
		ctx.getDemandBillCol().clear();
		ctx.getSupplyBillGroupedMap().clear();
		ctx.getEntryId2SupplyQtyMap().clear();
	}

	/**
	 * 匹配需求单、供应单
	 */
	public void matchDemandAndSupply() {
		DynamicObjectCollection demandBills = ctx.getDemandBillCol();
		// With no demands nothing is counted, the advise-type grouping is skipped and no
		// reservation is made.
		if (demandBills == null || demandBills.isEmpty()) {
			return;
		}

		// The two lists are read by index, so the i-th demand field is paired with the i-th supply
		// field.
		List<String> demandNullMatchFields = ctx.getScheme().getDemandNullMatchFields();
		List<String> supplyNullMatchFields = ctx.getScheme().getSupplyNullMatchFields();

		// 1. 需求单按flexmetricid分组
		Map<String, List<DynamicObject>> demandBillGroupedMap = demandBills.stream()
				.collect(Collectors.groupingBy(demandBill1 -> demandBill1.getString("entryentity.flexmetricid"),
						Collectors.toList()));

		// The group key is also used to look up supplies for the wildcard pass.
		for (Map.Entry<String, List<DynamicObject>> demandBillGroupedEntry : demandBillGroupedMap.entrySet()) {
			demandOrder = 0;
			List<DynamicObject> demandBillList = demandBillGroupedEntry.getValue();
			String matchKey = demandBillGroupedEntry.getKey();
			// 2. 将需求单与供应单按"所有匹配字段"规则匹配。
			for (DynamicObject demandBill : demandBillList) {
				demandOrder++;
				// Captured before any matching, because matchOneBill lowers demandqty on the row
				// itself; result entries keep it as the original quantity.
				BigDecimal originDemandBaseQty = demandBill.getBigDecimal("entryentity.demandqty");
				// Such rows get neither a match nor an unmatched entry, though demandOrder has
				// already been advanced.
				if (originDemandBaseQty.compareTo(BigDecimal.ZERO) <= 0) {
					continue;
				}
				String allMatchKey = demandBill.getString("entryentity.demandorg") + SPLITKEY
						+ demandBill.getString("allmatchfieldkey");
				List<DynamicObject> supplyBills = ctx.getSupplyNullGroupedMap().get(allMatchKey);
				Date demandBillDate = demandBill.getDate("entryentity.billdate");
				// 2.1 同供应组织取'所有匹配字段'匹配的供应单数据
				if (supplyBills != null && !supplyBills.isEmpty()) {
					// 2.2 逐条调用服务，先来先得
					for (DynamicObject supplyBill : supplyBills) {
						// 库存类型为B时需要校验提前期，超出则跳过
						Date supplyBillDate = DateUtils.getDayStartTime(supplyBill.getDate("entryentity.billdate"));
						String supplyBillType = supplyBill.getString("entryentity.billtype");
						String invType = supplyBill.getString("entryentity.invtype");
						// A type B supply is skipped when its day start is after the demand date
						// plus the lead days; with lead time 3, a supply dated three days after
						// the demand passes and one dated four days after is skipped.
						int allowLeadTime = ctx.getScheme().getAllowLeadTime(supplyBillType);

						Date supplyEndDate = DateUtils.addDay(demandBillDate, allowLeadTime);
						if (StringUtils.equals(invType, "B") && supplyBillDate.after(supplyEndDate)) {
							continue;
						}

						// 需求单已经被匹配完
						BigDecimal curDemandBaseQty = getCurrentDemandBaseQty(demandBill);
						// Break rather than continue, since no later supply can add anything once
						// nothing is left.
						if (curDemandBaseQty.compareTo(BigDecimal.ZERO) <= 0) {
							break;
						}
						matchOneBill(demandBill, supplyBill, originDemandBaseQty);
					}
				}
				// 3. 将需求单剩余的数据，再按需求单中为null的字段通配匹配。
				Set<String> supplyNullFields = new HashSet<>();
				// Fills supplyNullFields as a side effect, so it must run before the emptiness
				// check below.
				String demandNullMatchKey = getDemandNullMatchKey(demandNullMatchFields, supplyNullMatchFields,
						demandBill, supplyNullFields);
				// The wildcard pass runs only if quantity is left and the demand had at least one
				// empty null-match field.
				if (demandBill.getBigDecimal("entryentity.demandqty").compareTo(BigDecimal.ZERO) > 0
						&& !supplyNullFields.isEmpty()) {
					supplyBills = ctx.getSupplyBillGroupedMap()
							.get(demandBill.getString("entryentity.demandorg") + SPLITKEY + matchKey);

					if (supplyBills != null && !supplyBills.isEmpty()) {
						// 3.1 逐条调用服务，先来先得
						for (DynamicObject supplyBill : supplyBills) {
							// 库存类型为B时需要校验提前期，超出则跳过
							Date supplyBillDate = DateUtils.getDayStartTime(supplyBill.getDate("entryentity.billdate"));
							String supplyBillType = supplyBill.getString("entryentity.billtype");
							int allowLeadTime = ctx.getScheme().getAllowLeadTime(supplyBillType);

							Date supplyEndDate = DateUtils.addDay(demandBillDate, allowLeadTime);
							String invType = supplyBill.getString("entryentity.invtype");
							if (StringUtils.equals(invType, "B") && supplyBillDate.after(supplyEndDate)) {
								continue;
							}

							// 需求单已经被匹配完
							BigDecimal curDemandBaseQty = getCurrentDemandBaseQty(demandBill);
							if (curDemandBaseQty.compareTo(BigDecimal.ZERO) <= 0) {
								break;
							}

							// Positions where either the supply is null or the demand was empty
							// both become "null", so they match anything; demand lot empty with
							// project P1 gives "null$P1$", as does a supply with lot L7 and
							// project P1.
							String supplyNullMatchKey = getSupplyNullMatchKey(supplyBill, supplyNullMatchFields,
									supplyNullFields);
							if (demandNullMatchKey.equals(supplyNullMatchKey)) {
								matchOneBill(demandBill, supplyBill, originDemandBaseQty);
							}
						}
					}
				}

				// A partly matched demand therefore ends with its match entries plus one unmatched
				// entry for the rest.
				if (demandBill.getBigDecimal("entryentity.demandqty").compareTo(BigDecimal.ZERO) > 0) {
					dealUnMatchBill(demandBill, originDemandBaseQty);
				}
			}

		}

		// 获取建议类型
		BalanceInvExecuteHelper.getGroupedUnMatchInfoWithAdviseType("pm_requirapplybill", entryIdUnMatchMap);

		// Runs once, after every group, over the whole match detail list.
		boolean needReserve = BalanceInvExecuteHelper.getNeedReserve();
		if (needReserve) {
			// 4. 在事务内调用预留服务进行预留
			doReserveWithNewTx();
		}
	}

	/**
	 * Remaining demandqty less the entry's pure demand quantity from the context; demandqty 10
	 * with 4 recorded gives 6, no recorded value means no deduction, and the result may be
	 * negative.
	 */
	private BigDecimal getCurrentDemandBaseQty(DynamicObject demandBill) {
		BigDecimal currentDemandQty = demandBill.getBigDecimal("entryentity.demandqty");

		long entryId = demandBill.getLong("entryentity.billentryid");
		BigDecimal pureDemandQty = ctx.getEntryPurDemandQtyMap().get(entryId);
		if (pureDemandQty != null) {
			currentDemandQty = currentDemandQty.subtract(pureDemandQty);
		}
		return currentDemandQty;
	}

	/**
	 * 确定未匹配，走未匹配流程(无匹配结果明细)
	 * 
	 * @param demandBill          需求单分录行
	 * @param originDemandBaseQty 需求单原始需求基本数量
	 */
	private void dealUnMatchBill(DynamicObject demandBill, BigDecimal originDemandBaseQty) {
		// The unmatched quantity is the demandqty left after both passes, not the original
		// quantity.
		unMatchCount++;
		DynamicObject unMatchResultEntry = BalanceInvExecuteHelper.addNoSupplyMatchResultEntry(demandBill,
				originDemandBaseQty, demandBill.getBigDecimal("entryentity.demandqty"), demandOrder);
		ctx.getMatchDetailEntries().add(unMatchResultEntry);

		BigDecimal demandQty = demandBill.getBigDecimal("entryentity.demandqty");
		UnMatchInfo unMatchInfo = BalanceInvExecuteHelper.buildUnMatchInfo(demandBill, demandQty);
		unMatchInfo.setMatchEntryInfo(unMatchResultEntry);

		// Creates the list on first use for an entry id, then appends.
		entryIdUnMatchMap.putIfAbsent(unMatchInfo.getEntryId(), new ArrayList<>());
		entryIdUnMatchMap.get(unMatchInfo.getEntryId()).add(unMatchInfo);
	}

	/**
	 * 拿到需求单的通配匹配key & 其对应的供给单字段中为null的字段集合
	 * 
	 * @param demandNullMatchFields 所有匹配字段
	 * @param supplyNullMatchFields 所有匹配字段
	 * @param demandBill            需求单分录行
	 * @param supplyNullFields      供给单字段中为null的字段集合
	 * @return 需求单的通配匹配key
	 */
	private static String getDemandNullMatchKey(List<String> demandNullMatchFields, List<String> supplyNullMatchFields,
			DynamicObject demandBill, Set<String> supplyNullFields) {
		// Null, an empty string and a Long of 0 all count as empty here; each empty demand field
		// adds its paired supply field to supplyNullFields and writes "null" into the key.
		StringBuilder nullMatchBuilder = new StringBuilder();
		for (int i = 0; i < demandNullMatchFields.size(); i++) {
			String field = demandNullMatchFields.get(i);
			Object value = BalanceInvExecuteHelper.getValue(demandBill, field);
			if (value == null || kd.bos.util.StringUtils.isEmpty(value.toString())
					|| (value instanceof Long && (long) value == 0L)) {
				supplyNullFields.add(supplyNullMatchFields.get(i));
				nullMatchBuilder.append("null");
			} else {
				nullMatchBuilder.append(demandBill.getString(field));
			}
			nullMatchBuilder.append(SPLITKEY);
		}
		return nullMatchBuilder.toString();
	}

	private String getSupplyNullMatchKey(DynamicObject supplyBill, List<String> supplyNullMatchFields,
			Set<String> supplyNullFields) {
		StringBuilder matchValueSb = new StringBuilder();
		for (String field : supplyNullMatchFields) {
			// Only a null value counts as empty on the supply side, unlike the demand side.
			if (BalanceInvExecuteHelper.getValue(supplyBill, field) == null || supplyNullFields.contains(field))
				matchValueSb.append("null");
			else
				matchValueSb.append(supplyBill.getString(field));
			matchValueSb.append(SPLITKEY);
		}
		return matchValueSb.toString();
	}

	/**
	 * 匹配一条需求单、供应单（先来先匹配），构建匹配结果
	 * 
	 * @param demandBill        需求单分录行
	 * @param supplyBill        供应单分录行
	 * @param originDemandBaseQty 需求单原始需求基本数量
	 */
	private void matchOneBill(DynamicObject demandBill, DynamicObject supplyBill, BigDecimal originDemandBaseQty) {
		// 拿到供应单未被占用的数量（字段：方案计算-供应数量、方案计算-供应数量(辅)、方案计算-供应数量(基本)）
		long supplyEntryId = supplyBill.getLong("entryentity.billentryid");
		// A supply with no quantity record is never matched.
		SupplyQtyInfo supplyQtyInfo = ctx.getEntryId2SupplyQtyMap().get(supplyEntryId);
		if (supplyQtyInfo == null) {
			return;
		}
		Date demandBillDate = demandBill.getDate("entryentity.billdate");
		// 如果该供应单已经被调整为全部占用，供应日期晚于需求日期则不匹配
		Date supplyBillDate = supplyBill.getDate("entryentity.billdate");
		if (wholeAdjustIds.contains(supplyEntryId)
				&& DateUtils.getDayStartTime(supplyBillDate).after(demandBillDate)) {
			return;
		}
		BalanceInventoryScheme balanceScheme = ctx.getScheme();
		long demandOrgId = demandBill.getLong("entryentity.demandorg");
		// A missing relation makes getSupplyBaseQty treat safe stock as usable.
		SupplyRelation supplyRelation = balanceScheme.getSupplyRelationMap().get(demandOrgId);
		BigDecimal supplyBaseQty = getSupplyBaseQty(supplyRelation, supplyBill, supplyQtyInfo);

		// 无可供应数量则不匹配
		if (supplyBaseQty.compareTo(BigDecimal.ZERO) <= 0) {
			return;
		}
		BigDecimal curDemandBaseQty = getCurrentDemandBaseQty(demandBill);
		// Takes the smaller of the two; current demand 6 against supply 4 matches 4.
		BigDecimal matchBaseQty = curDemandBaseQty.compareTo(supplyBaseQty) <= 0 ? curDemandBaseQty : supplyBaseQty;

		String supplyBillEntity = supplyBill.getString("entryentity.billtype");

		String adjustStrategy = balanceScheme.getAdjustStrategyMap(supplyBillEntity);
		// Built before the deductions below, so it sees the supply quantity available before this
		// match.
		AdjustInfo adjustInfo = buildAdjustInfo(demandBillDate, supplyEntryId, supplyBaseQty, supplyBillDate,
				matchBaseQty, adjustStrategy, supplyBillEntity);
		BigDecimal matchQty = BigDecimal.ZERO;
		BigDecimal matchQty2nd = BigDecimal.ZERO;
		// Quantity in the entry unit is worked out only when a nonzero unit is set; otherwise it
		// stays 0.
		if (!(BalanceInvExecuteHelper.getValue(supplyBill, "entryentity.unit") == null
				|| (long) BalanceInvExecuteHelper.getValue(supplyBill, "entryentity.unit") == 0L)) {
			matchQty = BalanceInvExecuteHelper.calculateQtyByBaseQty(matchBaseQty,
					supplyBill.getLong("entryentity.material"), supplyBill.getLong("entryentity.unit"),
					supplyBill.getLong("entryentity.baseunit"), unitPrecisionCache);
		}
		// Auxiliary quantity follows the original ratio, rounded half up to the auxiliary unit's
		// precision; match 4 with original auxiliary 10 and base 20 gives 2.
		if (!(BalanceInvExecuteHelper.getValue(supplyBill, "entryentity.assistunit") == null
				|| (long) BalanceInvExecuteHelper.getValue(supplyBill, "entryentity.assistunit") == 0L)) {
			// 辅助数量按比例计算
			if (BalanceInvExecuteHelper.getValue(supplyBill, "entryentity.originassitqty") != null
					&& supplyBill.getBigDecimal("entryentity.originassitqty").compareTo(BigDecimal.ZERO) != 0)
				matchQty2nd = matchBaseQty.multiply(supplyBill.getBigDecimal("entryentity.originassitqty"))
						.divide(supplyBill.getBigDecimal("entryentity.originbaseqty"),
								BalanceInvExecuteHelper.getUnitPrecision(supplyBill.getLong("entryentity.assistunit"),
										unitPrecisionCache),
								RoundingMode.HALF_UP);
		}

		// Read before the decrement, so MatchInfo records the demand as it stood before this
		// match.
		BigDecimal demandBaseQty = demandBill.getBigDecimal("entryentity.demandqty");

		MatchInfo matchInfo = new MatchInfo(matchQty, matchBaseQty, matchQty2nd, originDemandBaseQty, demandBaseQty);

		// 记录需求单还需被匹配数量
		demandBill.set("entryentity.demandqty", demandBaseQty.subtract(matchBaseQty));
		// 记录该供应单已被匹配的数量
		supplyQtyInfo.setBaseQty(supplyQtyInfo.getBaseQty().subtract(matchBaseQty));
		// Mutates the shared supply record, so later demands see only the unused rest.
		supplyQtyInfo.setQty(supplyQtyInfo.getQty().subtract(matchQty));
		supplyQtyInfo.setQty2nd(supplyQtyInfo.getQty2nd().subtract(matchQty2nd));

		// 记录安全库存信息
		SupplySafeQtyInfo safeQtyInfo = supplyQtyInfo.getSafeQtyInfo();
		if (safeQtyInfo != null) {
			// Safe stock total drops by the base quantity matched.
			safeQtyInfo.setTotalQty(safeQtyInfo.getTotalQty().subtract(matchBaseQty));
		}

		// 构建匹配明细结果，即使数量为0，也要构建
		matchCount++;
		DynamicObject newEntry = BalanceInvExecuteHelper.addMatchResultEntry(demandBill, supplyBill, matchInfo,
				demandOrder);

		newEntry.set("adjuststrategy", adjustInfo.getAdjustType());
		newEntry.set("adjustbaseqty", adjustInfo.getAdjustQty());
		newEntry.set("adjustdate", adjustInfo.getAdjustDate());

		String errorInfo = "";
		// Adjust type B gives the earlier-date advice, C the later-date advice, and A leaves the
		// text empty.
		if ("B".equals(adjustInfo.getAdjustType())) {
			errorInfo = ResManager.loadKDString("供应日期建议提前", "IM-E-765855", "scmc-im-business");
		} else if ("C".equals(adjustInfo.getAdjustType())) {
			errorInfo = ResManager.loadKDString("供应日期建议延后", "IM-E-034674", "scmc-im-business");
		}
		// The display field is cut to 200 characters; the tag field keeps the full text.
		newEntry.set("extrainfo", errorInfo.length() > 200 ? errorInfo.substring(0, 200) : errorInfo);
		newEntry.set("extrainfo_tag", errorInfo);

		/**
		 * 按策略调整供应单时间 如果设置了供应单调整策略为A，需要将供应单日期调整为建议日期
		 */
		if ("A".equals(adjustStrategy) && adjustInfo.getAdjustDate() != null) {
			// Rewrites the supply's date in place to the demand date, so later lead-time checks
			// and adjust types use the new date.
			supplyBill.set("entryentity.billdate", adjustInfo.getAdjustDate());
		}

		ctx.getMatchDetailEntries().add(newEntry);
	}

	/**
	 * 获取 可供应数量：[安全仓库存] && [供应数量]
	 * 
	 * @param supplyRelation  供应关系
	 * @param supplyBill      供应单分录
	 * @param supplyQtyInfo   供应数量对象（供应单未被占用的数量）
	 * @return 可供应数量(基本单位)
	 */
	private BigDecimal getSupplyBaseQty(SupplyRelation supplyRelation, DynamicObject supplyBill,
			SupplyQtyInfo supplyQtyInfo) {
		// 根据需求单组织-供应单供应组织配置-安全仓库是否可供应 过滤安全仓库存

		boolean safeInvCanSupply = true;
		// Safe stock is treated as usable unless the relation's provider map holds the supply
		// organization with a false value.
		if (supplyRelation != null && supplyRelation.getSupplyOrg2ProviderMap().containsKey(supplyBill.getLong("entryentity.supplyorgunit"))) {
			safeInvCanSupply = supplyRelation.getSupplyOrg2ProviderMap().get(supplyBill.getLong("entryentity.supplyorgunit"));
		}

		// 可分配的供应数量(基本单位)
		BigDecimal supplyBaseQty = supplyQtyInfo.getBaseQty();

		if (BalanceInvContext.get().getDebugMode()) {
			logger.info("供应单分录ID：" + supplyBill.getLong("entryentity.billentryid") + "，供应数量："
					+ supplyBaseQty.toPlainString());
		}

		// 扣除安全库存
		if (!safeInvCanSupply && supplyQtyInfo.getSafeQtyInfo() != null) {
			// When safe stock may not supply, the quantity is capped at its usable amount; 50
			// available with 30 usable gives 30.
			BigDecimal usableQty = supplyQtyInfo.getSafeQtyInfo().getUsableQty();
			//不可供应时，取供应数量和安全库存可用数量较小的值
			supplyBaseQty = supplyBaseQty.compareTo(usableQty) > 0 ? usableQty : supplyBaseQty;
			
			if (BalanceInvContext.get().getDebugMode()) {
				logger.info(
						"供应单分录ID：" + supplyBill.getLong("entryentity.billentryid") + "，安全库存不可供，扣除安全库存后可供应数量："
								+ supplyBaseQty.toPlainString());
			}
		}

		return supplyBaseQty;
	}

	/**
	 * 调用预留服务，在事务内进行
	 */
	private void doReserveWithNewTx() {
		// Any failure marks the transaction for rollback and becomes a warning, so the step goes
		// on; the handle is closed in finally either way.
		TXHandle txHandle = TX.required("balanceinv_reserve");
		try {
			String errorMsg = BalanceInvExecuteHelper.doReserve(ctx.getMatchDetailEntries());

			if (kd.bos.util.StringUtils.isNotEmpty(errorMsg))
				addWarnMessage(errorMsg);
		} catch (Exception e1) {
			txHandle.markRollback();
			logger.error(e1);

			addWarnMessage(ResManager.loadKDString("调用预留服务失败：", "BalanceInvMatchStep_1", "scmc-im-business") + "\n");
			// Exception detail is shown only in debug mode, otherwise a generic message.
			if (ctx.getDebugMode()) {
				addWarnMessage(BalanceInvExecuteHelper.getExceptionMessage(e1));
			} else {
				addWarnMessage(ResManager.loadKDString("出现未知错误，请与管理员联系。", "BalanceInvStepExecutor_1",
						"scmc-im-business"));
			}
		} finally {
			if (txHandle != null)
				txHandle.close();
		}

	}

	/**
	 * Defaults to type A with zero quantity and no date; inventory-type supplies, an empty policy
	 * and policy C are never adjusted.
	 */
	private AdjustInfo buildAdjustInfo(Date demandDate, Long supplyEntryId, BigDecimal supplyBaseQty,
			Date supplyDate, BigDecimal matchQty, String adjustPolicy, String supplyEntity) {
		String adjustType = "A";
		BigDecimal adjustBaseQty = BigDecimal.ZERO;
		Date adjustDate = null;
		boolean isInvSupply = "msmod_reserveaggre".equals(supplyEntity) || "im_inv_realbalance".equals(supplyEntity);

		if (!isInvSupply && !kd.bos.util.StringUtils.isEmpty(adjustPolicy)
				&& !"C".equals(adjustPolicy)) {
			// 如果还没有被占用，且供应在需求日前，则为建议延后
			if (supplyDate.before(demandDate) && !wholeAdjustIds.contains(supplyEntryId)) {
				adjustType = "C";
			}
			// 供应日期在需求日之后是建议提前
			if (supplyDate.after(demandDate)) {
				adjustType = "B";
			}

			if (!adjustType.equals("A")) {
				adjustDate = demandDate;
				adjustBaseQty = matchQty;
				// Under policy A the first adjustment claims the whole supply quantity, and later
				// matches on the same supply fall back to A with nothing to adjust.
				if ("A".equals(adjustPolicy)) { // 占满，且需要调整日期
					// 加入占用集合失败说明已被占满，不再调整，所以类型为A，数量为0，日期为null
					if (wholeAdjustIds.add(supplyEntryId)) {
						adjustBaseQty = supplyBaseQty;
					} else {
						adjustType = "A";
						adjustBaseQty = BigDecimal.ZERO;
						adjustDate = null;
					}
				}
			}
		}

		return new AdjustInfo(adjustType, adjustBaseQty, adjustDate);
	}
}
