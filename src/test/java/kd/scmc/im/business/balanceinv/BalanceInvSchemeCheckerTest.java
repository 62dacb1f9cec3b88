/*
 * Checks BalanceInvSchemeChecker against the scheme that BalanceInvTestBase builds. The complete
 * scheme gives empty messages from both the object check and the info check. A null scheme, a
 * wildcard demand field absent from the match-dimension field map, and a requisition demand source
 * not taking part each give their own message.
 */
package kd.scmc.im.business.balanceinv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;

public class BalanceInvSchemeCheckerTest extends BalanceInvTestBase {

	@Test
	public void completeSchemePassesBothChecks() {
		DynamicObject scheme = BalanceInvExecuteHelper.getBalanceSchemeInfo(schemeId);
		BalanceInvSchemeChecker checker = new BalanceInvSchemeChecker();
		assertEquals("", checker.checkSchemeDynamicObj(scheme, true));
		assertEquals("", checker.checkSchemeInfo(new BalanceInventoryScheme(scheme)));
	}

	@Test
	public void missingSchemeAndUnmappedWildcardFieldAreReported() {
		BalanceInvSchemeChecker checker = new BalanceInvSchemeChecker();
		assertEquals("平衡利库方案不存在或已禁用。", checker.checkSchemeDynamicObj(null, true));

		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "im_balanceinvscheme");
		// entryentity.project is not among the match map's columns, which are only material and
		// lot.
		entry(scheme, "matchentry", "demandfieldkey", "entryentity.project", "supplyfieldkey", "entryentity.lot");
		// The expected text of the object check ends in a newline.
		assertEquals("空值模糊匹配字段中，平衡利库需求单据的字段“entryentity.project”，必须包含在供需匹配维度映射字段中。\n",
				checker.checkSchemeDynamicObj(scheme, true));
	}

	@Test
	public void schemeWithoutRequisitionDemandIsRejected() {
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "im_balanceinvscheme");
		// Clears the participation flag of the scheme's only demand source, the requisition.
		scheme.getDynamicObjectCollection("demandsrcentry").get(0).set("deminbalanceinv", false);
		assertEquals("请设置领料申请单在利库方案中的需求参数为参与利库运算。",
				new BalanceInvSchemeChecker().checkSchemeInfo(new BalanceInventoryScheme(scheme)));
	}
}
