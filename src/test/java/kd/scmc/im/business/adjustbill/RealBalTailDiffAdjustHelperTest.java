/*
 * Exercises RealBalTailDiffAdjustHelper's adjust-in path. checkData validates the selection and
 * loads the setting, getMapping reads the mapping, and buildAdjustBill turns the selected negative
 * report row into other-in bill rows. The failure cases cover no selection, a disabled mapping and
 * a positive quantity.
 */
package kd.scmc.im.business.adjustbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.RealBalTailDiffAdjustHelper;

/** The report plug-in's adjust-in button on the real-balance report: setting, mapping, then the other-in bill to open. */
public class RealBalTailDiffAdjustHelperTest extends AdjustBillTestBase {
	private static void mapping(boolean enable) {
		// Setting adjustin_setting points to mapping 95, whose enabled flag is stored as "1" or
		// "0".
		sql("insert into t_im_tailadjust_setting (fid, fopnum, fcommonmapid) values (1,'adjustin_setting',95)");
		sql("insert into t_sbs_billfieldmapping (fid, fnumber, fisenable) values (95,'MAP1',?)", enable ? "1" : "0");
		String[] cols = {"material", "qty", "warehouse"};
		for (int i = 0; i < cols.length; i++) {
			// Columns 96, 97 and 98 copy material, qty and warehouse under the same names, with
			// sequence numbers 1 to 3.
			sql("insert into t_sbs_billfieldmappingcol (fentryid, fid, fseq, fselectvalue, ftargetobjcol, fsourcebillcol) values (?,95,?,'0',?,?)",
					96 + i, i + 1, cols[i], cols[i]);
		}
	}

	private static DynamicObject reportRow(String qty) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("im_inv_realbalance");
		row.set("org", 100L);
		row.set("material", 31L);
		row.set("warehouse", 61L);
		row.set("qty", dec(qty));
		row.set("baseqty", dec(qty));
		// The second quantity is zero, so only qty and baseqty decide the row's sign.
		row.set("qty2nd", dec("0"));
		return row;
	}

	private static BillShowParameter adjustIn(String... qtys) {
		List<DynamicObject> rows = new java.util.ArrayList<>();
		for (String qty : qtys) {
			rows.add(reportRow(qty));
		}
		ReportList list = new ReportList("reportlistap", rows);
		// Only row 0 is selected, and the same index is passed to checkData.
		list.getEntryState().setSelectedRows(new int[] {0});
		DynamicObject config = RealBalTailDiffAdjustHelper.checkData(new BeforeDoOperationEventArgs(new AbstractOperate("adjustin")), new int[] {0});
		return RealBalTailDiffAdjustHelper.buildAdjustBill(list, RealBalTailDiffAdjustHelper.getMapping(config), "adjustin");
	}

	@Test
	public void negativeBalanceOpensOtherInBill() {
		stock();
		mapping(true);
		BillShowParameter parameter = adjustIn("-2");
		assertEquals("im_otherinbill", parameter.getFormId());
		Map<String, Object> row = new HashMap<>();
		row.put("material", 31L);
		row.put("materialmasterid", 31L);
		row.put("qty", dec("2"));
		row.put("warehouse", 61L);
		// The report's -2 arrives as qty 2, and materialmasterid comes from material 31's master
		// id, which is also 31.
		assertEquals(Collections.singletonList(row), parameter.getCustomParams().get("rows"));
	}

	@Test
	public void rejectsNoSelectionDisabledMappingAndPositiveRows() {
		stock();
		mapping(false);
		// An empty selection is refused even with a null event argument.
		expect("请选择数据后进行操作。", () -> RealBalTailDiffAdjustHelper.checkData(null, new int[0]));
		expect("映射配置“MAP1”已禁用，请到“业务设置->通用配置->通用映射配置”中启用或在按钮操作中配置其他映射。", () -> adjustIn("-2"));
		sql("update t_sbs_billfieldmapping set fisenable = '1'");
		expect("不允许对数量或基本数量或辅助数量为正数的分录进行入库调整，请重新选择。", () -> adjustIn("2"));
	}

	private static void expect(String message, Runnable job) {
		try {
			job.run();
			// fail throws AssertionError rather than KDBizException, so a job that does not throw
			// still fails the test.
			fail();
		} catch (KDBizException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
