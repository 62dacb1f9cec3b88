// Stand-in for the supply-chain base app's reservation helper: available quantities of balance rows.
package kd.scmc.sbs.business.reservation;

import kd.bos.algo.DataSet;

public class ReserveHelper {
	/**
	 * The rows with their reserved (locked) quantities as reserveqty, reservebaseqty, reserveunit2ndqty and what is
	 * left as avbbqty, avbbaseqty, avbbtndqty.
	 */
	public static DataSet getAvbbaseqty(DataSet balance) {
		return balance.addField("lockqty", "reserveqty").addField("lockbaseqty", "reservebaseqty")
				.addField("lockqty2nd", "reserveunit2ndqty").addField("qty - lockqty", "avbbqty")
				.addField("baseqty - lockbaseqty", "avbbaseqty").addField("qty2nd - lockqty2nd", "avbbtndqty");
	}
}
