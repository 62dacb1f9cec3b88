/*
 * Runs CheckRealbalTask over a real-time balance built by posting a two-entry bill, then reads its
 * JSON result. Altering one row's baseqty shows the task rebuilds rows from their source and
 * counts one corrected row. Asking it to check a column the balance does not have gives succes
 * "false" and count 0.
 */
package kd.scmc.im.business.balance;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.biz.balance.model.BalanceTB;

public class CheckRealbalTaskTest extends BalanceTestBase {

	private static BalanceTB balanceWithTwoRows() {
		rule("im_inv_realbalance", "im_otherinbill", 1, "org,material", "", "org org org", "material material billentry.material",
				"qty qty billentry.qty", "baseqty baseqty billentry.baseqty");
		return update("im_inv_realbalance", bill(new Object[] {1L, 5, 10, " ", " ", 0L}, new Object[] {2L, 3, 6, " ", " ", 0L}))
				.getBalanceTB();
	}

	@Test
	public void rowsDifferingFromTheirSourceAreCorrected() throws Exception {
		BalanceTB tb = balanceWithTwoRows();
		// The value 99 differs from the 10 the bill posted, so only this row disagrees with its
		// source.
		sql("update t_im_inv_realbalance set fbaseqty = 99 where fkeycol = ?", ORG + "|1|");

		JSONObject result = JSON.parseObject(new CheckRealbalTask(0, Long.MAX_VALUE, tb, new BalUpdateInfo(tb, new String[] {"fqty", "fbaseqty"})).call());

		assertEquals("true", result.getString("succes"));
		assertEquals(1, result.getIntValue("count"));
		assertEquals(10, qty(balance("t_im_inv_realbalance", ORG + "|1|").get("fbaseqty")));
		// fqty was not altered and still reads 5 after the correction.
		assertEquals(5, qty(balance("t_im_inv_realbalance", ORG + "|1|").get("fqty")));
	}

	@Test
	public void aFailureIsReportedInTheResult() throws Exception {
		BalanceTB tb = balanceWithTwoRows();

		// fnoqty is not a column of the balance table.
		JSONObject result = JSON.parseObject(new CheckRealbalTask(0, Long.MAX_VALUE, tb, new BalUpdateInfo(tb, new String[] {"fnoqty"})).call());

		assertEquals("false", result.getString("succes"));
		assertEquals(0, result.getIntValue("count"));
	}
}
