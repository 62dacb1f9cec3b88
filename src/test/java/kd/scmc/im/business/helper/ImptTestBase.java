/*
 * Gives the import-check tests one shared set of base data, inserted row by row before each test,
 * plus small builders for bills, entry rows, loaded objects and aux-property values. Subclasses
 * rely on the ids fixed here, so changing any of them changes what their expectations mean.
 */
package kd.scmc.im.business.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.scmc.im.business.StoreTestBase;

/**
 * Base data of the import checks: company C(1) over inventory org I(2); purchase org P(3); departments D6, D7; user 501 in D7
 * (operator OP1, 601) and user 502 (OP2, 602) in group G1 (701); suppliers S1 (801, no VMI, settles ST1 on PC1), S2 (802, VMI),
 * S3 (803, another org's); business types 130 (71, VMI) and 110 (72); material M31 (31, aux properties decimal f61, text f62 of
 * at most 10) with inventory info
 * 41 (lot, 10 days shelf life both ways), 43 (1 month, end date rule "2"), 44 (no calculation); M32 (32) with info 42 (no lot,
 * no shelf life); warehouses W11 (11, locations L21) and W12 (12, disabled), W13 (13, no locations).
 */
public abstract class ImptTestBase extends StoreTestBase {
	@Before
	public void baseData() {
		sql("insert into t_org_org (fid, fnumber, fiscompany, ffisadministrative) values (1,'C','1','1'),(2,'I','0','1'),(3,'P','0','0'),"
				+ "(6,'D6','0','1'),(7,'D7','0','1')");
		// Places the company at the top of the organisation view and the inventory org under it.
		orgView(1L, "01", 0L);
		orgView(2L, "01", 1L);
		sql("insert into t_sec_user (fid, fnumber) values (501,'U1'),(502,'U2')");
		// Only user 501 has a department position, D7; user 502 has none.
		sql("insert into t_sec_userposition (fentryid, fid, fdptid) values (1,501,7)");
		sql("insert into t_bd_operator (fid, foperatorid, foperatornumber) values (601,501,'OP1'),(602,502,'OP2')");
		sql("insert into t_bd_operatorgroup (fid, fnumber) values (701,'G1')");
		sql("insert into t_bd_settlementtype (fid, fnumber) values (811,'ST1')");
		sql("insert into t_bd_paycondition (fid, fnumber) values (821,'PC1')");
		// S2 and S3 carry 0 for settlement type and pay condition, so only S1 has both; S3's
		// create org is P(3), not I(2).
		sql("insert into t_bd_supplier (fid, fnumber, fcreateorgid, fenable, fstatus, fenablevmi, fsettlementtypeidid, fpaycondid) values"
				+ " (801,'S1',2,'1','C','0',811,821),(802,'S2',2,'1','C','1',0,0),(803,'S3',3,'1','C','1',0,0)");
		sql("insert into t_bd_biztype (fid, fnumber) values (71,'130'),(72,'110')");
		sql("insert into t_bd_material (fid, fnumber, fisuseauxpty) values (31,'M31','1'),(32,'M32','0')");
		// Both aux properties keep their type rules as JSON: f61 is a decimal between 0 and 100.5
		// with precision 5 and scale 2, and f62 is text of up to 10 characters.
		sql("insert into t_bd_auxproperty (fid, fflexfield, fvaluetype, fmanuallydatatype, fistrim, fname, fenable, fstatus) values"
				+ " (61, 'f61', '3', '{\"type\":\"decimal\",\"min\":0.0,\"max\":100.5,\"precision\":5,\"scale\":2}', '1', 'Size', '1', 'C'),"
				+ " (62, 'f62', '3', '{\"type\":\"varchar\",\"length\":10}', '0', 'Colour', '1', 'C')");
		sql("insert into t_bd_materialauxpty (fentryid, fid, fauxptyid) values (1,31,61),(2,31,62)");
		sql("insert into t_bd_materialinvinfo (fid, fmasteridid, fenablelot, fenableshelflifemgr, fshelflifeunit, fshelflife, fcaldirection,"
				+ " fcalculationforenddate) values (41,31,'1','1','day',10,'1','1'),(42,32,'0','0',' ',0,' ',' '),"
				+ " (43,31,'0','1','month',1,'1','2'),(44,31,'0','1','day',10,'4','1')");
		sql("insert into t_bd_warehouse (fid, fnumber, fenable, fstatus, fisopenlocation) values (11,'W11','1','C','1'),(12,'W12','0','C','0'),"
				+ "(13,'W13','1','C','0')");
		// L22 is in no warehouse entry, so it belongs to no warehouse, while L21 belongs to W11.
		sql("insert into t_bd_location (fid, fnumber) values (21,'L21'),(22,'L22')");
		sql("insert into t_bd_warehouseentry (fentryid, fid, flocationid) values (1,11,21)");
	}

	/** A new bill of the entity in inventory org I(2). */
	protected static DynamicObject bill(String entity) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
		bill.set("org", 2L);
		return bill;
	}

	/**
	 * Appends a new row to the bill's billentry collection and returns it.
	 */
	protected static DynamicObject row(DynamicObject bill) {
		return bill.getDynamicObjectCollection("billentry").addNew();
	}

	protected static DynamicObject load(String entity, long id) {
		return BusinessDataServiceHelper.loadSingle(id, entity);
	}

	/** An auxiliary-property value (JSON) as the import writes it. */
	protected static long auxValue(String json) {
		// Takes a fresh id from the store, saves the JSON under it and returns the id for an
		// entry's aux-property field.
		long id = Store.nextId();
		sql("insert into t_bd_flexauxprop (fid, fvalue) values (?,?)", id, json);
		return id;
	}

	/**
	 * Collects the ids into a set, dropping duplicates; order is not kept.
	 */
	protected static Set<Long> set(Long... ids) {
		return new HashSet<>(Arrays.asList(ids));
	}

	protected static String chars(int length) {
		// A new char array holds only '\0', so the replace gives length x characters; chars(11) is
		// one past f62's limit of 10, and a negative length throws NegativeArraySizeException.
		return new String(new char[length]).replace('\0', 'x');
	}
}
