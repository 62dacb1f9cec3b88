// Stand-in for the reserve app's negative-stock check: fails when a balance row the update touched holds a quantity below zero.
package kd.mpscmm.msbd.reserve.business.check;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class NegativeChecker {
	public static void check4Update(BalanceUpdateArgs args) {
		String table = args.getRule().getBalanceTB().getTb();
		for (Row row : args.getBillData()) {
			for (Map<String, Object> bal : Store.query("select * from " + table + " where fkeycol = ?", args.keyOf(row))) {
				for (IDataEntityProperty p : Meta.get(args.getRule().getBalanceNo()).getProperties()) {
					Object qty = "decimal".equals(((DynamicProperty) p).getKind()) ? bal.get(((DynamicProperty) p).getAlias()) : null;
					if (qty != null && new java.math.BigDecimal(qty.toString()).signum() < 0) {
						throw new KDBizException("negative stock: " + p.getName() + " of " + args.keyOf(row) + " is " + qty);
					}
				}
			}
		}
	}
}
