/*
 * Drives BalanceInvWorkBenchExecutor.executeOneBatch with a parameter map, over a calculation log
 * whose entries each point to a match step. A one-step batch that succeeds writes rate 80 to the
 * log and marks its step "A". It also records a message counting matched and unmatched rows and a
 * processed count, and leaves no run status or calc number behind. When the supply limit makes the
 * first step fail, the calc number's status becomes "D", the first entry gets "B", the second
 * entry keeps an empty result and the rate stays 0.
 */
package kd.scmc.im.business.balanceinv.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvTestBase;
import kd.scmc.im.business.balanceinv.util.BalanceInvLogUtils;
import kd.scmc.im.business.balanceinv.workbench.executor.BalanceInvWorkBenchExecutor;

public class BalanceInvWorkBenchBatchTest extends BalanceInvTestBase {
	/**
	 * Every step record names this class as its implementation.
	 */
	private static final String MATCH = "kd.scmc.im.business.balanceinv.workbench.steps.impl.BalanceInvWorkBenchMatchStep";
	private long logId;
	private final List<Long> logEntryIds = new ArrayList<>();

	/** A calculation log with one entry per batch step (calctype C), as the executor writes it. */
	private void log(int steps) {
		DynamicObject log = obj("im_balanceinvcal", "balanceorg", ORG, "scheme", schemeId, "calnum", "N1", "status", "B");
		for (int i = 1; i <= steps; i++) {
			// Each step is its own im_balanceinv_step record, numbered from 1.
			long step = save(obj("im_balanceinv_step", "step", i, "name", "match", "implclass", MATCH, "calctype", "C"));
			entry(log, "entryentity", "calstep", step);
		}
		logId = save(log);
		// The entry ids are read after the log is saved and passed to the batch in log order.
		for (DynamicObject entry : log.getDynamicObjectCollection("entryentity")) {
			logEntryIds.add(entry.getLong("id"));
		}
	}

	/** The batch's parameters as the consumer reads them from the cache. */
	private void runBatch(List<Long> entryIds) {
		Map<String, Object> param = new HashMap<>();
		// The org id is passed as an int, cast down from the long ORG.
		param.put("balanceorgid", (int) ORG);
		param.put("balanceinvschemeid", schemeId);
		param.put("calculatenum", "N1");
		param.put("callogid", logId);
		param.put("logentryids", logEntryIds);
		param.put("entryids", entryIds);
		// The key is present with a null value rather than left out.
		param.put("matchdetailid", null);
		param.put("debugmode", false);
		param.put("rate", 80);
		new BalanceInvWorkBenchExecutor().executeOneBatch(param);
	}

	@Test
	public void batchRunsItsStepsAndLogsThem() {
		log(1);
		long d1 = demand(MAT, "L1", "4", "2026-03-10T00:00");
		balance(ORG, MAT, "L1", "5");

		runBatch(ids(d1));

		DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "im_balanceinvcal");
		assertEquals(80, log.getInt("rate"));
		DynamicObject entry = log.getDynamicObjectCollection("entryentity").get(0);
		assertEquals("A", entry.getString("stepresult"));
		assertEquals("匹配数据量：1条，未匹配数据量：0条。", entry.getString("message"));
		assertEquals(1, entry.getInt("processdata"));
		assertNull(BalanceInvLogUtils.getBalanceInvStatus("N1"));
		// The batch leaves no calc number on the thread's context.
		assertNull(BalanceInvContext.get().getCalcNum());
	}

	@Test
	public void failedStepFailsTheRunAndStopsTheBatch() {
		// A limit of 1 against the two balances below makes the match step fail.
		sql("insert into t_im_invdbparam (fid, fkey, fvalue) values (1, 'balanceinv_supplysize', '1')");
		log(2);
		long d1 = demand(MAT, "L1", "4", "2026-03-10T00:00");
		balance(ORG, MAT, "L1", "5");
		balance(ORG, MAT, "L2", "5");

		runBatch(ids(d1));

		assertEquals("D", BalanceInvLogUtils.getBalanceInvStatus("N1"));
		DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "im_balanceinvcal");
		assertEquals("B", log.getDynamicObjectCollection("entryentity").get(0).getString("stepresult"));
		// An empty result shows the second step never ran after the first failed.
		assertEquals("", log.getDynamicObjectCollection("entryentity").get(1).getString("stepresult"));
		assertEquals(0, log.getInt("rate"));
	}
}
