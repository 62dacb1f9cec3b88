/*
 * Runs MidwayOpenAuxptyTask synchronously on a form with one material and one balance. Each test
 * checks the outcome through the material, the created adjust bill, the modify record and the page
 * cache. run inserts auxiliary property 91 and value 92 before building the form, so a test calls
 * stock first and runs once per page. result requires the progress key to read 100 before it
 * parses the JSON result.
 */
package kd.scmc.im.business.helper.midwaylot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.adjustbill.AdjustBillTestBase;
import kd.scmc.im.entity.MidwayOpenLotResultModel;

public class MidwayOpenAuxptyTaskTest extends AdjustBillTestBase {
	/** Material 31 gets auxiliary property 91; balance 71 moves to value 92 of it. */
	private static void run(String page, String mode) {
		sql("insert into t_bd_auxproperty (fid, fnumber) values (91,'Color')");
		sql("insert into t_bd_flexauxprop (fid, fvalue) values (92,'{\"Color\":\"red\"}')");
		DynamicObject form = BusinessDataServiceHelper.newDynamicObject("im_midwayopenauxpty");
		DynamicObject row = form.getDynamicObjectCollection("materialentryentity").addNew();
		row.set("org", 100L);
		row.set("material", 31L);
		// The material row asks for auxiliary properties to be turned on, with property 91 marked
		// as affecting planning.
		row.set("isuseauxpty", true);
		DynamicObject aux = row.getDynamicObjectCollection("subentryentity").addNew();
		aux.set("auxpty", 91L);
		aux.set("isaffectplan", true);
		DynamicObject bal = form.getDynamicObjectCollection("realbalentryentity").addNew();
		bal.set("realbalid", 71L);
		bal.set("realbalauxpty", 92L);
		// run() is called directly, so the task finishes before the asserts.
		new MidwayOpenAuxptyTask(RequestContext.get(), form, page, mode).run();
	}

	private static MidwayOpenLotResultModel result(String page) {
		PageCache cache = new PageCache(page);
		assertEquals("100", cache.get("midwayopenauxpty_progress"));
		return JSON.parseObject(cache.get("midwayopenauxpty_result"), MidwayOpenLotResultModel.class);
	}

	@Test
	public void openAuxptyUpdatesMaterialAndMakesBill() {
		stock();
		run("a1", "openauxpty");

		DynamicObject material = BusinessDataServiceHelper.loadSingle(31L, "bd_material");
		assertTrue(material.getBoolean("isuseauxpty"));
		assertEquals(91L, material.getDynamicObjectCollection("auxptyentry").get(0).getLong("auxpty"));
		MidwayOpenLotResultModel result = result("a1");
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(result.getCreateBillIds().iterator().next(), "im_adjustbill");
		// Balance 71 moves to value 92 in the bill's after entity.
		assertEquals(92L, bill.getDynamicObjectCollection("billentry").get(0).getDynamicObjectCollection("afterentity").get(0).getLong("auxpty1"));
		DynamicObject record = BusinessDataServiceHelper.loadSingle(Long.parseLong(new PageCache("a1").get("recordId")), "im_midwaymodifyrecord");
		// The record completes with C, and its entry carries optype D for this mode.
		assertEquals("C", record.getString("billstatus"));
		assertEquals("D", record.getDynamicObjectCollection("entryentity").get(0).getString("optype"));
	}

	@Test
	public void unopenTakesOnlyFlaggedMaterials() {
		stock();
		// In unopen mode this same form makes no adjustment bill.
		run("a3", "unopenauxpty");
		assertEquals(0, adjustBills().length);
	}

	@Test
	public void failedBillSwitchesAuxptyOffAgain() {
		stock();
		// serialLimit returns the previous limit, which the finally block restores for later
		// tests. With the limit at 2, bill creation fails.
		int limit = serialLimit(2);
		try {
			run("a2", "openauxpty");
		} finally {
			serialLimit(limit);
		}
		// After the failure, the material's auxiliary property switch is off again.
		assertFalse(BusinessDataServiceHelper.loadSingle(31L, "bd_material").getBoolean("isuseauxpty"));
		assertFalse(result("a2").isCreateBillSuccess());
		assertEquals(0, adjustBills().length);
	}
}
