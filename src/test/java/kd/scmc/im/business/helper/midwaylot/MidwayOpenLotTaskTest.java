/*
 * Runs MidwayOpenLotTask directly for opening and closing lots. Each test checks what the task
 * leaves behind: the inventory info, the adjust bill, the page-cache progress and result, and the
 * modify record. lotForm inserts lot code rule 81 before building the form, so it runs only once
 * per test. unopenForm calls stock itself and adds material 3002 with lots on and balance 72. The
 * failure cases lower the serial limit around the run so bill creation fails, then check that the
 * info change is undone.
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

public class MidwayOpenLotTaskTest extends AdjustBillTestBase {
	/** The lot form with one material row of material 31 and one balance row of balance 71 getting lot L1. */
	static DynamicObject lotForm(boolean enableLot) {
		sql("insert into t_bd_lotcoderule (fid, fnumber) values (81,'R1')");
		DynamicObject form = BusinessDataServiceHelper.newDynamicObject("im_midwayopenlot");
		DynamicObject row = form.getDynamicObjectCollection("materialentryentity").addNew();
		row.set("org", 100L);
		row.set("material", 31L);
		row.set("enablelot", enableLot);
		// The original and unopen flags are set opposite to enablelot, so one builder serves both
		// opening and closing.
		row.set("ogenablelot", !enableLot);
		row.set("unenablelot", !enableLot);
		row.set("lotcoderule", 81L);
		DynamicObject bal = form.getDynamicObjectCollection("realbalentryentity").addNew();
		bal.set("realbalid", 71L);
		bal.set("realballot", "L1");
		bal.set("baseqty", dec("5"));
		return form;
	}

	private static DynamicObject record(String page) {
		// The task stores the record id in the page's cache under recordId.
		return BusinessDataServiceHelper.loadSingle(Long.parseLong(new PageCache(page).get("recordId")), "im_midwaymodifyrecord");
	}

	@Test
	public void openLotUpdatesInfoMakesBillAndRecord() {
		stock();
		new MidwayOpenLotTask(RequestContext.get(), lotForm(true), "p1", "openlot").run();

		DynamicObject info = BusinessDataServiceHelper.loadSingle(31L, "bd_materialinventoryinfo");
		assertTrue(info.getBoolean("enablelot"));
		assertEquals(81L, info.getLong("lotcoderule"));
		PageCache cache = new PageCache("p1");
		// Progress reads 100 once the task has finished.
		assertEquals("100", cache.get("progress_midwayopenlot"));
		MidwayOpenLotResultModel result = JSON.parseObject(cache.get("progress_result_midwayopenlot"), MidwayOpenLotResultModel.class);
		assertTrue(result.isCreateBillSuccess());
		long billId = result.getCreateBillIds().iterator().next();
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "im_adjustbill");
		// The bill moves balance 71 to lot L1 in its after entity.
		assertEquals("L1", bill.getDynamicObjectCollection("billentry").get(0).getDynamicObjectCollection("afterentity").get(0).getString("lotnumber1"));
		DynamicObject record = record("p1");
		assertEquals("C", record.getString("billstatus"));
		// Opening records optype A, where unopen below records E. The record also links the new
		// bill and the changed balance 71.
		assertEquals("A", record.getDynamicObjectCollection("entryentity").get(0).getString("optype"));
		assertEquals(billId, record.getDynamicObjectCollection("newbillentity").get(0).getLong("billid"));
		assertEquals(71L, record.getDynamicObjectCollection("chginventry").get(0).getLong("invid"));
	}

	/** Material 3002 whose inventory info is 4002, with lots on, and its balance 72 of lot OLD7; the form turns its lots off. */
	private static DynamicObject unopenForm() {
		stock();
		sql("insert into t_bd_material (fid, fnumber, fname, fmasteridid, fbaseunitid) values (3002,'M3002','Nut',3002,1)");
		sql("insert into t_bd_materialinvinfo (fid, fmasteridid, fmbdmasterid, fcreateorgid, fctrlstrategy, fstatus, fenablelot, flotcoderuleid) "
				+ "values (4002,3002,4002,100,'5','C','1',81)");
		sql("insert into t_im_inv_realbalance (fid, forgid, fwarehouseid, fmaterialid, flotnum, funitid, fbaseunitid, fqty, fbaseqty) "
				+ "values (72,100,61,3002,'OLD7',1,1,5,5)");
		DynamicObject form = lotForm(false);
		// The material row holds inventory info id 4002, just as lotForm holds 31.
		form.getDynamicObjectCollection("materialentryentity").get(0).set("material", 4002L);
		return form;
	}

	@Test
	public void unopenLotClearsLotsOfTheBalances() {
		new MidwayOpenLotTask(RequestContext.get(), unopenForm(), "p2", "unopenlot").run();

		assertFalse(BusinessDataServiceHelper.loadSingle(4002L, "bd_materialinventoryinfo").getBoolean("enablelot"));
		MidwayOpenLotResultModel result = JSON.parseObject(new PageCache("p2").get("progress_result_midwayopenlot"), MidwayOpenLotResultModel.class);
		assertEquals(1, adjustBills().length);
		DynamicObject entry = BusinessDataServiceHelper.loadSingle(result.getCreateBillIds().iterator().next(), "im_adjustbill")
				.getDynamicObjectCollection("billentry").get(0);
		// The bill's entry points at balance 72 with its old lot OLD7, and the after entity clears
		// the lot to an empty string.
		assertEquals(72L, entry.getLong("invaccid"));
		assertEquals("OLD7", entry.getString("lotnumber"));
		assertEquals("", entry.getDynamicObjectCollection("afterentity").get(0).getString("lotnumber1"));
		assertEquals("E", record("p2").getDynamicObjectCollection("entryentity").get(0).getString("optype"));
	}

	@Test
	public void unopenLotSkipsBalancesOutsideTheInfoScope() {
		stock();
		// control strategy 6: the inventory info serves its creating org 200 and the orgs below it in the control view
		org(200, "O2", false);
		// View 16 is the control view of the inventory info entity, and org 300 sits under org 200
		// in it.
		sql("insert into t_org_viewschema (fid, fnumber, ftreetype) values (16,'16','16')");
		sql("insert into t_bd_ctrlview (fid, fentity, fctrlviewid) values (1,'bd_materialinventoryinfo',16)");
		sql("insert into t_org_structure (fid, forgid, fview, fparentid) values (2,300,16,200)");
		sql("update t_bd_materialinvinfo set fenablelot = '1', fctrlstrategy = '6', fcreateorgid = 200 where fid = 31");
		// The form's org 100 is outside that tree, so no bill is made. The info still loses lots,
		// and the record completes with C.
		new MidwayOpenLotTask(RequestContext.get(), lotForm(false), "p4", "unopenlot").run();

		assertFalse(BusinessDataServiceHelper.loadSingle(31L, "bd_materialinventoryinfo").getBoolean("enablelot"));
		assertEquals(0, adjustBills().length);
		assertEquals("C", record("p4").getString("billstatus"));
	}

	@Test
	public void failedBillRollsTheInfoBack() {
		stock();
		int limit = serialLimit(2);
		try {
			new MidwayOpenLotTask(RequestContext.get(), lotForm(true), "p3", "openlot").run();
		} finally {
			serialLimit(limit);
		}

		assertFalse(BusinessDataServiceHelper.loadSingle(31L, "bd_materialinventoryinfo").getBoolean("enablelot"));
		MidwayOpenLotResultModel result = JSON.parseObject(new PageCache("p3").get("progress_result_midwayopenlot"), MidwayOpenLotResultModel.class);
		// The info update is reported as done even though it was undone after the bill failed; the
		// record ends at D.
		assertTrue(result.isUpdateMatInvSuccess());
		assertFalse(result.isCreateBillSuccess());
		assertEquals(0, adjustBills().length);
		assertEquals("D", record("p3").getString("billstatus"));
	}

	@Test
	public void failedUnopenRestoresTheLotCodeRule() {
		DynamicObject form = unopenForm();
		// three serial numbers on balance 72, over the limit
		sql("update t_bd_snmovetrack set fnowinvaccid = 72");
		int limit = serialLimit(2);
		try {
			new MidwayOpenLotTask(RequestContext.get(), form, "p5", "unopenlot").run();
		} finally {
			serialLimit(limit);
		}
		DynamicObject info = BusinessDataServiceHelper.loadSingle(4002L, "bd_materialinventoryinfo");
		// After the failed run the info has lots on again, with rule 81 restored.
		assertTrue(info.getBoolean("enablelot"));
		assertEquals(81L, info.getLong("lotcoderule"));
	}
}
