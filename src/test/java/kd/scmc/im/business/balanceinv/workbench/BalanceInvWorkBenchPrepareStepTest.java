/*
 * Drives the workbench prepare step the way the executor's pool thread does. It puts the scheme id
 * and an org lock into the shared BalanceInvContext, then builds the step from its class name. It
 * checks that a free lock lets the step load the scheme and the debug flag into the context. It
 * also checks that a lock held elsewhere ends the step with result "B" and leaves no scheme.
 */
package kd.scmc.im.business.balanceinv.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dlock.DLock;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvTestBase;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

public class BalanceInvWorkBenchPrepareStepTest extends BalanceInvTestBase {
	/**
	 * The step is named only as a string and created through TypesContainer, the same way the
	 * executor gets it.
	 */
	private static final String STEP = "kd.scmc.im.business.balanceinv.workbench.steps.impl.BalanceInvWorkBenchPrepareStep";

	/** As the executor's pool thread does: a context with the org lock, then the step created by its class name. */
	private StepResult runPrepare(DLock lock) {
		// The step reads this same context through BalanceInvContext.get(), so the scheme id and
		// the lock must be in place before it runs.
		BalanceInvContext ctx = BalanceInvContext.get();
		ctx.setSchemeId(schemeId);
		ctx.setLock(lock);
		IBalanceInventoryStep step = TypesContainer.createInstance(STEP);
		return step.execute();
	}

	@Test
	public void prepareLoadsCheckedSchemeAndDebugMode() {
		// This parameter row is what the step turns into getDebugMode() == true.
		sql("insert into t_im_invdbparam (fid, fkey, fvalue) values (1, 'balanceinvdebugmode', 'true')");
		// The key must be spelled exactly as the step's org lock, "balnaceinv-" plus the org id,
		// or the two runs would not contend.
		DLock lock = DLock.create("balnaceinv-" + ORG, "t");
		try {
			StepResult result = runPrepare(lock);
			assertTrue(result.getMessage(), result.isSuccess());
			assertEquals("S1", BalanceInvContext.get().getScheme().getNumber());
			assertEquals(ORG, (long) BalanceInvContext.get().getScheme().getBalanceOrgId());
			assertTrue(BalanceInvContext.get().getDebugMode());
		} finally {
			// The lock is released in finally so a failed assertion does not leave the org locked
			// for the next test.
			lock.unlock();
		}
	}

	@Test
	public void orgLockedByAnotherRunFailsWithoutScheme() {
		DLock other = DLock.create("balnaceinv-" + ORG, "t");
		// Another holder takes the org lock first, so a second lock on the same key cannot be
		// obtained by the step.
		other.tryLock();
		try {
			StepResult result = runPrepare(DLock.create("balnaceinv-" + ORG, "t"));
			assertEquals("B", result.getStepResult());
			assertEquals("当前利库组织正在进行平衡利库运算，请稍后再试。", result.getMessage());
			assertNull(BalanceInvContext.get().getScheme());
		} finally {
			other.unlock();
		}
	}
}
