package kd.scmc.im.business.helper.matchruleout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;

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
	public void billObjectRowsSplitWithoutView() {
		stock("match", false);
		DynamicObject bill = bill("8", "4");
		MatchingRuleOutNewHelper.matchRuleOutForDynamicObj(FORM, ENTRY, OP, bill);
		// the second row gets what the first left of row 901, then row 903
		assertEquals("5/12/L1 3/11/L2 3/11/L2 1/11/L3", rows(bill));
	}
}
