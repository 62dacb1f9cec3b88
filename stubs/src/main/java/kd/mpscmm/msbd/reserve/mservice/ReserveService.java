// Stand-in for the reserve app's service: records each balance key an update touched as a msmod_reserve_invcheck row.
package kd.mpscmm.msbd.reserve.mservice;

import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.standin.Store;

public class ReserveService {
	public static void dealReserveForInvCheck(BalanceUpdateArgs args) {
		for (Row row : args.getBillData()) {
			Store.execute("insert into t_msmod_reserve_invcheck (fid, fbalanceno, fentitynumber, fkeycol) values (?,?,?,?)", Store.nextId(),
					args.getRule().getBalanceNo(), args.getRule().getEntityNumber(), args.keyOf(row));
		}
	}
}
