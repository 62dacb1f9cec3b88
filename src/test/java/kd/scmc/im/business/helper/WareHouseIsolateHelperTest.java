/*
 * Exercises warehouse isolation: orgs whose app parameter sets fwarehouseisolate restrict bill
 * lists, warehouse F7 pickers and cost-accounting filters to the warehouses the current user
 * operates. The data method builds four orgs with different parameters, five warehouses, operator
 * groups, setups and purchase-in bills. Each test feeds the filters from WareHouseIsolateHelper
 * into QueryServiceHelper and compares the bill numbers or warehouse ids that survive. Orgs
 * without isolation fall back to their set-up warehouses, and empty or null org input yields no
 * filter.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Store;

public class WareHouseIsolateHelperTest extends WarehouseSetupTestBase {
	/**
	 * The bizapp row and every parameter row carry this same app id, and deleting the bizapp row
	 * breaks the link.
	 */
	private static final String APP = "=9Q86DR2P+Q";
	private static final String BILL = "im_purinbill";

	/**
	 * Orgs 10 and 30 isolate warehouses, 20 does not, 40 has no parameter. The user's operator (KCZ group of org 10)
	 * is set on warehouse 1 of org 10; warehouse 2 belongs to another user's operator, warehouse 5 is not started.
	 * Org 30 has no operator of the user, so all its started warehouses (4) count. Purchase-in bills 1-5.
	 */
	@Before
	public void data() {
		// forgfunc '05' matches the view type that parameter() writes.
		sql("insert into t_meta_bizapp (fid, fnumber, fappid, forgfunc) values (1, 'im', ?, '05')", APP);
		for (long org : new long[] { 10L, 20L, 30L, 40L }) {
			org(org, "O" + org, false);
		}
		// Org 40 gets no parameter row and so counts as not isolated.
		parameter(10L, "{\"fwarehouseisolate\": true}");
		parameter(20L, "{\"fwarehouseisolate\": false}");
		parameter(30L, "{\"fwarehouseisolate\": true}");
		for (long wh = 1L; wh <= 5L; wh++) {
			warehouse(wh, "W" + wh);
		}
		// Operator group 50 belongs to org 10 and has type KCZ; both operators below join it.
		sql("insert into t_bd_operatorgroup (fid, fcreateorgid, foperatorgrouptype, fenable) values (50, 10, 'KCZ', '1')");
		// Operator 61 is the current USER, and operator 62 is user 2.
		operator(61L, USER, 50L);
		operator(62L, 2L, 50L);
		// Warehouses 1 and 2 are started (B/B), each with one operator. Warehouse 5 is A/A, so it
		// is not started even though the user operates it.
		operate(setup(10L, 1L, "B", "B", "1", null), 61L);
		operate(setup(10L, 2L, "B", "B", "1", null), 62L);
		operate(setup(10L, 5L, "A", "A", "1", null), 61L);
		// Org 20's warehouse 3 has no operator, and org 30's warehouse 4 is started but its init
		// status is still A.
		setup(20L, 3L, "B", "B", "1", null);
		setup(30L, 4L, "B", "A", "1", null);
		// Bill 4 gets no entry at all, and bill 5 belongs to org 40 but uses org 30's warehouse 4.
		bill(1L, 10L, 1L);
		bill(2L, 10L, 2L);
		bill(3L, 20L, 3L);
		bill(4L, 10L);
		bill(5L, 40L, 4L);
	}

	/**
	 * The org id doubles as the row id, so each org can have only one parameter row.
	 */
	private static void parameter(long org, String data) {
		sql("insert into t_bas_appparameter (fid, fappid, fviewtype, forgid, fdata) values (?, ?, '05', ?, ?)", org, APP, org, data);
	}

	private static void operator(long id, long user, long group) {
		sql("insert into t_bd_operator (fid, foperatorid, fopergrptype, foperatorgrpid, fenable) values (?,?,'KCZ',?,'1')", id, user, group);
		sql("insert into t_bd_operatorgrpentry (fentryid, fid, fseq, foperatorid) values (?,?,1,?)", Store.nextId(), group, id);
	}

	private static void operate(long setup, long operator) {
		sql("insert into t_im_warehousesetupentry (fentryid, fid, fseq, foperatoruserid) values (?,?,1,?)", Store.nextId(), setup, operator);
	}

	/**
	 * Each entry's out warehouse is 0, so only the warehouse field carries a value.
	 */
	private static void bill(long id, long org, long... warehouses) {
		sql("insert into t_im_purinbill (fid, fbillno, forgid) values (?,?,?)", id, "B" + id, org);
		for (long wh : warehouses) {
			sql("insert into t_im_purinbillentry (fentryid, fid, fseq, fwarehouseid, foutwarehouseid) values (?,?,1,?,0)", Store.nextId(), id, wh);
		}
	}

	/**
	 * Runs the query with every filter and collects the bill numbers sorted, so the assertions do
	 * not depend on row order.
	 */
	private static Set<String> bills(List<QFilter> filters) {
		Set<String> numbers = new TreeSet<>();
		for (DynamicObject row : QueryServiceHelper.query(BILL, "billno", filters.toArray(new QFilter[0]))) {
			numbers.add(row.getString("billno"));
		}
		return numbers;
	}

	/**
	 * Collects the ids of the warehouses matched by the filter, in sorted order.
	 */
	private static Set<Long> warehouses(QFilter filter) {
		Set<Long> ids = new TreeSet<>();
		for (DynamicObject row : QueryServiceHelper.query("bd_warehouse", "id", new QFilter[] { filter })) {
			ids.add(row.getLong("id"));
		}
		return ids;
	}

	private static DynamicObject org(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "bos_org");
	}

	/** The first entry row of a purchase-in bill, as the F7 of its warehouse field sees it. */
	private static DynamicObject row(long bill) {
		return BusinessDataServiceHelper.loadSingle(bill, BILL).getDynamicObjectCollection("billentry").get(0);
	}

	@Test
	public void billListShowsIsolatedOrgsBillsOnlyInTheUsersWarehouses() {
		SetFilterEvent e = new SetFilterEvent(new QFilter("org", "in", Arrays.asList(10L, 20L)));
		// The event already filters orgs 10 and 20, and the helper adds isolation conditions to
		// its filter list. B2 drops out because warehouse 2 belongs to another user's operator.
		WareHouseIsolateHelper.setWareHoseFilter("im", e, Arrays.asList(10L, 20L), BILL);
		// bill 4 has no entry, which passes while "whisolateallowempty" is not set
		assertEquals(new TreeSet<>(Arrays.asList("B1", "B3", "B4")), bills(e.getQFilters()));

		// With this setting on, the entryless bill 4 no longer passes, as the next result shows.
		sql("insert into t_im_invdbparam (fid, fkey, fvalue) values (1, 'whisolateallowempty', '1')");
		// no main-org filter: the orgs come from the user's permission orgs (10 and 20)
		for (long org : new long[] { 10L, 20L }) {
			orgView(org, "05", 0L);
			sql("insert into t_perm_orgperm (fid, fuser, forgid, fapp, fentity, fpermitem) values (?,?,?,'im',?,'47150e89000000ac')",
					Store.nextId(), USER, org, BILL);
		}
		SetFilterEvent byDataCtrl = new SetFilterEvent(null);
		// Org 40 is passed, yet bill 5 is absent and the result follows orgs 10 and 20.
		WareHouseIsolateHelper.setWareHoseFilterByDataCtrl("im", byDataCtrl, Arrays.asList(40L), BILL);
		assertEquals(new TreeSet<>(Arrays.asList("B1", "B3")), bills(byDataCtrl.getQFilters()));

		// no isolated org among the given orgs: no filter
		SetFilterEvent plain = new SetFilterEvent(new QFilter("org", "in", Arrays.asList(20L)));
		// Org 20 is not isolated and org 40 has no parameter, so the filter list stays empty.
		WareHouseIsolateHelper.setWareHoseFilter("im", plain, Arrays.asList(20L, 40L), BILL);
		assertTrue(plain.getQFilters().isEmpty());
	}

	@Test
	public void costAccountingFilterLimitsIsolatedOrgsToTheUsersWarehouses() {
		// For orgs 10 and 20, a single QFilter on the given warehouse property keeps B1 and B3.
		// Unlike the list filter, it drops the entryless B4 without any setting.
		QFilter filter = WareHouseIsolateHelper.getCAWHIsolateQFilter("im", Arrays.asList(10L, 20L), BILL, "billentry.warehouse");
		assertEquals(new TreeSet<>(Arrays.asList("B1", "B3")), bills(Collections.singletonList(filter)));
		// without isolation the filter only keeps the orgs
		filter = WareHouseIsolateHelper.getCAWHIsolateQFilter("im", Arrays.asList(20L, 40L), BILL, "billentry.warehouse");
		// B5 is kept because org 40 has no parameter, even though warehouse 4 is set up under org
		// 30.
		assertEquals(new TreeSet<>(Arrays.asList("B3", "B5")), bills(Collections.singletonList(filter)));
	}

	@Test
	public void warehouseF7OffersTheUsersWarehousesOfIsolatedOrgs() {
		ListShowParameter sp = new ListShowParameter();
		// It returns true when it sets a filter. For org 10 only warehouse 1 remains, since 2 is
		// another user's and 5 is not started.
		assertTrue(WareHouseIsolateHelper.setWareHouseIsolateF7Filter(BILL, org(10L), sp));
		assertEquals(new TreeSet<>(Arrays.asList(1L)), warehouses(sp.getListFilterParameter().getFilter()));
		// isolated orgs give the user's warehouses (all started ones in org 30, where the user has no operator), the others their finished-init ones
		assertEquals(new TreeSet<>(Arrays.asList(1L, 3L, 4L)),
				warehouses(WareHouseIsolateHelper.getCustomWarehouseF7Filter(BILL, Arrays.asList(10L, 20L, 30L))));

		// Row 2 holds warehouse 2, yet only warehouse 1 is offered, so the row's current value is
		// not added.
		WareHouseIsolateHelper.setWarehouseQFilterByDataCtrl(10L, sp, BILL, row(2L), "warehouse");
		assertEquals(new TreeSet<>(Arrays.asList(1L)), warehouses(sp.getListFilterParameter().getFilter()));
		// org 20 is not isolated: every warehouse set up in the org
		WareHouseIsolateHelper.setWarehouseQFilterByDataCtrl(20L, sp, BILL, row(3L), "warehouse");
		assertEquals(new TreeSet<>(Arrays.asList(3L)), warehouses(sp.getListFilterParameter().getFilter()));
		// isolated org without a started warehouse: none to choose
		parameter(40L, "{\"fwarehouseisolate\": true}");
		assertTrue(warehouses(WareHouseIsolateHelper.getWarehouseIsolateQFilterByDataCtrl(row(5L), BILL, "warehouse")).isEmpty());

		// not isolated, or no org: no filter, the list parameter is left alone
		ListShowParameter untouched = new ListShowParameter();
		// For a non-isolated org it returns false and leaves the filter null.
		assertFalse(WareHouseIsolateHelper.setWareHouseIsolateF7Filter(BILL, org(20L), untouched));
		assertNull(untouched.getListFilterParameter().getFilter());
		// A null org and an empty org list both give null, not a filter that matches nothing.
		assertNull(WareHouseIsolateHelper.getCustomWarehouseF7Filter(BILL, (DynamicObject) null));
		assertNull(WareHouseIsolateHelper.getCustomWarehouseF7Filter(BILL, new ArrayList<Long>()));
	}

	@Test
	public void orgsSplitByTheirIsolationParameter() {
		// The isolated list starts with 99, which shows that buildIsolateList appends to the
		// caller's lists and never clears them.
		List<Long> isolated = new ArrayList<>(Arrays.asList(99L));
		List<Long> notIsolated = new ArrayList<>();
		WareHouseIsolateHelper.buildIsolateList(Arrays.asList(10L, 20L, 30L, 40L), isolated, notIsolated);
		assertEquals(Arrays.asList(99L, 10L, 30L), isolated);
		// Org 40, which has no parameter row, lands among the not isolated.
		assertEquals(Arrays.asList(20L, 40L), notIsolated);
		// the app is not registered: no parameter object, so no org is isolated
		sql("delete from t_meta_bizapp");
		// The lists are cleared here because the helper only appends to them.
		isolated.clear();
		notIsolated.clear();
		WareHouseIsolateHelper.buildIsolateList(Arrays.asList(10L), isolated, notIsolated);
		assertEquals(Arrays.asList(), isolated);
		assertEquals(Arrays.asList(10L), notIsolated);
	}

	@Test
	public void warehousesTheUserMayUse() {
		// With the flag true, orgs 10 and 20 give warehouses 1 and 3; they are compared as sets
		// because order is not asserted.
		List<Long> ids = WareHouseIsolateHelper.getWarehouseIds(
				QueryServiceHelper.query("bos_org", "id", new QFilter("id", "in", Arrays.asList(10L, 20L)).toArray()), BILL, true);
		assertEquals(new HashSet<>(Arrays.asList(1L, 3L)), new HashSet<>(ids));
		List<DynamicObject> single = WareHouseIsolateHelper.getWarehouses(org(10L), BILL, true);
		assertEquals(1, single.size());
		assertEquals(1L, single.get(0).getPkValue());
		// Org 10 gives the user's warehouse 1, and org 30 gives its started warehouse 4 even
		// though the user has no operator there.
		Map<Long, Set<Long>> byOrg = WareHouseIsolateHelper.getWarehouseByUserIdAndOrgIds(USER, Arrays.asList(10L, 30L));
		assertEquals("{10=[1], 30=[4]}", new TreeMap<>(byOrg).toString());
		// a single org that is not isolated, or no org at all: nothing
		assertTrue(WareHouseIsolateHelper.getWarehouses(org(20L), BILL, true).isEmpty());
		assertTrue(WareHouseIsolateHelper.getWarehouseIdsByUserIdAndOrgId(USER, new ArrayList<Long>(), BILL).isEmpty());
	}
}
