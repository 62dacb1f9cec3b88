/*
 * Serves as the base for store-backed tests: it resets the store and request context before each
 * test. It offers helpers to run SQL, parse times, seed orgs and org-structure rows, and read back
 * pushed indicator values.
 */
package kd.scmc.im.business;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;

import kd.bos.context.RequestContext;
import kd.bos.standin.Store;

/** Empties the stand-in store and sets the current user and org before each test. */
public abstract class StoreTestBase {
	protected static final long USER = 1L;
	protected static final long ORG = 100L;

	@Before
	public void resetStore() {
		Store.reset();
		RequestContext context = RequestContext.getOrCreate();
		context.setCurrUserId(USER);
		context.setOrgId(ORG);
	}

	protected static void sql(String sql, Object... params) {
		Store.execute(sql, params);
	}

	protected static Timestamp at(String dateTime) {
		// Expects ISO local date-time text with a T between the date and the time, as
		// LocalDateTime.parse requires.
		return Timestamp.valueOf(LocalDateTime.parse(dateTime));
	}

	protected static void org(long id, String number, boolean company) {
		sql("insert into t_org_org (fid, fnumber, fname, fiscompany) values (?,?,?,?)", id, number, number + " name", company ? "1" : "0");
	}

	/** A row of the org structure in the default view of a tree type ("05"); that view schema has the number as id. */
	protected static void orgView(long orgId, String view, long parentId) {
		// The merge is keyed by fid, so seeding several orgs in one view leaves a single schema
		// row, and the view text must be numeric because it is parsed as that id.
		sql("merge into t_org_viewschema (fid, fnumber, ftreetype, fisdefault) key (fid) values (?,?,?,'1')", Long.parseLong(view), view, view);
		sql("insert into t_org_structure (fid, forgid, fview, fparentid) values (?,?,?,?)", Store.nextId(), orgId, view, parentId);
	}

	/** The values pushed to the indicator service for a metric and period, by org number. */
	protected static Map<String, String> pushed(String metric, String period) {
		Map<String, String> values = new TreeMap<>();
		for (Map<String, Object> row : Store.query("select forgnumber, fvalue from t_gbs_indicatdata where fnumber = ? and fperiod = ?",
				metric, period)) {
			// Stores the trimmed text of both columns, and a later row for the same org overwrites
			// an earlier one.
			values.put(row.get("forgnumber").toString().trim(), row.get("fvalue").toString().trim());
		}
		return values;
	}
}
