// Stand-in for the balance engine's rule cache: update rules are read from bal_updaterule rows each time.
package kd.bos.biz.balance.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.IRuleFilter;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Meta;

public class UpdateRuleCache {
	public static List<UpdateRule> getUpdateRuleByBill(String billFormId, IRuleFilter filter) {
		List<UpdateRule> rules = new ArrayList<>();
		for (UpdateRule rule : rules(new QFilter("entitynumber", "=", billFormId))) {
			if (filter.filter(rule)) {
				rules.add(rule);
			}
		}
		return rules;
	}

	static List<UpdateRule> rules(QFilter filter) {
		List<UpdateRule> rules = new ArrayList<>();
		for (DynamicObject row : BusinessDataServiceHelper.load("bal_updaterule", "id", filter.toArray(), "id")) {
			String balanceNo = row.getString("balanceno").trim();
			String filterField = row.getString("filterfield").trim();
			UpdateRule rule = new UpdateRule(balanceNo,
					new BalanceTB(Meta.get(balanceNo).getAlias(), row.getBoolean("balanceenable"), DBRoute.of("scm")),
					row.getString("entitynumber").trim(), row.getBoolean("enable"), row.getInt("updatetype"),
					split(row.getString("keycols")),
					filterField.isEmpty() ? null : new QFilter(filterField, row.getString("filtercp").trim(), row.getString("filtervalue").trim()),
					split(row.getString("plugins")));
			for (DynamicObject col : row.getDynamicObjectCollection("cols")) {
				String src = col.getString("src").trim();
				if (StringUtils.isNotBlank(col.getString("logic"))) {
					rule.getLogicColMap().put(col.getString("logic").trim(), col.getString("srcfullname").trim());
					continue;
				}
				rule.getTargetSrcColMap().put(col.getString("target").trim(), src);
				rule.getSrcColFullNameMap().put(src, col.getString("srcfullname").trim());
			}
			rules.add(rule);
		}
		return rules;
	}

	private static List<String> split(String text) {
		return text == null || text.trim().isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.trim().split("\\s*,\\s*")));
	}
}
