/*
 * Exercises the midway-lot form helpers on an im_midwayopenlot view. The tests cover splitting a
 * balance row and checking the split totals, the split dialog's guards, closing a page with an
 * unfinished modify record, converting quantities between stock, base and second units, and
 * opening related bills and materials. form builds a one-row view of balance 71 with 5 in every
 * quantity. tip reads the last message the view showed, so each assert sees only the newest
 * message.
 */
package kd.scmc.im.business.helper.midwaylot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.adjustbill.AdjustBillTestBase;
import kd.scmc.im.business.helper.midwaylot.MidwayEntryRowSplitHelper.SplitConfig;
import kd.scmc.im.business.helper.midwaylot.MidwayQtyConvertHelper.QtyConvertConfig;

public class MidwayFormHelpersTest extends AdjustBillTestBase {
	private static final String ENTRY = "realbalentryentity";
	/**
	 * The split config names the change quantities, the balance's own quantities and the balance
	 * id and material fields. The later split checks compare the change totals against these
	 * balance quantities.
	 */
	private static final SplitConfig SPLIT = SplitConfig.of(ENTRY).chgQty("qty", "baseqty", "qty2nd")
			.realBalQty("realbalqty", "realbalbaseqty", "realbalqty2nd").realBalId("realbalid", "realbalmaterial");

	/** A form with one balance row of balance 71 (5 pcs), its change quantities set to the whole balance. */
	private static FormView form() {
		DynamicObject form = BusinessDataServiceHelper.newDynamicObject("im_midwayopenlot");
		DynamicObject row = form.getDynamicObjectCollection(ENTRY).addNew();
		row.set("realbalid", 71L);
		row.set("realbalmaterial", 31L);
		for (String f : new String[] {"realbalqty", "realbalbaseqty", "qty", "baseqty"}) {
			row.set(f, dec("5"));
		}
		// The second-unit quantities start at zero rather than null.
		row.set("realbalqty2nd", BigDecimal.ZERO);
		row.set("qty2nd", BigDecimal.ZERO);
		return new FormView(new BillDataModel(form)).addControl(new EntryGrid(ENTRY));
	}

	private static String tip(FormView view) {
		return view.shown.get(view.shown.size() - 1).msg;
	}

	@Test
	public void splitRowThenCheckAgainstBalance() {
		stock();
		FormView view = form();
		((EntryGrid) view.getControl(ENTRY)).selectRows(0);
		// Splitting 5 into 2 rows leaves 3 on the original row and puts 2 on the new one, as the
		// next asserts show.
		MidwayEntryRowSplitHelper.doSplitRow(view, SPLIT, 2, "1");

		DynamicObjectCollection rows = view.getModel().getEntryEntity(ENTRY);
		assertEquals(2, rows.size());
		assertEquals(0, dec("3").compareTo(rows.get(0).getBigDecimal("qty")));
		assertEquals(0, dec("2").compareTo(rows.get(1).getBigDecimal("baseqty")));
		assertEquals(71L, rows.get(1).getLong("realbalid"));
		// The new row keeps the balance id but not the balance quantities, which stay only on the
		// original row.
		assertNull(rows.get(1).get("realbalbaseqty"));
		assertTrue(MidwayEntryRowSplitHelper.checkRealBalEntryQtyByGroup(rows, SPLIT).isEmpty());
		// 9 in 6 rows: shares rounded up would leave the last row -1
		assertEquals(0, dec("4").compareTo(MidwayEntryRowSplitHelper.splitAmount(dec("9"), 6)[5]));

		// The group's base total becomes 3 + 1 = 4 against the original 5, so exactly one message
		// names rows 1 and 2 and material Bolt.
		rows.get(1).set("baseqty", dec("1"));
		assertEquals(Collections.singletonList("第1,2行物料“Bolt”拆行后基本数量合计“4”与原始基本数量“5”不相等，请检查后重新操作。"),
				MidwayEntryRowSplitHelper.checkRealBalEntryQtyByGroup(rows, SPLIT));
	}

	@Test
	public void splitNeedsOneSelectedRowAndTwoToFiveHundredRows() {
		FormView view = form();
		// No row is selected yet, so the dialog is refused with a tip.
		MidwayEntryRowSplitHelper.showSplitRowDialog(view, null, ENTRY, "material", "split");
		assertEquals("请选择一行数据进行拆分行。", tip(view));
		((EntryGrid) view.getControl(ENTRY)).selectRows(0);
		// 501 is outside 2-500, so the entry keeps its single row.
		MidwayEntryRowSplitHelper.doSplitRow(view, SPLIT, 501, "1");
		assertEquals("拆分行数必须在2-500之间。", tip(view));
		assertEquals(1, view.getModel().getEntryRowCount(ENTRY));

		// With row 0 selected the dialog opens, passing the entry key inside the custom param
		// named param.
		MidwayEntryRowSplitHelper.showSplitRowDialog(view, null, ENTRY, "material", "split");
		assertEquals("scmc_entryrowopparam", view.formsShown.get(0).getFormId());
		assertEquals(ENTRY, ((Map<?, ?>) view.formsShown.get(0).getCustomParams().get("param")).get("entrykey"));
	}

