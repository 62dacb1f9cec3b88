/*
 * Tests OrgWarehouseSetupHelper.setOrgWarehouseSetup. It takes a start date and a JSON array of
 * warehouse setup ids, starts those that have not started, and writes one operation log for the
 * call. The @Before method gives org A the setups W11 and W12 (status A, no date) and W13, which
 * already has status B and a start date.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Store;

public class OrgWarehouseSetupHelperTest extends WarehouseSetupTestBase {
	private long w11;
	private long w12;
	private long w13;

	@Before
	public void setups() {
		org(2L, "A", false);
		warehouse(11L, "W11");
		warehouse(12L, "W12");
		warehouse(13L, "W13");
		w11 = setup(2L, 11L, "A", "A", "1", null);
		w12 = setup(2L, 12L, "A", "A", "1", null);
		w13 = setup(2L, 13L, "B", "A", "1", "2023-01-01T00:00:00");
	}

	private static Map<String, Object> row(long id) {
		// Reads the start status and dates of one setup row straight from the table.
		return Store.query("select fstartstatus, fstartdate, flastclosedate from t_im_warehousesetup where fid = ?", id).get(0);
	}

	private static Map<String, Object> log() {
		// Every call must write exactly one operation log row.
		List<Map<String, Object>> logs = Store.query("select fbizobj, fuser, fstatus, fopdesc from t_log_op");
		assertEquals(1, logs.size());
		return logs.get(0);
	}

	@Test
	public void enablesTheSetupsNotYetStarted() {
		Date day = at("2024-05-01T00:00:00");
		// W11 and W13 are sent. W11 gets status B, the given start date and a last close date one
		// day earlier. W13 keeps its own start date, and W12, not sent, stays at A.
		JSONObject result = OrgWarehouseSetupHelper.setOrgWarehouseSetup(day, "[" + w11 + "," + w13 + "]");
		assertTrue(result.getBoolean("isSuccess"));
		assertEquals("B", row(w11).get("fstartstatus").toString().trim());
		assertEquals(day.getTime(), ((Date) row(w11).get("fstartdate")).getTime());
		assertEquals(at("2024-04-30T00:00:00").getTime(), ((Date) row(w11).get("flastclosedate")).getTime());
		assertEquals(at("2023-01-01T00:00:00").getTime(), ((Date) row(w13).get("fstartdate")).getTime());
		assertEquals("A", row(w12).get("fstartstatus").toString().trim());
		assertEquals("im_invstart", log().get("fbizobj").toString().trim());
		assertEquals(USER, ((Number) log().get("fuser")).longValue());
		// On success the log's status is left null, and the log is filed under im_invstart with
		// the current user.
		assertNull(log().get("fstatus"));
	}

	@Test
	public void withoutStartDateNothingIsEnabled() {
		// Without a start date nothing starts. The error message names both warehouses joined by a
		// comma, and the log gets status '0' with that message as its description.
		JSONObject result = OrgWarehouseSetupHelper.setOrgWarehouseSetup(null, "[" + w11 + "," + w12 + "]");
		assertFalse(result.getBoolean("isSuccess"));
		String message = result.getString("errorMessage");
		assertTrue(message, message.contains("W11") && message.contains("W12") && message.contains(","));
		assertEquals("A", row(w11).get("fstartstatus").toString().trim());
		assertEquals("0", log().get("fstatus").toString().trim());
		assertEquals(message, log().get("fopdesc").toString().trim());
	}
}
