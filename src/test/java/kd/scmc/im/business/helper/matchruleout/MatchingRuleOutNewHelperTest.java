package kd.scmc.im.business.helper.matchruleout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MatchingRuleOutNewHelperTest extends MatchingRuleOutTestBase {

	@Test
	public void formRowsSplitOverStockInRuleOrder() {
		stock("match", false);
		DynamicObject bill = bill("8");
		FormView view = form(bill);
		MatchingRuleOutNewHelper.execMatchingFromView(null, FORM, ENTRY, OP, view, Arrays.asList(0));
		assertEquals("5/12/L1 3/11/L2", rows(bill));
		assertEquals("1", view.getFormShowParameter().getCustomParams().get("matchingrule"));
		String remain = view.getPageCache().get("remainRecordQtyMapJson");
		assertTrue(remain, remain.contains("902") && remain.contains("901"));
	}

	@Test
	public void noSelectedRowShowsNothing() {
		stock("match", false);
		DynamicObject bill = bill("8");
		FormView view = form(bill);
		MatchingRuleOutNewHelper.execMatchingFromView(null, FORM, ENTRY, OP, view, Collections.emptyList());
		assertTrue(view.loading.isEmpty());
		assertEquals("8/-/", rows(bill));
	}

	@Test
	public void requiredQuantityOfZeroIsReportedAndNothingMatched() {
		stock("match", false);
		DynamicObject bill = bill("0");
		FormView view = form(bill);
		MatchingRuleOutNewHelper.execMatchingFromView(null, FORM, ENTRY, OP, view, Arrays.asList(0));
		assertEquals("tip", view.shown.get(0).kind);
		assertTrue(view.shown.get(0).msg, view.shown.get(0).msg.startsWith("第1行"));
		assertEquals("0/-/", rows(bill));
	}

	@Test(expected = KDBizException.class)
	public void operationWithoutConfigIsRefused() {
		stock("match", false);
		MatchingRuleOutNewHelper.execMatchingFromView(null, FORM, ENTRY, "other", form(bill("8")), Arrays.asList(0));
	}

	@Test
	public void shortStockAsksAndYesWritesWhatThereIs() {
		stock("ask", false);
		DynamicObject bill = bill("25");
		FormView view = form(bill);
		MatchingRuleOutNewHelper.execMatchingFromView(null, FORM, ENTRY, OP, view, Arrays.asList(0));
		FormView.Shown confirm = view.shown.get(0);
		assertEquals(MessageBoxOptions.OKCancel, confirm.options);
		assertEquals("cb_matchruleout_new", confirm.callBack.getCallBackId());
		assertTrue(confirm.detail, confirm.detail.contains("Bolt") && confirm.detail.contains("4"));
		assertEquals("25/-/", rows(bill));

		MatchingRuleOutNewHelper.confirmCallBack(view, new MessageBoxClosedEvent(confirm.callBack.getCallBackId(), confirm.customValue,
				MessageBoxResult.Yes));
		assertEquals("5/12/L1 6/11/L2 10/11/L3", rows(bill));
	}

	@Test
	public void shortStockAnsweredNoRestoresThePageCache() {
		stock("ask", false);
		DynamicObject bill = bill("25");
		FormView view = form(bill);
		MatchingRuleOutNewHelper.execMatchingFromView(null, FORM, ENTRY, OP, view, Arrays.asList(0));
		assertTrue(view.getPageCache().get("remainRecordQtyMapJson") != null);
		MatchingRuleOutNewHelper.confirmCallBack(view, new MessageBoxClosedEvent("cb_matchruleout_new", view.shown.get(0).customValue,
				MessageBoxResult.No));
		assertNull(view.getPageCache().get("remainRecordQtyMapJson"));
		assertEquals("25/-/", rows(bill));
	}

	@Test
	public void closedBoxWithoutResultChangesNothing() {
		stock("ask", false);
		DynamicObject bill = bill("25");
		FormView view = form(bill);
		MatchingRuleOutNewHelper.confirmCallBack(view, new MessageBoxClosedEvent("cb_matchruleout_new", "", MessageBoxResult.Yes));
		assertEquals("25/-/", rows(bill));
	}

	@Test
	public void billObjectRowsSplitWithoutView() {
		stock("match", true);
		DynamicObject bill = bill("8", "14");
		MatchingRuleOutNewHelper.matchRuleOutForDynamicObj(FORM, ENTRY, OP, bill);
		// the second row gets what the first left of row 901, then row 903; its shortage of 1 stays as a row
		assertEquals("5/12/L1 3/11/L2 3/11/L2 10/11/L3 1/11/L2", rows(bill));
	}

	@Test
	public void subEntryRowsSplitUnderTheirParent() {
		stock("match", false);
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_assembbill");
		bill.set("org", ORG);
		DynamicObject kit = bill.getDynamicObjectCollection(ENTRY).addNew();
		kit.set("qty", new BigDecimal("2"));
		DynamicObject part = kit.getDynamicObjectCollection("afterentity").addNew();
		part.set("material1", 71L);
		part.set("unit1", 1L);
		part.set("qty1", new BigDecimal("8"));
		MatchingRuleOutNewHelper.matchRuleOutForDynamicObj("im_assembbill", "afterentity", OP, bill);
		StringBuilder parts = new StringBuilder();
		for (DynamicObject row : kit.getDynamicObjectCollection("afterentity")) {
			parts.append(row.getBigDecimal("qty1").stripTrailingZeros().toPlainString()).append('/').append(row.getString("lotnumber1")).append('/')
					.append(row.getBigDecimal("usagerate").stripTrailingZeros().toPlainString()).append(' ');
		}
		assertEquals("5/L1/2.5 3/L2/1.5 ", parts.toString());
	}

	@Test
	public void billObjectWithoutRowsIsLeftAlone() {
		stock("match", false);
		int metrics = BizMetricsServiceHelper.records().size();
		MatchingRuleOutNewHelper.matchRuleOutForDynamicObj(FORM, ENTRY, OP, bill());
		assertEquals(metrics, BizMetricsServiceHelper.records().size());
	}
}
