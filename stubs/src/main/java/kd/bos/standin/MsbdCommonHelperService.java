// Stand-in for another app's common helper service behind DispatchServiceHelper: the enabled invoice business type of an invoice type.
package kd.bos.standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MsbdCommonHelperService {
	/** The first enabled bd_invoicebiztype row of the invoice type, or null. */
	public static DynamicObject getInvoiceBizType(Long invoiceTypeId) {
		DynamicObject[] rows = BusinessDataServiceHelper.load("bd_invoicebiztype", "id,number,invoicetype",
				new QFilter("invoicetype", "=", invoiceTypeId).and("enable", "=", "1").toArray(), "id");
		return rows.length == 0 ? null : BusinessDataServiceHelper.loadSingle(rows[0].getPkValue(), "bd_invoicebiztype");
	}
}
