// Stand-in for the platform's bill-type helper: the default bill type of a form, from bos_billtype rows.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillTypeApHelper {
	/** The id of the enabled bill type of the form marked default, or null if there is none. */
	public static Long getDefaultBillTypeId(String formId) {
		DynamicObject row = QueryServiceHelper.queryOne("bos_billtype", "id", new QFilter("billformid", "=", formId)
				.and("isdefault", "=", Boolean.TRUE).and("enable", "=", "1").toArray());
		return row == null ? null : row.getLong("id");
	}
}
