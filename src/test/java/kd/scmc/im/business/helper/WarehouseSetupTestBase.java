/*
 * Inserts warehouses with their location entries and org-warehouse setup rows, which the warehouse
 * tests build their fixtures from. setup returns the new row id so that callers can attach
 * operators or close records to it.
 */
package kd.scmc.im.business.helper;

import kd.bos.standin.Store;
import kd.scmc.im.business.StoreTestBase;

/** Warehouses and org-warehouse setup records (im_warehousesetup, read as im_invstart too). */
public abstract class WarehouseSetupTestBase extends StoreTestBase {

	protected static void warehouse(long id, String name, long... locations) {
		sql("insert into t_bd_warehouse (fid, fnumber, fname) values (?,?,?)", id, name, name);
		for (long location : locations) {
			sql("insert into t_bd_warehouseentry (fentryid, fid, flocationid) values (?,?,?)", Store.nextId(), id, location);
		}
	}

	/** A setup of the warehouse in the org: start status, init status, enable ("1"/"0"), start date (or null). */
	protected static long setup(long org, long warehouse, String startStatus, String initStatus, String enable, String startDate) {
		long id = Store.nextId();
		sql("insert into t_im_warehousesetup (fid, forgid, fwarehouseid, fstartstatus, finitstatus, fenable, fstartdate, fcreatetime)"
				+ " values (?,?,?,?,?,?,?,?)", id, org, warehouse, startStatus, initStatus, enable, startDate == null ? null : at(startDate),
				at("2024-02-10T15:30:00"));
		return id;
	}
}
