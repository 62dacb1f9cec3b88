/*
 * Checks that the balance-inventory workbench executor refuses two kinds of request before it does
 * any work. One is a batch of more than 100,000 entry ids, and the other is a run without a
 * licence. Both end in a KDBizException, and the licence refusal leaves no calculation log behind.
 */
package kd.scmc.im.business.balanceinv.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.StoreTestBase;
import kd.scmc.im.business.balanceinv.workbench.executor.BalanceInvWorkBenchExecutor;

public class BalanceInvWorkBenchExecutorTest extends StoreTestBase {

	@Test
	public void moreThanHundredThousandEntriesAreRefusedFirst() {
		// There are 100001 copies of the same id, one over the limit. The refusal shows the size
		// is counted on the list as passed, duplicates included.
		List<Long> entryIds = new ArrayList<>(Collections.nCopies(100001, 1L));
		try {
			new BalanceInvWorkBenchExecutor().execute(ORG, 1L, entryIds);
			fail();
		} catch (KDBizException e) {
			assertEquals("接口请求批量最大不能超过10万。", e.getMessage());
		}
	}

	@Test
	public void runWithoutLicenceIsRefusedBeforeAnyLog() {
		try {
			new BalanceInvWorkBenchExecutor().execute(ORG, 1L, Collections.singletonList(1L));
			fail();
		} catch (KDBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("No licence"));
		}
		// No im_balanceinvcal row may exist after the refusal, so the licence check has to come
		// before the calculation log is written.
		assertTrue(QueryServiceHelper.query("im_balanceinvcal", "id", null).isEmpty());
	}
}