	@Test
	public void closingPageMarksUnfinishedRecordFailed() {
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("im_midwaymodifyrecord");
		record.set("billstatus", "A");
		record.getDynamicObjectCollection("entryentity").addNew().set("materialstatus", "C");
		record.getDynamicObjectCollection("entryentity").addNew().set("materialstatus", "A");
		SaveServiceHelper.save(new DynamicObject[] {record});
		FormView view = form();
		// The cached result says the material update succeeded and bill creation failed.
		view.getPageCache().put("progress_result_midwayopenlot", "{\"updateMatInvSuccess\":true,\"createBillSuccess\":false}");
		// The page cache holds no recordId yet, so the record stays at A.
		MidwayModifyRecordHelper.updateModifyRecordOnClose(view, "progress_result_midwayopenlot");
		assertEquals("A", BusinessDataServiceHelper.loadSingle(record.getPkValue(), "im_midwaymodifyrecord").getString("billstatus"));

		view.getPageCache().put("recordId", record.getPkValue().toString());
		// With the id cached, the record becomes D. Its entry already at C keeps C, and the entry
		// at A becomes D.
		MidwayModifyRecordHelper.updateModifyRecordOnClose(view, "progress_result_midwayopenlot");
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(record.getPkValue(), "im_midwaymodifyrecord");
		assertEquals("D", saved.getString("billstatus"));
		assertEquals("C", saved.getDynamicObjectCollection("entryentity").get(0).getString("materialstatus"));
		assertEquals("D", saved.getDynamicObjectCollection("entryentity").get(1).getString("materialstatus"));
	}

	@Test
	public void changedQuantityConvertsToBaseAndSecondUnit() {
		stock();
		// Material 31 gets second unit 2 and direction A. The conversion row makes 1 of unit 2
		// equal 12 of unit 1.
		sql("update t_bd_material set fauxptyunitid = 2, funitconvertdir = 'A' where fid = 31");
		sql("insert into t_bd_multimeasureunit (fid, fmaterialidid, fmeasureunitidid, fdesmuidid, fnumerator, fdenominator) values (51,31,2,1,12,1)");
		FormView view = form();
		IDataModel model = view.getModel();
		model.setValue("realbalinvunit", 2L, 0);
		model.setValue("realbalbaseunit", 1L, 0);
		model.setValue("realbalunit2nd", 2L, 0);
		QtyConvertConfig cfg = QtyConvertConfig.of("qty", "baseqty", "qty2nd", "realbalinvunit", "realbalbaseunit", "realbalunit2nd");
		DynamicObject material = BusinessDataServiceHelper.loadSingle(31L, "bd_material");
		// A stock quantity of 2 in unit 2 gives a base of 2 × 12 = 24. The second quantity stays 2
		// because the second unit is also unit 2.
		MidwayQtyConvertHelper.changeChgBaseQtyAnd2ndQty(view, 0, new ChangeData(0, dec("2")), material, cfg);
		assertEquals(0, dec("24").compareTo((BigDecimal) model.getValue("baseqty", 0)));
		assertEquals(0, dec("2").compareTo((BigDecimal) model.getValue("qty2nd", 0)));

		// A base change to 6 converts back to 6 / 12 = 0.50 in the stock unit.
		MidwayQtyConvertHelper.changeChgQtyAnd2ndQty(view, 0, new ChangeData(0, dec("6")), material, cfg);
		assertEquals(0, dec("0.50").compareTo((BigDecimal) model.getValue("qty", 0)));
		// a second-unit change converts nothing for a material converting from the stock unit only (direction A)
		MidwayQtyConvertHelper.changeChgBaseQtyAndQty(view, 0, new ChangeData(0, dec("5")), material, cfg);
		// baseqty keeps the 24 from the first conversion.
		assertEquals(0, dec("24").compareTo((BigDecimal) model.getValue("baseqty", 0)));
	}

	@Test
	public void relatedRecordsOpenAsBillOrList() {
		FormView view = form();
		MidwayShowParameterHelper.showAdjustBillList(view, Collections.singletonList(7L));
		MidwayShowParameterHelper.showMaterialList(view, Arrays.asList(31L, 32L));
		// A single adjust bill id opens that bill directly as a bill page.
		assertEquals(7L, ((BillShowParameter) view.formsShown.get(0)).getPkId());
		ListShowParameter list = (ListShowParameter) view.formsShown.get(1);
		// Materials open as a standard tree list of bd_material, linked to the ids in the order
		// given.
		assertEquals("bd_standardtreelist", list.getFormId());
		assertEquals("bd_material", list.getBillFormId());
		List<Object> ids = list.getLinkQueryPkIdCollection().getPkIds();
		assertEquals(Arrays.asList(31L, 32L), ids);
	}
}
