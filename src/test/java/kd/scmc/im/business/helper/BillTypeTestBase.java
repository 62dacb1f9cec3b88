/*
 * Seeds bill types, business types and bill-type parameters straight into the base tables for the
 * bill-type helper tests. A parameter is saved as its own object first and then linked to a form,
 * a parameter form and a bill type. A business type gets one entity row per form id it is bound
 * to.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Store;
import kd.scmc.im.business.StoreTestBase;

/** Bill types, business types and bill-type parameters as the platform's base data would hold them. */
public abstract class BillTypeTestBase extends StoreTestBase {

	protected static void billType(long id, String number, String formId, String status, String enable, boolean isDefault) {
		// The name is set to the number, so lookups by either find the same row.
		sql("insert into t_bas_billtype (fid, fnumber, fname, fbillformid, fstatus, fenable, fisdefault) values (?,?,?,?,?,?,?)",
				id, number, number, formId, status, enable, isDefault);
	}

	protected static void bizType(long id, String number, String status, String enable, String... formIds) {
		sql("insert into t_bd_biztype (fid, fnumber, fname, fstatus, fenable) values (?,?,?,?,?)", id, number, number, status, enable);
		// Entity rows are numbered from 1 in the order the form ids are given. Their entry ids
		// come from Store.nextId().
		int seq = 1;
		for (String formId : formIds) {
			sql("insert into t_bd_biztypeentity (fentryid, fid, fseq, fbillform) values (?,?,?,?)", Store.nextId(), id, seq++, formId);
		}
	}

	/** Sets the bill type's parameter on the parameter form: its business type and rows of business type id / isdefault. */
	protected static void param(String formId, String paramFormId, long billTypeId, Long bizType, Object... rows) {
		DynamicObject param = BusinessDataServiceHelper.newDynamicObject(paramFormId);
		param.set("biztype_id", bizType);
		// rows holds business type id and isdefault in pairs, so its length must be even, or
		// rows[i + 1] runs past the end.
		for (int i = 0; i < rows.length; i += 2) {
			DynamicObject row = param.getDynamicObjectCollection("entryentity").addNew();
			row.set("biztypenumber_id", rows[i]);
			row.set("isdefault", rows[i + 1]);
		}
		// The parameter is saved before the link row is written, since the link stores the pk it
		// receives on save.
		SaveServiceHelper.save(new DynamicObject[] { param });
		sql("insert into t_bas_billtypeparameter (fid, fformid, fparamformid, fbilltype, fparamid) values (?,?,?,?,?)",
				Store.nextId(), formId, paramFormId, billTypeId, param.getPkValue());
	}
}
