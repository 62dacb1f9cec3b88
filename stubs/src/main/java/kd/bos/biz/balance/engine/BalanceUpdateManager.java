// Stand-in for the balance engine: loads update rules and updates a balance table from bills through the plug-ins.
package kd.bos.biz.balance.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class BalanceUpdateManager {
	/** The rules that update the balance entity, enabled or not. */
	public static List<UpdateRule> loadUpdateRule(String balanceNo) {
		return UpdateRuleCache.rules(new QFilter("balanceno", "=", balanceNo));
	}

	/**
	 * Reads the bills' rows by the rule's source columns, runs the plug-ins' transforms and callbacks, and adds
	 * the rows to the balance rows of their key (and to the balance's "_sp" source table where it has one).
	 * A null value leaves its column as it is.
	 */
	public static void doReUpdate(Set<Object> ids, UpdateRule rule) {
		List<String> select = new ArrayList<>();
		rule.getSrcColFullNameMap().forEach((src, full) -> select.add(full + " as " + src));
		rule.getLogicColMap().forEach((logic, full) -> select.add(full + " as " + logic));
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("id", "in", ids));
		if (rule.getFilter() != null) {
			filters.add(rule.getFilter());
		}
		DataSet data = QueryServiceHelper.queryDataSet("BalanceUpdateManager", rule.getEntityNumber(), String.join(",", select),
				filters.toArray(new QFilter[0]), null);
		List<IBalanceUpdatePlugin> plugins = new ArrayList<>();
		List<IDataTransform> transforms = new ArrayList<>();
		for (String name : rule.getPlugins()) {
			try {
				plugins.add((IBalanceUpdatePlugin) Class.forName(name).getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			plugins.get(plugins.size() - 1).addTransform(transforms, rule);
		}
		for (IDataTransform transform : transforms) {
			data = transform.doTransform(data);
		}
		BalanceUpdateArgs args = new BalanceUpdateArgs(rule, data);
		plugins.forEach(p -> p.beforeJoinUpdate(args));
		MainEntityType balance = Meta.get(rule.getBalanceNo());
		String sp = rule.getBalanceNo() + "_sp";
		for (Row row : args.getBillData()) {
			String key = args.keyOf(row);
			String table = rule.getBalanceTB().getTb();
			if (Store.query("select fid from " + table + " where fkeycol = ?", key).isEmpty()) {
				Store.execute("insert into " + table + " (fid, fkeycol) values (?, ?)", Store.nextId(), key);
			}
			if (Meta.exists(sp)) {
				Store.execute("insert into " + Meta.get(sp).getAlias() + " (fid, fkeycol) values (?, ?)", Store.nextId(), key);
			}
			for (Map.Entry<String, String> col : rule.getTargetSrcColMap().entrySet()) {
				Object value = row.get(col.getValue());
				if (value != null) {
					set(balance, table, col.getKey(), value, rule.getUpdateType(), key);
					if (Meta.exists(sp) && Meta.get(sp).findProperty(col.getKey()) != null) {
						set(Meta.get(sp), Meta.get(sp).getAlias(), col.getKey(), value, rule.getUpdateType(), key);
					}
				}
			}
		}
		plugins.forEach(p -> p.afterUpdate(args));
	}

	private static void set(MainEntityType type, String table, String field, Object value, int sign, String key) {
		DynamicProperty prop = (DynamicProperty) type.findProperty(field);
		if (prop == null) {
			return;
		}
		boolean qty = "decimal".equals(prop.getKind());
		Store.execute("update " + table + " set " + prop.getAlias() + (qty ? " = " + prop.getAlias() + " + ?" : " = ?")
				+ " where fkeycol = ? and fid = (select max(fid) from " + table + " where fkeycol = ?)",
				qty ? new BigDecimal(value.toString()).multiply(BigDecimal.valueOf(sign)) : value, key, key);
	}
}
