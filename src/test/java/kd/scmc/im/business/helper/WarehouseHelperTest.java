/*
 * Checks the warehouse lookups against a fixture of two orgs and three warehouses. It covers which
 * warehouses count as finished with initialisation, looked up by org id, org number or org list,
 * and whether a warehouse may be used for stock or for initialisation. It also covers when setup
 * began and which locations belong to which warehouse. Every expected id follows from the rows
 * built in the @Before method.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WarehouseHelperTest extends WarehouseSetupTestBase {

	/** Org A(2) has W11 (init done) and W12 (in init); org C(4) has W13, init done but disabled. */
	@Before
	public void setups() {
		org(2L, "A", false);
		org(4L, "C", false);
		warehouse(11L, "W11", 21L, 22L);
		warehouse(12L, "W12", 23L);
		warehouse(13L, "W13");
		setup(2L, 11L, "B", "B", "1", "2024-03-01T00:00:00");
		setup(2L, 12L, "B", "A", "1", null);
		// W13 differs from W11 in its fifth argument, "0" instead of "1"; the assertions below
		// treat it as finished but not usable for stock.
		setup(4L, 13L, "B", "B", "0", "2024-03-05T00:00:00");
	}

	private static Set<Object> set(Object... items) {
		return new HashSet<>(Arrays.asList(items));
	}

	@Test
	public void warehousesByOrgStatusSetupAndLocation() {
		assertArrayEquals(new Long[] { 11L }, WarehouseHelper.getAllFinishInitWarehouseIDs(2L));
		// The list overload returns a flat list and leaves out W13, while the array overload on
		// the next line keys its results by org and still returns W13 under org 4.
		assertEquals(Arrays.asList(11L), WarehouseHelper.getAllFinishInitWarehouseIDsByOrgIds(Arrays.asList(2L, 4L)));
		assertArrayEquals(new Long[] { 13L }, WarehouseHelper.getAllFinishInitWarehouseIDsByOrgIds(new Long[] { 2L, 4L }).get(4L));
		// Takes the org number "A", not the id 2; W12 is the only unfinished warehouse of that
		// org.
		assertArrayEquals(new Long[] { 12L }, WarehouseHelper.getAllUnFinishInitWarehouseNum("A"));
		// Compared as sets, so the order of the returned array is not asserted.
		assertEquals(set(11L, 12L), set((Object[]) WarehouseHelper.getAllWarehouseIDsNum("A")));
		assertArrayEquals(new Long[] { 13L }, WarehouseHelper.getAllWarehouseIDs(4L));

		assertTrue(WarehouseHelper.isFinishInit(2L, 11L));
		assertFalse(WarehouseHelper.isFinishInit(2L, 12L));
		// W11 was set up only under org 2, so the same warehouse paired with org 4 is not
		// finished.
		assertFalse(WarehouseHelper.isFinishInit(4L, 11L));
		assertTrue(WarehouseHelper.isCan4Inv(2L, 11L));
		// W13 is finished but still refused for stock, while isCan4Init holds only for W12, the
		// warehouse still in init.
		assertFalse(WarehouseHelper.isCan4Inv(4L, 13L));
		assertTrue(WarehouseHelper.isCan4Init(2L, 12L));
		assertFalse(WarehouseHelper.isCan4Init(2L, 11L));
		ArrayList<DynamicObject> warehouses = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.loadSingle(11L, "bd_warehouse"),
				BusinessDataServiceHelper.loadSingle(12L, "bd_warehouse")));
		// With false, the result keeps only the warehouses that are not finished: of W11 and W12
		// only W12 remains.
		assertEquals(12L, WarehouseHelper.isFinishInit(2L, warehouses, false).get(0).getPkValue());

		Map<Long, Set<Long>> orgWarehouses = new HashMap<>();
		orgWarehouses.put(2L, new HashSet<>(Arrays.asList(11L, 12L)));
		// Keys join org id and warehouse id with a comma, e.g. "2,11".
		Map<String, java.util.Date> started = WarehouseHelper.getOrgWarehouseSetupTime(orgWarehouses);
		assertEquals(at("2024-03-01T00:00:00").getTime(), started.get("2,11").getTime());
		// W12's setup call passed no time, yet a date is expected for it.
		assertEquals(at("2024-02-10T00:00:00").getTime(), started.get("2,12").getTime());
		DynamicObject[] inOrgC = WarehouseHelper.getSetupOrgWarehouse("B", new QFilter("org", "=", 4L));
		assertEquals("W13", inOrgC[0].getDynamicObject("warehouse").getString("number"));
		assertEquals(set(2L, 4L), new HashSet<Object>(WarehouseHelper.getAllInitOrgId()));

		// The list equality also checks that the locations come back in the order given to
		// warehouse(...).
		assertEquals(Arrays.asList(21L, 22L), WarehouseHelper.getLocationIds(11L));
		assertEquals(Collections.singleton(12L), WarehouseHelper.getWarehouseIds(23L));
		assertTrue(WarehouseHelper.containLocationInWarehouse(11L, 22L));
		assertFalse(WarehouseHelper.containLocationInWarehouse(11L, 23L));
	}

	@Test
	public void noWarehousesOrNoWarehouseGiven() {
		// An empty warehouse list yields null rather than an empty list, and a null warehouse
		// yields no location filter.
		assertNull(WarehouseHelper.isFinishInit(2L, new ArrayList<>(), true));
		assertNull(WarehouseHelper.buildLocationQFilter(null));
	}
}
