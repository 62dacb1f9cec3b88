/*
 * Before each test, builds a whole balance-inventory setup through the platform's data services.
 * It saves field maps from each source bill to the demand or supply layout, data models grouping
 * those maps, a stock strategy for ORG, and the scheme tying them together. Tests then add
 * requisitions, balance rows and purchase orders, and call context to fill the thread's
 * BalanceInvContext before running the code under test. releaseContext clears that context
 * afterwards. The obj, entry, set and save helpers build every record from key-value pairs.
 */
package kd.scmc.im.business.balanceinv;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.StoreTestBase;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;

/**
 * A balance-inventory scheme in the store: requisitions (pm_requirapplybill) as demand; real-time balances and purchase
 * orders (lead time 3 days, adjustment policy B) as supply; matched by material, with lot as the wildcard field.
 */
public abstract class BalanceInvTestBase extends StoreTestBase {
	protected static final long MAT = 501L;
	protected static final long WH = 601L;
	protected long schemeId;
	protected long strategyId;

	@Before
	public void scheme() {
		org(ORG, "O1", false);
		// Each pair is a source column, then the target column it fills.
		long demandMap = fieldMap("pm_requirapplybill", "billentry.id", "entryentity.billentryid", "id", "entryentity.billid",
				"org", "entryentity.demandorg", "billentry.material", "entryentity.material", "billentry.lot", "entryentity.lot",
				"billentry.baseqty", "entryentity.demandqty", "billentry.reqdate", "entryentity.billdate");
		// baseqty fills both the usable and the original quantity, and org fills both the supply
		// org and the stock org. Balances carry invtype 'A'.
		long balanceMap = fieldMap("im_inv_realbalance", "id", "entryentity.billentryid", "org", "entryentity.supplyorgunit",
				"org", "entryentity.stockorg", "warehouse", "entryentity.stock", "material", "entryentity.material",
				"lotnum", "entryentity.lot", "baseqty", "entryentity.usablebaseqty", "baseqty", "entryentity.originbaseqty",
				"ownertype", "entryentity.owertype", "'im_inv_realbalance'", "entryentity.billtype", "'A'", "entryentity.invtype",
				"", "entryentity.unit", "", "entryentity.assistunit", "", "entryentity.billdate");
		// Orders take their bill date from the delivery date and carry invtype 'B', unlike
		// balances.
		long orderMap = fieldMap("pm_purorderbill", "billentry.id", "entryentity.billentryid", "org", "entryentity.supplyorgunit",
				"org", "entryentity.stockorg", "billentry.material", "entryentity.material", "billentry.lot", "entryentity.lot",
				"billentry.baseqty", "entryentity.usablebaseqty", "billentry.baseqty", "entryentity.originbaseqty",
				"ownertype", "entryentity.owertype", "billentry.deliverdate", "entryentity.billdate",
				"'pm_purorderbill'", "entryentity.billtype", "'B'", "entryentity.invtype", "", "entryentity.unit", "",
				"entryentity.assistunit");
		// The match-dimension map has only material and lot. A match field outside it is reported
		// by the scheme checker.
		long matchMap = fieldMap("balanceinv_demandbill", "entryentity.material", "entryentity.material", "entryentity.lot",
				"entryentity.lot");
		// One enabled strategy row for ORG at priority 1, with no warehouse named.
		DynamicObject strategy = obj("msbd_invstrategy", "number", "ST1", "enable", "1");
		entry(strategy, "entryentity", "stockorg", ORG, "priority", 1);
		strategyId = save(strategy);
		DynamicObject scheme = obj("im_balanceinvscheme", "number", "S1", "balanceinvorg", ORG, "mappingdimen", matchMap,
				"demandmodel", model(demandMap), "supplymodel", model(balanceMap, orderMap));
		entry(scheme, "orgentryentity", "demandorg", ORG, "invstrategy", strategyId);
		entry(scheme, "matchentry", "demandfieldkey", "entryentity.lot", "supplyfieldkey", "entryentity.lot");
		// The demand source also needs a conversion rule, saved inline here.
		entry(scheme, "demandsrcentry", "demandsrc", entity("pm_requirapplybill"), "deminbalanceinv", true, "demoutputbotp",
				save(obj("botp_convertrule", "number", "R1", "enabled", "1")));
		entry(scheme, "supplysrcentry", "supplysrc", entity("im_inv_realbalance"), "supplyinbalanceinv", true);
		entry(scheme, "supplysrcentry", "supplysrc", entity("pm_purorderbill"), "supplyinbalanceinv", true, "allowleadtime", 3,
				"adjuststrategy", "B");
		schemeId = save(scheme);
	}

