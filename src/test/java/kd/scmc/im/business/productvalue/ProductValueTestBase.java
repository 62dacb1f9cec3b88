/*
 * Seeds a company with two orgs under it and a standalone org, placed in two org views.
 * Purchase-in or sales-out bills are written straight into their tables for the metric tests. bill
 * writes no org rows, so bills can be made before or after orgs.
 */
package kd.scmc.im.business.productvalue;

import kd.bos.standin.Store;
import kd.scmc.im.business.StoreTestBase;

/** Orgs and bills for the metric tests: orgs 11 and 12 belong to company 10, org 20 has no company. */
public abstract class ProductValueTestBase extends StoreTestBase {
	protected static final long COMPANY = 10L;
	protected static final long ORG_A = 11L;
	protected static final long ORG_B = 12L;
	protected static final long ORG_ALONE = 20L;

	protected static void orgs() {
		org(COMPANY, "C10", true);
		org(ORG_A, "O11", false);
		org(ORG_B, "O12", false);
		org(ORG_ALONE, "O20", false);
		orgView(COMPANY, "05", 0L);
		orgView(ORG_A, "05", COMPANY);
		// In view 05, org 12 sits under org 11, not directly under the company.
		orgView(ORG_B, "05", ORG_A);
		for (long org : new long[] { ORG_A, ORG_B, ORG_ALONE }) {
			// In view 10 every org is a root.
			orgView(org, "10", 0L);
		}
	}

	/**
	 * A purchase-in or sales-out bill ("purin"/"salout") with one entry per source bill id.
	 */
	protected static long bill(String kind, long org, String status, String bizTime, String bookDate, String createTime,
			String auditDate, long... srcBillIds) {
		long id = Store.nextId();
		// The table name is built from kind, so "salout" gives t_im_saloutbill. A null audit date
		// is stored as null.
		sql("insert into t_im_" + kind + "bill (fid, forgid, fbillstatus, fbiztime, fbookdate, fcreatetime, fauditdate) values (?,?,?,?,?,?,?)",
				id, org, status, at(bizTime), at(bookDate), at(createTime), auditDate == null ? null : at(auditDate));
		// With no source ids, the bill still gets one entry, whose source is 0.
		for (long src : srcBillIds.length == 0 ? new long[] { 0L } : srcBillIds) {
			long entryId = Store.nextId();
			sql("insert into t_im_" + kind + "billentry (fentryid, fid) values (?,?)", entryId, id);
			// Each entry has a row in the entry table and one in the _r table, sharing its entry
			// id.
			sql("insert into t_im_" + kind + "billentry_r (fentryid, fid, fsrcbillid) values (?,?,?)", entryId, id, src);
		}
		return id;
	}
}
