/*
 * Seeds an adjustment-bill scenario on top of BalanceTestBase: update rules built from FIELDS, an
 * org, a warehouse, units, a material, a stock balance and three serial numbers traced to that
 * balance. Helpers read a balance row as the transfer argument map, swap the static serial limit,
 * and list saved adjustment bills and serial relations.
 */
package kd.scmc.im.business.adjustbill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.balance.BalanceTestBase;

/**
 * The adjustment bill's two real-time balance rules (-1 on billentry, +1 on afterentity), material 31 whose inventory
 * info has the same id, unit 1, and balance 71 of org 100 with 5 pcs and serial numbers SN1..SN3.
 */
public abstract class AdjustBillTestBase extends BalanceTestBase {
	protected static final String[] FIELDS = {"material", "warehouse", "lotnum lotnumber", "producedate", "expirydate", "auxpty", "unit",
			"qty", "baseunit", "baseqty"};

	protected static void adjustRules(int addRules) {
		String[] reduce = new String[FIELDS.length];
		String[] add = new String[FIELDS.length];
		for (int i = 0; i < FIELDS.length; i++) {
			// Each FIELDS entry is a target name optionally followed by a source name, and the
			// last token is the source. So "lotnum lotnumber" gives "lotnum lotnumber
			// billentry.lotnumber" and "lotnum lotnumber1 afterentity.lotnumber1", while "qty"
			// gives "qty qty billentry.qty".
			String[] f = FIELDS[i].split(" ");
			String src = f[f.length - 1];
			reduce[i] = f[0] + " " + src + " billentry." + src;
			add[i] = f[0] + " " + src + "1 afterentity." + src + "1";
		}
		rule("im_inv_realbalance", "im_adjustbill", -1, "", "", reduce);
		// Each call adds one reduce rule and addRules identical add rules, so calling the method
		// again duplicates both kinds.
		for (int i = 0; i < addRules; i++) {
			rule("im_inv_realbalance", "im_adjustbill", 1, "", "", add);
		}
	}

	protected static void stock() {
		adjustRules(1);
		org(100, "O1", false);
		sql("insert into t_bd_warehouse (fid, fnumber) values (61,'W1')");
		sql("insert into t_bd_measureunits (fid, fnumber, fprecision) values (1,'pcs',0),(2,'box',2)");
		sql("insert into t_bd_material (fid, fnumber, fname, fmasteridid, fbaseunitid) values (31,'M31','Bolt',31,1)");
		sql("insert into t_bd_materialinvinfo (fid, fmasteridid, fmbdmasterid, fcreateorgid, fctrlstrategy, fstatus) values (31,31,31,100,'5','C')");
		sql("insert into t_im_inv_realbalance (fid, forgid, fwarehouseid, fmaterialid, funitid, fbaseunitid, fqty, fbaseqty) values (71,100,61,31,1,1,5,5)");
		// Serial i links track 200+i on balance 71 through relation 300+i to main file 400+i,
		// which is numbered SNi, has current org 100 and occupying bill 0.
		for (int i = 1; i <= 3; i++) {
			sql("insert into t_bd_snmovetrack (fid, fnowinvaccid) values (?,71)", 200 + i);
			sql("insert into t_bd_snmovetrack_rel (fid, ftrackid, fsnmainfileid) values (?,?,?)", 300 + i, 200 + i, 400 + i);
			sql("insert into t_bd_snmainfile (fid, fnumber, fmasterfiletypeid, foccupybillid, ffinalaudittrailid, fcurinvorg) values (?,?,?,0,?,100)",
					400 + i, "SN" + i, 1401417099242528768L, 300 + i);
		}
	}

	/** The balance row as the tasks pass it: every column by field name. */
	protected static Map<String, Object> balanceArg(long id) {
		Map<String, Object> arg = new HashMap<>();
		String fields = "id,org,warehouse,material,lotnum,producedate,expirydate,auxpty,unit,qty,baseunit,baseqty";
		// Only the first matching row is read, and try-with-resources closes the dataset.
		try (DataSet ds = QueryServiceHelper.queryDataSet("test", "im_inv_realbalance", fields, new QFilter("id", "=", id).toArray(), null)) {
			Row row = ds.next();
			for (String f : fields.split(",")) {
				arg.put(f, row.get(f));
			}
		}
		return arg;
	}

	/** Sets the serial-number limit of a balance; returns the old one. */
	protected static int serialLimit(int limit) {
		// The limit is a static field shared by all tests, so callers restore the returned value
		// in a finally block.
		int old = AbstractTransferAdjustBillService.batchSnMaxLimit;
		AbstractTransferAdjustBillService.batchSnMaxLimit = limit;
		return old;
	}

	protected static DynamicObject[] adjustBills() {
		return BusinessDataServiceHelper.load("im_adjustbill", "id", new QFilter[0]);
	}

	protected static List<DynamicObject> snRelations() {
		// Sorts by entry key and then serial number, giving one row per serial entry, so
		// assertions can compare a fixed list.
		return QueryServiceHelper.query("sbs_billsnrelation", "entrykey,srcinvflu,qty,entryentity.snnumber snnumber", new QFilter[0], "entrykey,snnumber");
	}

	protected static BigDecimal dec(String value) {
		return new BigDecimal(value);
	}
}