	@After
	public void releaseContext() {
		// context fills the context this returns for the current thread, so without release one
		// test's state would carry into the next on the same thread.
		BalanceInvContext.get().release();
	}

	/** The thread's context as a batch sets it up: org, scheme and requirement entries. */
	protected BalanceInvContext context(List<Long> entryIds) {
		BalanceInvContext ctx = BalanceInvContext.get();
		ctx.setBalanceOrgId(ORG);
		ctx.setSchemeId(schemeId);
		// The scheme is loaded again at this call, so records saved after the @Before setup, such
		// as strategy rows, are seen.
		ctx.setScheme(new BalanceInventoryScheme(BalanceInvExecuteHelper.getBalanceSchemeInfo(schemeId)));
		ctx.setEntryIds(entryIds);
		return ctx;
	}

	/** A requisition with one entry; returns the entry id. */
	protected static long demand(long material, String lot, String qty, String date) {
		DynamicObject bill = obj("pm_requirapplybill", "billno", "RA", "org", ORG);
		// The material master id is set to the material id itself.
		DynamicObject row = entry(bill, "billentry", "material", material, "materialmasterid", material, "lot", lot,
				"baseqty", new BigDecimal(qty), "reqdate", at(date));
		save(bill);
		return row.getLong("id");
	}

	protected static long balance(long org, long material, String lot, String qty) {
		// qty and baseqty get the same value, the owner type is bos_org and the unit is 0.
		return save(obj("im_inv_realbalance", "org", org, "warehouse", WH, "material", material, "lotnum", lot,
				"ownertype", "bos_org", "unit", 0L, "baseqty", new BigDecimal(qty), "qty", new BigDecimal(qty)));
	}

	protected static long order(long material, String lot, String qty, String date) {
		DynamicObject bill = obj("pm_purorderbill", "billno", "PO", "org", ORG, "ownertype", "bos_org");
		DynamicObject row = entry(bill, "billentry", "material", material, "lot", lot, "baseqty", new BigDecimal(qty),
				"deliverdate", at(date));
		save(bill);
		return row.getLong("id");
	}

	protected static List<Long> ids(Long... ids) {
		return Arrays.asList(ids);
	}

	private static long fieldMap(String target, String... sourceTarget) {
		// The number is "FM-" plus the target, and model strips those three characters to get the
		// source back, so the two must change together.
		DynamicObject map = obj("msbd_fieldmap", "number", "FM-" + target, "isenable", true, "targetobj", entity(target));
		// Pairs are read two at a time, so an odd-length array throws
		// ArrayIndexOutOfBoundsException on its last key.
		for (int i = 0; i < sourceTarget.length; i += 2) {
			entry(map, "colsmap", "sourcebillcol", sourceTarget[i], "targetobjcol", sourceTarget[i + 1]);
		}
		return save(map);
	}

	/** A data model whose data sources are the bills of the given field maps. */
	private static long model(long... fieldMaps) {
		DynamicObject model = obj("msbd_datamodel", "number", "M", "enable", "1");
		for (long fieldMap : fieldMaps) {
			String source = BusinessDataServiceHelper.loadSingle(fieldMap, "msbd_fieldmap").getString("number").substring(3);
			entry(model, "entryentityds", "srcbillds", entity(source), "billfieldmap", fieldMap);
		}
		return save(model);
	}

	protected static long entity(String number) {
		DynamicObject found = BusinessDataServiceHelper.loadSingle("bos_entityobject",
				new kd.bos.orm.query.QFilter("number", "=", number).toArray());
		// An existing entity object with that number is reused, so repeated calls give the same
		// id.
		return found != null ? found.getLong("id") : save(obj("bos_entityobject", "number", number, "name", number));
	}

	protected static DynamicObject obj(String entity, Object... kv) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		set(obj, kv);
		return obj;
	}

	protected static DynamicObject entry(DynamicObject obj, String entry, Object... kv) {
		DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
		set(row, kv);
		return row;
	}

	private static void set(DynamicObject obj, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			// Each key must be a String, or the cast throws ClassCastException.
			obj.set((String) kv[i], kv[i + 1]);
		}
	}

	protected static long save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] {obj});
		// The id is read after the save returns.
		return obj.getLong("id");
	}
}
