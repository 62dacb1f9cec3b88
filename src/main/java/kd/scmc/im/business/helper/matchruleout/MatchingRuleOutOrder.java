/*
 * Holds the settings of one outbound matching rule that decide how stock rows are ordered: the
 * rule name, whether lot tracking takes part in sorting, the attribute rows to sort by, and the
 * column used for whole matching. Only the rule id is fixed when the object is built, and every
 * other value is filled through setters afterwards.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 出库规则（bd_matchout_rule）：排序属性、是否含批号跟踪号排序、整体匹配字段
 */
public class MatchingRuleOutOrder {

	private final Long ruleId;
	private String ruleName;
	private boolean includeLotinTrack;
	/**
	 * Starts as an immutable empty list, so callers can loop over it before setOrderAttrs is
	 * called without a null check, but they must not add to it.
	 */
	private List<DynamicObject> orderAttrs = Collections.emptyList();
	private String overallMatchCol;

	public MatchingRuleOutOrder(Long ruleId) {
		this.ruleId = ruleId;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public boolean isIncludeLotinTrack() {
		return includeLotinTrack;
	}

	public void setIncludeLotinTrack(boolean includeLotinTrack) {
		this.includeLotinTrack = includeLotinTrack;
	}

	public List<DynamicObject> getOrderAttrs() {
		return orderAttrs;
	}

	public void setOrderAttrs(List<DynamicObject> orderAttrs) {
		this.orderAttrs = orderAttrs;
	}

	public String getOverallMatchCol() {
		return overallMatchCol;
	}

	public void setOverallMatchCol(String overallMatchCol) {
		this.overallMatchCol = overallMatchCol;
	}
}
